// Stand-in for the maker's thunderheadeng geometry library (not available): an open curve of straight segments through a list of vertices.
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * Straight segments joining verts[0], verts[1], ... A polyline whose last vertex equals its
 * first is closed.
 */
public class PolyLine extends ALinearCurve
{
	private static final long serialVersionUID = 1L;

	public final Point3d[] verts;

	public PolyLine(Point3d... verts)
	{
		this.verts = verts;
	}

	@Override
	public int getNumVerts()
	{
		return verts.length;
	}

	@Override
	public Point3d getVert(int ix)
	{
		return verts[ix];
	}

	@Override
	public boolean isClosed()
	{
		return verts.length > 2 && verts[0].equals(verts[verts.length - 1]);
	}

	@Override
	int getNumSegs()
	{
		return Math.max(0, verts.length - 1);
	}

	@Override
	public PolyLine optimize(IPointOptimizer pool)
	{
		Point3d[] nverts = new Point3d[verts.length];
		boolean changed = false;
		for (int i = 0; i < verts.length; i++) {
			nverts[i] = pool.getExisting(verts[i]);
			changed |= nverts[i] != verts[i];
		}
		return changed ? new PolyLine(nverts) : this;
	}

	@Override
	public PolyLine transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new PolyLine(GMath.xform(ti.getMatrix(), verts));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj != null && obj.getClass() == getClass() && Arrays.equals(((PolyLine) obj).verts, verts));
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(verts);
	}
}
