package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Straight segments joining verts[0], verts[1], ... A polyline whose last vertex equals its
 * first is closed.
 */
public class PolyLine extends ACurve implements ILinearCurve
{
	static final long serialVersionUID = 1L;

	/**
	 * Kept as given, not copied. equals and hashCode compare the vertices element by element.
	 */
	public final Point3d[] verts;

	public PolyLine(Point3d... verts)
	{
		this.verts = verts;
	}

	@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{
		return new thunderheadeng.geometry.objs.PolyLine(verts);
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
	public PolyLine optimize(IPointOptimizer pool)
	{
		Point3d[] nverts = new Point3d[verts.length];
		boolean changed = false;
		for (int i = 0; i < verts.length; i++) {
			nverts[i] = pool.getExisting(verts[i]);
			// This compares identity, not equality: getting back an equal but different instance
			// from the pool counts as a change.
			changed |= nverts[i] != verts[i];
		}
		// When every vertex came back as the same instance, this is returned and no new polyline
		// is made.
		return changed ? new PolyLine(nverts) : this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(verts);
		return aabb;
	}

	@Override
	public IDOF getDOF()
	{
		// Every transform maps vertex by vertex, so a polyline stays a polyline under any
		// transform.
		return IDOF.FREE;
	}

	@Override
	public PolyLine transform(Matrix4d xform)
	{
		return new PolyLine(GeomUtil.xformVerts(verts, xform));
	}

	@Override
	public Point3d project(Point3d p, double tol)
	{
		Point3d nearest = null;
		double nearestDistSq = Double.MAX_VALUE;
		// With fewer than two vertices there is no segment, and null is returned. tol is not read.
		for (int i = 0; i + 1 < verts.length; i++) {
			Point3d np = Inter3D.nearestPointOnLineSeg(verts[i], verts[i + 1], p);
			double distSq = p.distanceSquared(np);
			// Strict less-than keeps the earlier segment on ties, for example at a vertex shared
			// by two segments.
			if (distSq < nearestDistSq) {
				nearestDistSq = distSq;
				nearest = np;
			}
		}
		return nearest;
	}

	/** One segment per pair of neighbouring vertices. */
	@Override
	public Mesh getSegments(double errorTol)
	{
		// Example: 4 vertices give 3 segments and ixes {0,1, 1,2, 2,3}. The max keeps the array
		// size at 0, not -1, for an empty polyline.
		int numSegs = Math.max(0, verts.length - 1);
		int[] ixes = new int[numSegs * 2];
		for (int m = 0; m < numSegs; m++) {
			ixes[2 * m] = m;
			ixes[2 * m + 1] = m + 1;
		}
		return new Mesh(verts, ixes, (byte) 1);
	}

	@Override
	public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region)
	{
		// Straight segments need no approximation, so the tolerance passed is 0.
		return getSegments(0).intersectsBox(source, filter, region);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
	{
		getSegments(0).pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof PolyLine && Arrays.equals(((PolyLine) obj).verts, verts));
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(verts);
	}
}
