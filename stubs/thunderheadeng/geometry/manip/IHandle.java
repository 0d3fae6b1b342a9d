// Stand-in for the maker's thunderheadeng geometry library (not available): a drag handle that moves part of a geometry in the 3D view.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * A handle the user drags to edit a geometry. The drag runs begin, modify (any number of times),
 * then end.
 */
public interface IHandle
{
	/**
	 * @return the geometry drawn for the handle itself
	 */
	public IGeomNode getGeom();

	/**
	 * @return the snap mode and the filter for picks while dragging, or null for the defaults
	 */
	public Pair<SnapMode, IIsectFilter> getPickFilter();

	/**
	 * @param handleLoc the point that the user picks
	 * @return the constraint on the handle's movement, or null for free movement
	 */
	public ISnapConstraint getConstraint( final Point3d handleLoc );

	/**
	 * Starts the movement.
	 *
	 * @param handleLoc the picked location
	 * @param constraint the constraint from getConstraint
	 */
	public void begin( final Point3d handleLoc, final ISnapConstraint constraint );

	/**
	 * @param newLoc the new location of the handle
	 * @return the modified geometry
	 */
	public Object modify( final Point3d newLoc ) throws ManipException;

	/**
	 * @return the final geometry
	 */
	public Object end();
}
