// Stand-in for the maker's thunderheadeng library (not available): catches uncaught exceptions,
// writes a crash log (program, system, recent user actions, stack trace) to the user's folder, lets
// the user add a description, and hands the crash to the program's handler.
package thunderheadeng.gui;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import javax.swing.JOptionPane;

import thunderheadeng.util.TypedProp;

public class CrashCatcher implements Thread.UncaughtExceptionHandler
{
	/** Whether the user is always asked to describe what they were doing when a crash happens. */
	public static final TypedProp<Boolean> PROP_INFO_NAG = new TypedProp<Boolean>("CrashCatcher.InfoNag", true);

	/** Number of recent user actions kept for the crash log. */
	private static final int MAX_ACTIONS = 50;

	/** What the program does after a crash has been logged. */
	public interface IHandler
	{
		/**
		 * Called after the crash log is written (off the crashed thread's stack, on the event
		 * thread).
		 * @param log the crash log file, or null if it could not be written
		 */
		void crashed(Thread thread, Throwable error, File log);
	}

	private static final Deque<String> s_actions = new ArrayDeque<String>();
	private static CrashCatcher s_instance;

	private final String d_appName;
	private final String d_version;
	private final IHandler d_handler;
	private final IAdditionalLogParams d_params;
	private final int d_maxReports;
	private int d_reports;


	private CrashCatcher(String appName, String version, IHandler handler, IAdditionalLogParams params, int maxReports)
	{
		d_appName = appName;
		d_version = version;
		d_handler = handler;
		d_params = params;
		d_maxReports = maxReports;
	}


	/**
	 * Installs the crash catcher as the handler of uncaught exceptions of all threads (and of the
	 * given threads, in case they have their own).
	 *
	 * @param maxReports number of crashes per run that are reported to the user and the handler;
	 *        later ones are only logged
	 */
	public static synchronized void install(String appName, String version, IHandler handler,
		IAdditionalLogParams params, int maxReports, Thread[] threads)
	{
		s_instance = new CrashCatcher(appName, version, handler, params, maxReports);
		Thread.setDefaultUncaughtExceptionHandler(s_instance);
		for(Thread t : threads)
			t.setUncaughtExceptionHandler(s_instance);
	}


	/** Records a user action for the crash log (the latest {@value #MAX_ACTIONS} are kept). */
	public static void logAction(String action)
	{
		synchronized(s_actions)
		{
			s_actions.addLast(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + action);
			if(s_actions.size() > MAX_ACTIONS)
				s_actions.removeFirst();
		}
	}


	@Override
	public void uncaughtException(Thread thread, Throwable error)
	{
		error.printStackTrace();
		final boolean report;
		synchronized(this)
		{
			report = d_reports++ < d_maxReports;
		}
		File log = writeLog(thread, error);
		if(report)
			EventQueue.invokeLater(() -> report(thread, error, log));
	}


	private File writeLog(Thread thread, Throwable error)
	{
		List<String> lines = new ArrayList<String>();
		lines.add("Program: " + d_appName + " " + d_version);
		lines.add("Time: " + new Date());
		lines.add("Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
		lines.add("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		Runtime rt = Runtime.getRuntime();
		lines.add(String.format("Memory: free %d MB, total %d MB, max %d MB",
			rt.freeMemory() >> 20, rt.totalMemory() >> 20, rt.maxMemory() >> 20));
		if(d_params != null)
			d_params.getAdditionalParams(lines);
		lines.add("");
		lines.add("Recent actions:");
		synchronized(s_actions)
		{
			lines.addAll(s_actions);
		}
		lines.add("");
		lines.add("Exception in thread \"" + thread.getName() + "\":");
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		lines.add(trace.toString());

		File dir = new File(new File(System.getProperty("user.home"), "." + d_appName), "crash");
		File log = new File(dir, "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".txt");
		try
		{
			Files.createDirectories(dir.toPath());
			Files.write(log.toPath(), lines, StandardCharsets.UTF_8);
			System.err.println("Crash log written to " + log);
			return log;
		}
		catch(IOException e)
		{
			System.err.println("Cannot write crash log " + log + ": " + e.getMessage());
			return null;
		}
	}


	/** Asks the user for a description (if the preference says so), then calls the handler. */
	private void report(Thread thread, Throwable error, File log)
	{
		Application app = Application.getApp();
		boolean nag = app == null || app.getPrefs().getBoolean(PROP_INFO_NAG);
		if(nag && log != null)
		{
			String info = JOptionPane.showInputDialog(app != null ? app.getActiveFrame() : null,
				"An unexpected error occurred. Please describe what you were doing:",
				d_appName + " Error", JOptionPane.ERROR_MESSAGE);
			if(info != null && !info.trim().isEmpty())
			{
				try
				{
					Files.write(log.toPath(), ("\nUser description:\n" + info + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.APPEND);
				}
				catch(IOException e)
				{
					System.err.println("Cannot add to crash log " + log + ": " + e.getMessage());
				}
			}
		}
		if(d_handler != null)
			d_handler.crashed(thread, error, log);
	}
}
