// Stand-in for the maker's thunderheadeng library (not available): guiProgressMonitor, a dialog
// that shows the message and progress of a long task (read from its TaskProgress) and lets the
// user cancel it; it blocks the caller until the task ends.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import thunderheadeng.util.TaskProgress;

/**
 * Progress dialog of a task that reports to a TaskProgress. The dialog appears once the task has
 * run for the given delay, is updated ten times a second, and closes when the task ends. Its
 * Cancel button (and its close box) cancel the TaskProgress.
 */
public class guiProgressMonitor
{
	private static final int UPDATE_MS = 100;

	private final Component d_parent;
	private final String d_title;
	private final boolean d_modal;
	private final TaskProgress d_progress;
	private final int d_delayMs;
	private final boolean d_cancellable;

	/**
	 * @param parent component over which the dialog is shown
	 * @param title title of the dialog (and its message while the task sets none)
	 * @param modal whether the dialog blocks input to the other windows
	 * @param progress progress of the task
	 * @param delayMs time the task runs before the dialog appears
	 * @param cancellable whether the dialog has a Cancel button
	 */
	public guiProgressMonitor(Component parent, String title, boolean modal, TaskProgress progress,
			int delayMs, boolean cancellable)
	{
		d_parent = parent;
		d_title = title;
		d_modal = modal;
		d_progress = progress;
		d_delayMs = delayMs;
		d_cancellable = cancellable;
	}

	/**
	 * Shows the progress of a task that runs elsewhere, until it ends: the task cancels the
	 * TaskProgress when done (the user's Cancel does the same). Blocks until then.
	 */
	public void begin()
	{
		waitUntil(() -> !d_progress.isRunning());
	}

	/**
	 * Runs the task on a worker thread while showing its progress; blocks until it ends (a
	 * cancelled task sees the CancellationException of TaskProgress.check).
	 * @return the task's result
	 * @throws ExecutionException if the task failed (the cause is its exception)
	 */
	public <V> V exec(Callable<V> task) throws ExecutionException
	{
		FutureTask<V> future = new FutureTask<V>(task);
		Thread worker = new Thread(future, d_title);
		worker.setDaemon(true);
		worker.start();
		waitUntil(future::isDone);
		try
		{
			return future.get();
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new CancellationException();
		}
	}

	/** Shows the dialog until done; on the event thread the events go on being dispatched. */
	private void waitUntil(BooleanSupplier done)
	{
		if(done.getAsBoolean())
			return;
		if(SwingUtilities.isEventDispatchThread())
		{
			show(done);
			return;
		}
		CountDownLatch latch = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			try
			{
				show(done);
			}
			finally
			{
				latch.countDown();
			}
		});
		boolean interrupted = false;
		while(true)
		{
			try
			{
				latch.await();
				break;
			}
			catch(InterruptedException e)
			{
				interrupted = true;
			}
		}
		if(interrupted)
			Thread.currentThread().interrupt();
	}

	/** On the event thread: runs a nested event loop until done, with the dialog shown meanwhile. */
	private void show(BooleanSupplier done)
	{
		SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();

		Window owner = d_parent == null ? null
				: d_parent instanceof Window ? (Window) d_parent : SwingUtilities.getWindowAncestor(d_parent);
		JDialog dlg = new JDialog(owner, d_title,
				d_modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		JLabel message = new JLabel(d_title);
		JProgressBar bar = new JProgressBar();
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		Runnable doCancel = () -> {
			d_progress.cancel();
			cancel.setEnabled(false);
		};
		cancel.addActionListener(e -> doCancel.run());

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(message, BorderLayout.NORTH);
		content.add(bar, BorderLayout.CENTER);
		if(d_cancellable)
		{
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			buttons.add(cancel);
			content.add(buttons, BorderLayout.SOUTH);
		}
		dlg.setContentPane(content);
		dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dlg.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				if(d_cancellable)
					doCancel.run();
			}
		});

		long start = System.currentTimeMillis();
		boolean[] shown = { false };
		Timer timer = new Timer(UPDATE_MS, null);
		timer.setInitialDelay(0);
		timer.addActionListener(e -> {
			if(done.getAsBoolean())
			{
				timer.stop();
				dlg.dispose();
				loop.exit();
				return;
			}
			String msg = d_progress.getMessage();
			message.setText(msg == null || msg.isEmpty() ? d_title : msg);
			int[] p = d_progress.getProgress();
			bar.setIndeterminate(d_progress.isIndeterminate());
			bar.setMaximum(Math.max(p[1], 0));
			bar.setValue(p[0]);
			if(!shown[0] && System.currentTimeMillis() - start >= d_delayMs)
			{
				shown[0] = true;
				dlg.pack();
				dlg.setSize(Math.max(dlg.getWidth(), 350), dlg.getHeight());
				dlg.setLocationRelativeTo(owner);
				// shown from its own event, so a modal dialog's loop doesn't hold up this timer
				EventQueue.invokeLater(() -> {
					if(!done.getAsBoolean())
						dlg.setVisible(true);
				});
			}
		});
		timer.start();
		loop.enter();
	}
}
