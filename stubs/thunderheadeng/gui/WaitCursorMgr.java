// Stand-in for the maker's thunderheadeng library (not available): WaitCursorMgr, shows the wait
// cursor over a component's window (trapping the mouse clicks there) while an operation runs;
// nested begin/end calls are counted, and calls from other threads are passed to the event thread.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Wait cursor of one component: over its whole window (glass pane) if it is in one, else on the
 * component itself.
 */
public class WaitCursorMgr
{
	/** Makes the glass pane take the mouse clicks. */
	private static final MouseListener MOUSE_TRAP = new MouseAdapter() {};

	private final Component d_comp;
	private int d_count = 0;
	/** Where the cursor was set (to undo it there). */
	private Component d_target;

	public WaitCursorMgr(Component comp)
	{
		d_comp = comp;
	}

	public void beginWaitCursor()
	{
		if(!EventQueue.isDispatchThread())
		{
			EventQueue.invokeLater(this::beginWaitCursor);
			return;
		}
		if(++d_count > 1)
			return;
		Cursor wait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		JRootPane root = (d_comp instanceof JRootPane) ? (JRootPane) d_comp : SwingUtilities.getRootPane(d_comp);
		if(root != null)
		{
			Component glass = root.getGlassPane();
			glass.addMouseListener(MOUSE_TRAP);
			glass.setCursor(wait);
			glass.setVisible(true);
			d_target = glass;
		}
		else
		{
			d_comp.setCursor(wait);
			d_target = d_comp;
		}
	}

	public void endWaitCursor()
	{
		if(!EventQueue.isDispatchThread())
		{
			EventQueue.invokeLater(this::endWaitCursor);
			return;
		}
		if(d_count == 0 || --d_count > 0)
			return;
		if(d_target != d_comp)
		{
			d_target.removeMouseListener(MOUSE_TRAP);
			d_target.setVisible(false);
		}
		d_target.setCursor(null);
		d_target = null;
	}
}
