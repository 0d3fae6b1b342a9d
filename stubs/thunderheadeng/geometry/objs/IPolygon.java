// Stand-in for the maker's thunderheadeng geometry library (not available): a planar polygon with one outer loop and optional hole loops.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A planar polygon. Loop 0 is the outer boundary, counter-clockwise seen from the normal; any
 * further loops are holes.
 */
public interface IPolygon extends IPlanarFace
{
	public int getNumLoops();

	public int getNumPoints(int loop);

	public Point3d getPoint(int loop, int ix);

	/** The area enclosed by the outer loop less the holes. */
	public double getArea();

	@Override
	public IPolygon flipOrient();

	@Override
	public IPolygon transform(TransformInfo ti, int options);
}
