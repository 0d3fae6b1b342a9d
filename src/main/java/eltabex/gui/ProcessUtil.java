/*
 * Runs a started process to completion while two threads copy its stdout and stderr into buffers,
 * and returns the exit code, both texts and whether it finished in time as a ProcessResult. One
 * variant waits indefinitely; the other waits a given number of seconds, then kills the process.
 */
package eltabex.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class ProcessUtil {

	/**
	 * Blocks until the process exits; the result's success flag is always true.
	 */
	public static ProcessResult run(Process p) throws InterruptedException {
		StringBuffer stderr = new StringBuffer();
		StringBuffer stdout = new StringBuffer();
		
		Thread terr = new Thread(createOutputConsumer(stderr, p.getErrorStream()));
		Thread tout = new Thread(createOutputConsumer(stdout, p.getInputStream()));
		
		terr.start();
		tout.start();
		
		int exitCode = p.waitFor();
		terr.join();
		tout.join();
		
		return new ProcessResult(exitCode, stdout.toString(), stderr.toString(), true);
	}

	public static ProcessResult run(Process p, int seconds) throws InterruptedException {
		StringBuffer stderr = new StringBuffer();
		StringBuffer stdout = new StringBuffer();
		
		Thread terr = new Thread(createOutputConsumer(stderr, p.getErrorStream()));
		Thread tout = new Thread(createOutputConsumer(stdout, p.getInputStream()));
		
		terr.start();
		tout.start();
		
		// False when the process is still running after the given number of seconds.
		boolean exitedSuccess = p.waitFor(seconds, TimeUnit.SECONDS);
		int exitcode = 0;
		try {
			exitcode = p.exitValue();
		} catch (IllegalThreadStateException e) {
			e.printStackTrace();
			p.destroy();
			if (p.isAlive()) {
				p.destroyForcibly();
			}
			exitcode = -1;
		}
		// Each reader gets at most seconds + 1 seconds, for example 21000 ms when seconds is 20,
		// so output that has not been read by then is missing from the result.
		terr.join((seconds + 1) * 1000);
		tout.join((seconds + 1) * 1000);
		
		return new ProcessResult(exitcode, stdout.toString(), stderr.toString(), exitedSuccess);
	}
	
	
	private static Runnable createOutputConsumer(final StringBuffer sb, final InputStream is) {
		return () -> {
			String line;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(is));){
				line = reader.readLine();
				while (line != null) {
					// Each line is stored with the platform line separator, so non-empty output
					// always ends with one.
					sb.append(line + System.lineSeparator());
					line = reader.readLine();
				}
			} catch (IOException e) {
				// The exception is thrown on the reader thread and ends that thread only; the
				// caller still gets the text read so far.
				throw new RuntimeException(e);
			}
		};
	}
	
	
	/**
	 * Immutable result. success is false only when the timed run stopped waiting before the
	 * process exited.
	 */
	public static class ProcessResult {
		public final int exitCode;
		public final String stdout;
		public final String stderr;
		public final boolean success;
		
		public ProcessResult(int exitCode, String stdout, String stderr, boolean success) {
			this.exitCode = exitCode;
			this.stdout = stdout;
			this.stderr = stderr;
			this.success = success;
		}
	
		@Override
		public String toString() {
			return String.format("ProcessResult[exitCode=%s, stdout=\"%s\", stderr=\"%s\"]", exitCode, stdout.trim(), stderr.trim());
		}
	}
		
}
