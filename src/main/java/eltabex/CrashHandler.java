package eltabex;

import java.io.File;

import javax.swing.JOptionPane;

import thunderheadeng.gui.CrashCatcher;

/**
 * Tells the user about an unexpected error that the crash catcher has logged, and where the log
 * is, so that it can be sent in with a problem report.
 */
public class CrashHandler implements CrashCatcher.IHandler {

	/**
	 * The one shared handler; the private constructor prevents others.
	 */
	public static final CrashHandler INSTANCE = new CrashHandler();

	private CrashHandler() {}

	@Override
	public void crashed(Thread thread, Throwable error, File log) {
		String msg = String.format(Intl.intl("EltaBex has encountered an unexpected error:\n%s"), error);
		// With no log file, the message leaves out the path paragraph.
		if (log != null)
			msg += "\n\n" + String.format(Intl.intl("Details were written to:\n%s"), log.getAbsolutePath());
		msg += "\n\n" + Intl.intl("Please save your model under a new name and restart EltaBex.");
		// When no application exists yet, the dialog is shown without a parent frame.
		EltaBex app = EltaBex.getApp();
		JOptionPane.showMessageDialog(app != null ? app.getMainFrame() : null, msg, Intl.intl("Unexpected Error"),
			JOptionPane.ERROR_MESSAGE);
	}
}
