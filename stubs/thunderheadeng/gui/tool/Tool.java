// Stand-in for the maker's thunderheadeng library (not available): Tool, an interactive tool of a
// view (select, draw, measure, ...) that gets the view's mouse and key events while it is the
// current tool of a ToolManager.
package thunderheadeng.gui.tool;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public interface Tool extends KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/** The tool became the current one. */
	void activate();

	/** The tool stopped being the current one. */
	void deactivate();

	/**
	 * Abandons the work in progress; listeners are told the tool ended, cancelled.
	 * @return true if there was work to abandon
	 */
	boolean cancel();

	/** Repaints what the tool draws on. */
	void repaintSurface();

	void addToolListener(IToolListener listener);

	void removeToolListener(IToolListener listener);
}
