// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): how clicks and drag boxes of a cursor tool select objects.
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * Selection logic of a view: which objects are selectable and what a click or a drag box
 * selects.
 */
public interface ISelectionLogic {

	/** The filter of selectable objects and geometry. */
	IIsectFilter getSelectionFilter(CursorTool tool);

	/** Selects from a click at the view point. */
	void selectSingle(CursorTool tool, MouseEvent e, Point2d viewPoint, GeomPicker picker);

	/** Selects from a drag box between the view points. */
	void selectMultiple(CursorTool tool, MouseEvent e, Point2d viewPoint1, Point2d viewPoint2,
			GeomPicker picker);

	/** The hits under the view point (within the pick tolerance), closest first. */
	static Collection<IsectInfo> find(CursorTool tool, GeomPicker picker, Point2d viewPoint,
			IIsectFilter filter) {
		if (picker == null)
			return Collections.emptyList();
		return picker.pick(new thunderheadeng.util.TaskProgress(), GeomPicker.Mode.PICK, viewPoint,
				CursorTool.PIXEL_TOL, filter);
	}

	/** The objects inside the box between the view points. */
	static Collection<Object> find(CursorTool tool, GeomPicker picker, Point2d viewPoint1,
			Point2d viewPoint2, IIsectFilter filter) {
		if (picker == null)
			return Collections.emptyList();
		return picker.pickBox(viewPoint1, viewPoint2, filter);
	}
}
