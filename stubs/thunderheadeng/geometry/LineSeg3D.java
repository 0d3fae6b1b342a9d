// Stand-in for the maker's thunderheadeng geometry library (not available): 3D line segment
// with end points p1, p2 and positions t from 0 to 1 along it.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Line segment from p1 (t = 0) to p2 (t = 1).
 */
public class LineSeg3D implements Serializable
{
	static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg3D(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	/** Point at t (t outside 0..1 extends the segment's line). */
	public Point3d get(double t)
	{
		return Util3D.lerp(p1, p2, t);
	}

	/** Equal end points, in either direction. */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof LineSeg3D))
			return false;
		LineSeg3D seg = (LineSeg3D) obj;
		return (p1.equals(seg.p1) && p2.equals(seg.p2)) || (p1.equals(seg.p2) && p2.equals(seg.p1));
	}

	@Override
	public int hashCode()
	{
		return p1.hashCode() + p2.hashCode();
	}

	@Override
	public String toString()
	{
		return "LineSeg: " + p1 + " -> " + p2;
	}
}
