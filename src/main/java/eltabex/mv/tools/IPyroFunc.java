package eltabex.mv.tools;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * Tool function of the model view that takes part in angled snapping: the pick root asks the
 * function of the current cursor tool for the point angle snaps are measured from.
 */
public interface IPyroFunc
{
	/**
	 * @param tool the cursor tool running this function
	 * @return the basis point of angled snaps, or null for none
	 */
	public Point3d getAngledSnapBasis(CursorTool tool);
}
