// Stand-in for the maker's thunderheadeng library (not available): a file open/save dialog on the
// native JavaFX FileChooser, called from Swing code.
package thunderheadeng.gui;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.swing.JFrame;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * The dialog runs on the JavaFX thread (started on first use). Called on the Swing event thread,
 * the active frame is disabled while the dialog is up and Swing events keep being handled, so the
 * frame still repaints; from another thread the call just waits.
 */
public class guiJFXFileChooser
{
	private static boolean s_fxStarted;

	private final String d_initialFileName;
	private final File d_initialDir;
	private final String d_title;
	private final List<ExtensionFilter> d_filters = new ArrayList<ExtensionFilter>();


	/**
	 * @param initialFileName file name shown at first (a path: its name), or null
	 * @param initialPath folder shown at first, or a file in it; ignored if it does not exist
	 * @param title title of the dialog, or null for the default one
	 * @param combine add an "All Supported Files" filter with the extensions of all the filters
	 * @param combinedFirst put that filter first (so it is the one selected) rather than last
	 * @param allFiles add an "All Files" filter
	 */
	public guiJFXFileChooser(String initialFileName, String initialPath, String title,
		boolean combine, boolean combinedFirst, boolean allFiles, ExtensionFilter... filters)
	{
		this(initialFileName, initialPath, title, combine, combinedFirst, allFiles, Arrays.asList(filters));
	}


	public guiJFXFileChooser(String initialFileName, String initialPath, String title,
		boolean combine, boolean combinedFirst, boolean allFiles, Collection<ExtensionFilter> filters)
	{
		d_initialFileName = initialFileName != null ? new File(initialFileName).getName() : null;
		d_title = title;

		File dir = initialPath != null ? new File(initialPath) : null;
		if(dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		d_initialDir = dir != null && dir.isDirectory() ? dir : null;

		d_filters.addAll(filters);
		if(combine && filters.size() > 1)
		{
			List<String> exts = new ArrayList<String>();
			for(ExtensionFilter f : filters)
			{
				for(String ext : f.getExtensions())
				{
					if(!exts.contains(ext))
						exts.add(ext);
				}
			}
			ExtensionFilter all = new ExtensionFilter("All Supported Files", exts);
			if(combinedFirst)
				d_filters.add(0, all);
			else
				d_filters.add(all);
		}
		if(allFiles)
			d_filters.add(new ExtensionFilter("All Files", "*.*"));
	}


	/** @return the chosen file, or null if cancelled */
	public File showOpenDialog()
	{
		return show(fc -> fc.showOpenDialog(null));
	}


	/** @return the chosen files, or null if cancelled */
	public List<File> showOpenMultipleDialog()
	{
		return show(fc -> fc.showOpenMultipleDialog(null));
	}


	/**
	 * A name typed without an extension gets the extension of the selected filter, if that filter
	 * has exactly one.
	 * @return the chosen file, or null if cancelled
	 */
	public File showSaveDialog()
	{
		return show(fc -> {
			File f = fc.showSaveDialog(null);
			ExtensionFilter sel = fc.getSelectedExtensionFilter();
			if(f != null && !f.getName().contains(".") && sel != null && sel.getExtensions().size() == 1)
			{
				String ext = sel.getExtensions().get(0);
				if(ext.startsWith("*.") && !ext.equals("*.*"))
					f = new File(f.getParentFile(), f.getName() + ext.substring(1));
			}
			return f;
		});
	}


	private FileChooser createChooser()
	{
		FileChooser fc = new FileChooser();
		if(d_title != null)
			fc.setTitle(d_title);
		if(d_initialDir != null)
			fc.setInitialDirectory(d_initialDir);
		if(d_initialFileName != null)
			fc.setInitialFileName(d_initialFileName);
		fc.getExtensionFilters().addAll(d_filters);
		if(!d_filters.isEmpty())
			fc.setSelectedExtensionFilter(d_filters.get(0));
		return fc;
	}


	private static synchronized void startFx()
	{
		if(s_fxStarted)
			return;
		try
		{
			Platform.startup(() -> {});
		}
		catch(IllegalStateException alreadyRunning)
		{
			// started elsewhere
		}
		Platform.setImplicitExit(false);
		s_fxStarted = true;
	}


	/** Runs the dialog on the JavaFX thread and waits for its result. */
	private <T> T show(Function<FileChooser, T> dialog)
	{
		startFx();
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<RuntimeException> failure = new AtomicReference<RuntimeException>();

		if(EventQueue.isDispatchThread())
		{
			Application app = Application.getApp();
			JFrame frame = app != null ? app.getActiveFrame() : null;
			SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			if(frame != null)
				frame.setEnabled(false);
			try
			{
				Platform.runLater(() -> {
					try
					{
						result.set(dialog.apply(createChooser()));
					}
					catch(RuntimeException e)
					{
						failure.set(e);
					}
					finally
					{
						loop.exit();
					}
				});
				loop.enter();
			}
			finally
			{
				if(frame != null)
				{
					frame.setEnabled(true);
					frame.toFront();
				}
			}
		}
		else
		{
			CountDownLatch done = new CountDownLatch(1);
			Platform.runLater(() -> {
				try
				{
					result.set(dialog.apply(createChooser()));
				}
				catch(RuntimeException e)
				{
					failure.set(e);
				}
				finally
				{
					done.countDown();
				}
			});
			try
			{
				done.await();
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}

		if(failure.get() != null)
			throw failure.get();
		return result.get();
	}
}
