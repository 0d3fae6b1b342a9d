package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Implement this to create a function that can be used with a CursorTool
 *
 * @param <T>
 */
public interface IToolFunction<T extends CursorTool> {
	/**
	 * The cursor for this function; null is allowed and is returned by the default composite tool
	 * and by OrbitFunc when not dragging. Inside a CompositeFunc, getCursor is asked again after
	 * every move, drag and release, and switching functions sends no activate or deactivate. A
	 * modifier change during a drag delivers a synthetic release or press. Enter and exit events
	 * reach only the current function.
	 */
	Cursor getCursor(T tool);
	
	/**
	 * Invoked when a tool is activated
	 * @param tool
	 */
	void activate(T tool);
	
	/**
	 * Invoked when a tool is deactivated by activation of another tool
	 * @param tool
	 */
	void deactivate(T tool);
	
	/**
	 * Invoked when the current action is cancelled
	 * @param tool
	 */
	void cancel(T tool);
	
	/**
	 * Set whether the current mouse action should show drawables
	 * @param tool
	 * @return
	 */
	boolean isDrawable(T tool);
	
	/**
	 * Determines whether dynamic arrows show up during motion
	 * @return
	 */
	boolean showDragGuides(T tool);
	
	/**
	 * Returns whether zooming and zooming to point is active
	 * @param tool
	 * @return
	 */
	boolean enableZoomAboutPoint(T tool);
	
	/**
	 * Called while the tool is active to determine whether the hotkey to open the menu
	 * can activate the menu
	 * @param tool
	 * @return
	 */
	boolean isAltMenuAccessEnabled();
	
	/**
	 * Returns the current snap info
	 * @param tool  The tool to get the snap info
	 * @return First element contains SnapMode to use, second element contains the filter
	 */
	Pair<SnapMode, IIsectFilter> getSnapInfo(T tool);
	
	/**
	 * Returns an ISnapConstraint to use for the snapping operation which is usually
	 * based on the current pressed buttons
	 * @param tool
	 * @return
	 */
	ISnapConstraint getSnapConstraint(T tool);
	
	/**
	 * Returns a persistent snap constraint
	 * @param tool
	 * @return
	 */
	ISnapConstraint getDefaultConstraint(T tool);
	
	/**
	 * Invoked when the tool recognizes a key press while the tool is active.
	 * This is called prior to any ongoing action state. As a result,
	 * you should check the current pressed buttons before making modifications
	 * @param tool
	 * @param e
	 */
	void keyPressed(T tool, KeyEvent e);
	
	/**
	 * Invoked when the tool recognizes a key release while the tool is active.
	 * This is called prior to any ongoing action state. As a result,
	 * you should check the current pressed buttons before making modifications
	 * @param tool
	 * @param e
	 */
	void keyReleased(T tool, KeyEvent e);
	
	/**
	 * @see java.awt.event.MouseListener
	 */
	void mouseEntered(T tool, MouseEvent e);
	
	/**
	 * @see java.awt.event.MouseListener
	 */
	void mouseExited(T tool, MouseEvent e);
	
	/**
	 * @see java.awt.event.MouseListener
	 */
	void mousePressed(T tool, MouseEvent e);
	
	/**
	 * @see java.awt.event.MouseListener
	 */
	void mouseReleased(T tool, MouseEvent e);
	
	/**
	 * @see java.awt.event.MouseMotionListener
	 */
	void mouseDragged(T tool, MouseEvent e);
	
	/**
	 * @see java.awt.event.MouseMotionListener
	 */
	void mouseMoved(T tool, MouseEvent e);
	
	
	/**
	 * Returns a message to display on the status panel
	 * @param tool
	 * @return
	 */
	String getStatusMessage(T tool);

}
