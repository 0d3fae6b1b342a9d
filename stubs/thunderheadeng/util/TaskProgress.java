// Stand-in for the maker's thunderheadeng library (not available): progress and cancellation state shared by a long task and its progress monitor.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/** For long-running tasks, tracks and communicates progress, and allows them
  * to be canceled.
  */
public class TaskProgress
{
	/**
	 * Cancellation uses an atomic flag so check() can be polled without taking the monitor that
	 * guards the progress fields.
	 */
	private final AtomicBoolean d_running;
	private int d_max, d_current;
	private String d_message;
	private boolean d_indeterminate;

	public TaskProgress() {d_running = new AtomicBoolean(true); d_max = 100; d_current = 0; d_message = "";}

	/**
	 * The pair is read under one lock, so current and max come from a consistent state.
	 */
	public synchronized int[] getProgress() {return new int[]{d_current, d_max};}
	public synchronized void setProgress(int curr) {d_current = curr;}
	public synchronized void setMax(int max) {d_max = max;}
	/**
	 * The denominator changes and the counter restarts at 0; cancellation state is not touched, so
	 * a canceled progress stays canceled.
	 */
	public synchronized void reset(int max) {d_max = max; d_current = 0; d_indeterminate = false;}

	/** An indeterminate progress has no known maximum; monitors show it as busy. */
	public synchronized boolean isIndeterminate() {return d_indeterminate;}
	public synchronized void setIndeterminate(boolean indeterminate) {d_indeterminate = indeterminate;}

	public synchronized String getMessage() {return d_message;}
	public synchronized void setMessage(String msg) {d_message = msg;}

	public void cancel() {d_running.set(false);}
	public boolean isRunning() {return d_running.get();}
	/**
	 * A long task should call this periodically; it unwinds through an unchecked
	 * CancellationException.
	 */
	public void check() throws CancellationException {if (!isRunning()) throw new CancellationException();}

	/**
	 * Advances the counter by the given amount, then checks for cancellation. Safe to call from
	 * several worker threads at once.
	 */
	public void incrementAndCheck(int amount) throws CancellationException
	{
		synchronized (this) {d_current += amount;}
		check();
	}
} //end of class TaskProgress
