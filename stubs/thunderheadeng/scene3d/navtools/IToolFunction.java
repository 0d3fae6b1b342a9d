// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the behaviour plugged into a cursor tool.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * Implement this to create a function that can be used with a CursorTool. The tool passes its
 * events on to the function after updating its snap state.
 */
public interface IToolFunction<T extends CursorTool> {

	/** The cursor for this function; may be null. */
	Cursor getCursor(T tool);

	/** Invoked when a tool is activated. */
	void activate(T tool);

	/** Invoked when a tool is deactivated by activation of another tool. */
	void deactivate(T tool);

	/**
	 * Invoked when the current action is cancelled.
	 * @return true if the function consumed the cancel and the tool stays on
	 */
	boolean cancel(T tool);

	/** Whether the tool draws (snap guides) during the current mouse action. */
	boolean isDrawable(T tool);

	/** Whether drag guides show up during motion. */
	boolean showDragGuides(T tool);

	/** Whether the mouse wheel zooms about the cursor point. */
	boolean enableZoomAboutPoint(T tool);

	/** Whether the menu hotkey (Alt) may open the menu while the tool is active. */
	boolean isAltMenuAccessEnabled();

	/** The snap mode to use and its filter. */
	Pair<SnapMode, IIsectFilter> getSnapInfo(T tool);

	/** The constraint for the current snap (usually from the pressed keys), or null. */
	ISnapConstraint getSnapConstraint(T tool);

	/** The constraint used when nothing is hit, or null for the tool's default. */
	ISnapConstraint getDefaultConstraint(T tool);

	void keyPressed(T tool, KeyEvent e);

	void keyReleased(T tool, KeyEvent e);

	void mouseEntered(T tool, MouseEvent e);

	void mouseExited(T tool, MouseEvent e);

	void mousePressed(T tool, MouseEvent e);

	void mouseReleased(T tool, MouseEvent e);

	void mouseDragged(T tool, MouseEvent e);

	void mouseMoved(T tool, MouseEvent e);

	/** The message for the status line, or null. */
	String getStatusMessage(T tool);

	/**
	 * Advances an animation of the function by one step.
	 * @return true while the animation goes on
	 */
	boolean animate(T tool, IAnimSession session);
}
