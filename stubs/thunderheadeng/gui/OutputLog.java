// Stand-in for the maker's thunderheadeng library (not available): copies everything the program
// writes to standard output and standard error into a log file, which the user can save for bug
// reports.
package thunderheadeng.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class OutputLog
{
	/** The log file of this run, or null if it could not be opened. */
	public static File logFile;


	/**
	 * Starts the log of this run in ~/.appName/output_log.txt (the previous run's log is
	 * replaced). Standard output and error keep going to the console as well.
	 */
	public static synchronized void start(String appName)
	{
		if(logFile != null)
			return;
		File dir = new File(System.getProperty("user.home"), "." + appName);
		File file = new File(dir, "output_log.txt");
		try
		{
			if(!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Cannot create folder " + dir);
			OutputStream log = new FileOutputStream(file);
			System.setOut(new PrintStream(new Tee(System.out, log), true));
			System.setErr(new PrintStream(new Tee(System.err, log), true));
			logFile = file;
		}
		catch(IOException e)
		{
			System.err.println("Cannot open output log " + file + ": " + e.getMessage());
		}
	}


	/** Writes to the console stream and to the shared log. */
	private static class Tee extends OutputStream
	{
		private final OutputStream d_console;
		private final OutputStream d_log;

		Tee(OutputStream console, OutputStream log)
		{
			d_console = console;
			d_log = log;
		}

		@Override
		public void write(int b) throws IOException
		{
			d_console.write(b);
			synchronized(d_log)
			{
				d_log.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			d_console.write(b, off, len);
			synchronized(d_log)
			{
				d_log.write(b, off, len);
			}
		}

		@Override
		public void flush() throws IOException
		{
			d_console.flush();
			synchronized(d_log)
			{
				d_log.flush();
			}
		}
	}
}
