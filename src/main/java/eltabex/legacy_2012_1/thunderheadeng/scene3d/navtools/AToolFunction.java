/*
 * Supplies default behaviour for IToolFunction, so a concrete tool only implements getCursor and
 * the mouse pressed, released, dragged and moved callbacks. Every lifecycle, key and enter/exit
 * hook does nothing. By default a tool is drawable, allows zoom about point and the alt menu
 * hotkey, hides drag guides, and requests no snapping or constraints.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T> {

	@Override
	public void activate(T tool) {
		
	}
	
	@Override
	public void deactivate(T tool) {
		
	}

	@Override
	public void cancel(T tool) {
		
	}

	@Override
	public String getStatusMessage(T tool) {
		// Null means this tool adds no status text.
		return null;
	}
	
	@Override
	public boolean showDragGuides(T tool) {
		return false;
	}
	
	@Override
	public boolean isDrawable(T tool) {
		return true;
	}
	
	@Override
	public boolean enableZoomAboutPoint(T tool) {
		return true;
	}

	@Override
	public boolean isAltMenuAccessEnabled() {
		return true;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
		// No snapping is requested, so no intersection filter is given.
		return new Pair<SnapMode,IIsectFilter>(SnapMode.NONE, null);
	}

	@Override
	public ISnapConstraint getSnapConstraint(T tool) {
		return null;
	}
	
	@Override
	public ISnapConstraint getDefaultConstraint(T tool) {
		return null;
	}
	
	@Override
	public void keyPressed(T tool, KeyEvent e) {
		
	}

	@Override
	public void keyReleased(T tool, KeyEvent e) {
		
	}

	@Override
	public void mouseEntered(T tool, MouseEvent e) {
		
	}

	@Override
	public void mouseExited(T tool, MouseEvent e) {
		
	}
	
}
