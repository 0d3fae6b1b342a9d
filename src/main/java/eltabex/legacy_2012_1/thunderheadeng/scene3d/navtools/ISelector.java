package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

/**
 * Implement this interface to customize which parts of a scene can be selected
 *
 * @param <T> The CursorTool that performs the selection
 */
public interface ISelector<T extends CursorTool> {
	
	/**
	 * Selects one or more elements of the given 3D scene from the dynamic geometry
	 * projection under the cursor in the given MouseEvent
	 * @param tool
	 * @param mouse
	 */
	void select(T tool, MouseEvent mouse);
}
