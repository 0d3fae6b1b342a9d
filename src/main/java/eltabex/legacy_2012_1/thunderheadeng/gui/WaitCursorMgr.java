package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

/**
 * A class to manage wait cursors and the mouse traps that go with them. Handles properly the case of
 * multiple wait cursors set across multiple operations. Allows multiple components to be set to
 * wait-cursor status, and does so consistently. Also allows for a time gap between wait cursors to
 * reduce the chances of annoying flashes of wait cursors.
 */
public class WaitCursorMgr {
	/** Default delay prior to actually showing the wait cursor, in milliseconds. */
	public static final int DEFAULT_DELAY = 250;

	/** Components to set to wait cursor status. */
	private List<? extends Component> d_components;

	/** Mouse listener for glass panes, makes them mouse traps. */
	private static final MouseListener MOUSE_TRAP = new MouseAdapter() {};

	/** Total count of wait cursors, greater than or equal to zero. */
	private int d_waitCursorCount = 0;

	/** Timer used to defer beginning the wait cursor, null if not waiting or deferred. */
	private Timer d_waitTimer = null;

	/** True if wait cursor currently in force. */
	private boolean d_waiting = false;

	/** Constructor, with components to receive wait cursor. */
	public WaitCursorMgr(Component... comps) {
		// The list returned by Arrays.asList is backed by the given array.
		this(Arrays.asList(comps));
	}

	/** Constructor, with components to receive wait cursor. */
	public WaitCursorMgr(List<? extends Component> components) {
		d_components = components;
	}

	/** Set components to receive wait cursor. */
	public void setComponents(List<? extends Component> comps) {
		d_components = comps;
	}

	/** Begin a wait cursor. */
	public void beginWaitCursor() {
		beginWaitCursor(0);
	}

	/** Begin a wait cursor, with optional initial delay. */
	public void beginWaitCursor(boolean delay) {
		int delayTime = delay ? DEFAULT_DELAY : 0;
		beginWaitCursor(delayTime);
	}

	/** Begin a wait cursor, with optional initial delay. */
	public void beginWaitCursor(final int delay) {
		// Calls from other threads are queued onto the event thread, so the count is only changed
		// on that thread.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				/** {@inheritDoc} */
				@Override
				public void run() {
					forceBeginWaitCursor(delay);
				}
			});
		} else {
			forceBeginWaitCursor(delay);
		}
	}

	/** Force beginning of wait cursor, called from event thread. */
	private void forceBeginWaitCursor(int delay) {
		// Only the first nested begin starts the cursor or its timer; later begins just raise the
		// count, so each begin needs exactly one matching end.
		if (++d_waitCursorCount == 1) {
			if (delay <= 0) {
				startWaitCursor();
			} else {
				// The timer runs its task on its own thread, so the task passes the start to the
				// event thread, which starts the cursor only if this timer is still pending.
				final Timer timer = new Timer();
				d_waitTimer = timer;
				d_waitTimer.schedule(new TimerTask() {
					/** {@inheritDoc} */
					@Override
					public void run() {
						EventQueue.invokeLater(new Runnable() {
							/** {@inheritDoc} */
							@Override
							public void run() {
								synchronized (WaitCursorMgr.this) {
									if (d_waitTimer == timer && !d_waiting)
										startWaitCursor();
								}
							}
						});
					}
				}, delay);
			}
		}
	}

	/** Start actual wait cursor - must be called from EventQueue. */
	private void startWaitCursor() {
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		for (Component comp : d_components) {
			// For a window the glass pane is shown with an empty mouse listener, so clicks land on
			// it and not on the widgets beneath.
			if (comp instanceof RootPaneContainer) {
				JRootPane root = ((RootPaneContainer) comp).getRootPane();
				root.setCursor(waitCursor);
				Component glass = root.getGlassPane();
				// The same shared listener instance is removed again in stopWaitCursor.
				glass.addMouseListener(MOUSE_TRAP);
				glass.setVisible(true);
			} else {
				comp.setCursor(waitCursor);
			}
		}
		d_waiting = true;
	}

	/** End a wait cursor. */
	public void endWaitCursor() {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				/** {@inheritDoc} */
				@Override
				public void run() {
					forceEndWaitCursor();
				}
			});
		} else {
			forceEndWaitCursor();
		}
	}

	/** Force ending of wait cursor, called from event thread. */
	private void forceEndWaitCursor() {
		// When the count drops back to zero, a pending delayed start is cancelled, so a short
		// operation never flashes the cursor.
		if (--d_waitCursorCount == 0) {
			if (d_waitTimer != null) {
				d_waitTimer.cancel();
				d_waitTimer = null;
			}
			// Holding the same lock as the timer task means the cursor cannot be started and
			// stopped at the same moment.
			synchronized (WaitCursorMgr.this) {
				if (d_waiting)
					stopWaitCursor();
			}
		}
	}

	/** Stop actual wait cursor - must be called from EventQueue. */
	private void stopWaitCursor() {
		for (Component comp : d_components) {
			if (comp instanceof RootPaneContainer) {
				JRootPane root = ((RootPaneContainer) comp).getRootPane();
				// A null cursor makes the component take its parent's cursor again.
				root.setCursor(null);
				Component glass = root.getGlassPane();
				glass.removeMouseListener(MOUSE_TRAP);
				glass.setVisible(false);
			} else {
				comp.setCursor(null);
			}
		}
		d_waiting = false;
	}
}
