/*
 * Runs as a non-undoable task that imports an FDS input file into the current model. run pauses
 * model updates and calls the static readFDSFile; on success it records the file in the
 * recent-files menu, makes it the current filename, resumes updates and fires filename-changed and
 * model-changed events. readFDSFile asks the user which FDS version wrote the file. Version 6 is
 * read straight into the destination model, while versions 4 and 5 are parsed by a legacy model
 * and converted with fromLegacy, which collects conversion warnings.
 */
package eltabex.io;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.PyroTaskManager;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiExceptionError;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.Task;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class ImportFDSFile implements Task, PyroTaskManager.BypassWriteProtection
{
	private final EltaBex		d_pySim;
	private final PyroMod		d_pyMod;
	private final String		d_fn;
	/**
	 * Stays false until run completes a successful read; getSuccess reports it.
	 */
	private boolean				d_success;
	
	public ImportFDSFile(EltaBex pySim, PyroMod pyMod, String fn)
	{
		d_pySim = pySim;
		d_pyMod = pyMod;
		d_fn = fn;
		d_success = false;
	}
	
	public boolean canUndo()
	{
		return false;
	}
	
	public void undo()
	{
		assert canUndo();
	}
	
	public int getEst()
	{
		return 1;
	}
	
	public boolean getSuccess()
	{
		return d_success;
	}
	
	public void run()
	{
		// Updates are resumed on both branches below, so a failed or cancelled read does not leave
		// the model paused.
		d_pyMod.pauseUpdates(false);
		
		d_success = readFDSFile(d_fn);
		
		if (d_success)
		{
			d_pySim.getFDSMRUMenu().usedFile(d_fn);
			d_pySim.setFilename(d_fn, true);
			
			d_pyMod.resumeUpdates();
			d_pyMod.getEvents().changed(d_pyMod, new Object[] { PyroMod.EVT_FILENAME_CHANGED,
					PyroMod.EVT_MODEL_CHANGED });
		}
		else
			d_pyMod.resumeUpdates();
	}
	
	private boolean readFDSFile(String filename)
	{
		try
		{
			// Legacy conversion reads its data from the "fds" folder under the install directory.
			return readFDSFile(EltaBex.getApp().getActiveFrame(), new File(Application
					.getApp().getInstallDir(), "fds"), filename, d_pyMod, true);
		}
		catch (Exception e)
		{
			// Exceptions are shown to the user and turned into a false result instead of being
			// rethrown.
			Application.getApp().error(new guiExceptionError(e));
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean readFDSFile(Component parent, File dbDir, String filename, PyroMod dest,
			boolean showWarnings) throws IOException
	{			
		Window parentWindow = parent != null ? PyroGuiUtil.getWindow(parent) : null;
		
		final String fds4 = "FDS4";
		final String fds5 = "FDS5";
		final String fds6 = "FDS6";
		String defSel;
		// For example, "model.data" preselects FDS4, while "model.fds" or any other extension
		// preselects FDS6.
		if (FilenameManager.getExtension(filename).equalsIgnoreCase("data"))
			defSel = fds4;
		else
			defSel = fds6;
		
		String[] opts = { fds4, fds5, fds6 };
		String sel = (String)JOptionPane.showInputDialog(parentWindow,
					Intl.intl("Select the FDS version used to create the input file."),
					Intl.intl("FDS Version Selection Dialog"),
					JOptionPane.PLAIN_MESSAGE, null, opts, defSel);
		// showInputDialog returns null when the dialog is cancelled or closed.
		if (sel == null)
		{
			// cancel clicked
			return false;
		}
		int ver;
		// fds4, fds5 and fds6 are final locals with constant initializers, which lets them serve
		// as case labels.
		switch (sel)
		{
		case fds4:
			ver = 4;
			break;
		case fds5:
			ver = 5;
			break;
		case fds6:
			ver = 6;
			break;
		default:
			assert false: "Invalid state";
			return false;
		}
		
		try
		{
			String[] infoDescriptions = new String[] { Intl.intl("Record"), Intl.intl("Action") };
			WarningReport<Warning> warnings = new WarningReport<Warning>(Warning.class,
					Warning.getWarningInfoTypes(), infoDescriptions, WarningReport.SORT_NONE);
			
			boolean readSuccessful = false;
			
			// Only the branch matching ver runs, so a false result from that single reader reaches
			// the throw below.
			if (ver == 6 && !readSuccessful)
				readSuccessful = dest.readFDS6File(filename, false);
			if (ver == 5 && !readSuccessful)
				readSuccessful = readFDS5File(dbDir, filename, warnings, dest);
			if (ver == 4 && !readSuccessful)
				readSuccessful = readFDS4File(dbDir, filename, warnings, dest);
			
			if (!readSuccessful)
				throw new IOException(Intl.intl("Unable to determine FDS file type."));
			
			if (showWarnings)
			{
				if (!warnings.isEmpty())
				{
					String title = Intl.intl("File Conversion Warnings");
					String msg = Intl.intl("Please review the following items in your updated model "
								+ "to verify proper conversion.");
					WarningDlg warnDlg;
					// The warning dialog is owned by the parent window when it is a dialog or
					// frame, and is unowned otherwise.
					if (parentWindow instanceof JDialog)
						warnDlg = new WarningDlg((JDialog)parentWindow, title, msg, warnings);
					else if (parentWindow instanceof JFrame)
						warnDlg = new WarningDlg((JFrame)parentWindow, title, msg, warnings);
					else
						warnDlg = new WarningDlg((JDialog)null, title, msg, warnings);
					warnDlg.doModal();
				}
				else
					System.out.println("Warnings:\n" + warnings.prepareReport());
			}
				
			return true;
		}
		catch (IOException e)
		{
			// IOExceptions pass through unchanged, while any other Throwable, Errors included, is
			// wrapped in an IOException.
			throw e;
		}
		catch (Throwable e)
		{
			throw new IOException(e);
		}
	}
	
	/**
	 * Returns true only if both the legacy parse and the conversion succeed; && skips the
	 * conversion when parsing fails.
	 */
	@SuppressWarnings("unchecked")
	private static boolean readFDS4File(File dbDir, String filename, WarningReport warnings, PyroMod dest)
			throws Exception
	{
		eltabex.legacy_2006_2.PyroMod oldMod = new eltabex.legacy_2006_2.PyroMod();
		return oldMod.readFDS4File(filename) &&
				dest.fromLegacy(new File(filename), dbDir, oldMod, warnings);
	}
	
	/**
	 * Same two steps as readFDS4File, but using the FDS5 reader of a different legacy model.
	 */
	@SuppressWarnings("unchecked")
	private static boolean readFDS5File(File dbDir, String filename, WarningReport warnings, PyroMod dest)
			throws Exception
	{
		eltabex.legacy_2012_1.PyroMod oldMod = new eltabex.legacy_2012_1.PyroMod();
		return oldMod.readFDS5File(filename, false) &&
				dest.fromLegacy(new File(filename), dbDir, oldMod, warnings);
	}
}
