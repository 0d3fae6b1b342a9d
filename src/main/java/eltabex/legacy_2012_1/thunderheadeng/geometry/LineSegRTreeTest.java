package eltabex.legacy_2012_1.thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;

/**
 * INTERSECTS for boxes that the segment p1-p2 touches, OUTSIDE for the others (a segment has no
 * volume, so no box is INSIDE it).
 */
public class LineSegRTreeTest implements ITest<AABox>
{
	/**
	 * Fixed tolerance for the point-in-box and segment-box tests.
	 */
	private static final double TOL = 1e-9;

	private final Point3d d_p1;
	private final Point3d d_p2;
	private final Vector3d d_dir;

	public LineSegRTreeTest(Point3d p1, Point3d p2)
	{
		d_p1 = p1;
		d_p2 = p2;
		// Computed once here and reused by every test call.
		d_dir = Util3D.vector(p1, p2);
	}

	@Override
	public Containment test(AABox bb)
	{
		// An end point inside the box is enough, and this check is cheaper than the segment test.
		if (bb.contains(d_p1, TOL) || bb.contains(d_p2, TOL))
			return Containment.INTERSECTS;
		return Inter3D.linesegAABoxIsect(d_p1, d_p2, d_dir, bb.getMin(), bb.getMax(), TOL) != null
			? Containment.INTERSECTS : Containment.OUTSIDE;
	}
}
