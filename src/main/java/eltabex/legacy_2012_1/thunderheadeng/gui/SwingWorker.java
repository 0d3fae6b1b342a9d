package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} on its own thread, then {@link #finished()} on the event thread.
 */
public abstract class SwingWorker
{
	private Object d_value;
	private Thread d_thread;

	/** Computes the value, on the worker thread. */
	public abstract Object construct();

	/** Called on the event thread after construct returned. */
	public void finished()
	{
	}

	/** @return the value construct returned (null until it did). */
	protected synchronized Object getValue()
	{
		return d_value;
	}

	private synchronized void setValue(Object value)
	{
		d_value = value;
	}

	/** Starts the worker thread. */
	public void start()
	{
		d_thread = new Thread(() -> {
			try {
				setValue(construct());
			} finally {
				// d_thread is cleared even if construct throws, so get stops waiting. In that case
				// the exception leaves the thread and finished is never scheduled.
				synchronized (SwingWorker.this) {
					d_thread = null;
				}
			}
			// finished is scheduled only after d_thread is cleared, so a call to get inside
			// finished returns at once.
			SwingUtilities.invokeLater(this::finished);
		});
		d_thread.start();
	}

	/** Interrupts the worker thread, if it is running. */
	public synchronized void interrupt()
	{
		if (d_thread != null)
			d_thread.interrupt();
	}

	/** Waits for the worker thread and returns the value construct returned. */
	public Object get()
	{
		while (true) {
			Thread t;
			synchronized (this) {
				t = d_thread;
			}
			// A null d_thread means no run is pending: getValue holds the last result, or null if
			// start was never called.
			if (t == null)
				return getValue();
			try {
				t.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller, and null is returned in place of
				// the value.
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
}
