package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectCollector;

/**
 * A snapper made of grid lines, whose cells can be picked as faces (used to draw grid cells).
 */
public interface IGridSnapper extends ISnapper
{
	/**
	 * Adds the grid cell hit by the ray, as a face, to isects.
	 *
	 * @param rayBegin start of the pick ray
	 * @param rayDir direction of the pick ray
	 * @param tester the region searched
	 */
	public void pickCells(IIsectCollector isects, Point3d rayBegin, Vector3d rayDir, ITest<AABox> tester);
}
