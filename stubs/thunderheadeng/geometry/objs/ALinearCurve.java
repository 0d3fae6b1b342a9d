// Stand-in for the maker's thunderheadeng geometry library (not available): shared behaviour of the straight-segment curves (bounds, picking, tangents, segments, vertex handles).
package thunderheadeng.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Base of LineSeg, PolyLine and ClosedLinearCurve.
 */
abstract class ALinearCurve extends APrimitive implements ILinearCurve, IManipulatable
{
	private static final long serialVersionUID = 1L;

	@Override
	public int getPrimType()
	{
		return 2;
	}

	/** Number of segments: n-1 open, n closed. */
	int getNumSegs()
	{
		int n = getNumVerts();
		return isClosed() ? n : Math.max(0, n - 1);
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		for (int i = 0; i < getNumVerts(); i++)
			aabb.add(getVert(i));
		return aabb;
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean normalize)
	{
		int segs = getNumSegs();
		Vector3d v = new Vector3d();
		if (segs == 0)
			return v;
		int s = (int) Math.floor(Math.max(0, Math.min(1, t)) * segs);
		if (s >= segs)
			s = segs - 1;
		v.sub(getVert((s + 1) % getNumVerts()), getVert(s));
		if (orient == Orient.NEGATIVE)
			v.negate();
		if (normalize && v.lengthSquared() > 0)
			v.normalize();
		return v;
	}

	@Override
	public Point3d evaluate(double t)
	{
		int segs = getNumSegs();
		if (segs == 0)
			return new Point3d(getVert(0));
		double st = t * segs;
		int s = (int) Math.floor(st);
		s = Math.max(0, Math.min(segs - 1, s));
		Point3d r = new Point3d();
		r.interpolate(getVert(s), getVert((s + 1) % getNumVerts()), st - s);
		return r;
	}

	@Override
	public Mesh getSegments(double error)
	{
		int n = getNumVerts();
		int segs = getNumSegs();
		Point3d[] verts = new Point3d[n];
		for (int i = 0; i < n; i++)
			verts[i] = getVert(i);
		int[] ixes = new int[segs * 2];
		for (int i = 0; i < segs; i++) {
			ixes[2 * i] = i;
			ixes[2 * i + 1] = (i + 1) % n;
		}
		return new Mesh(verts, ixes, Mesh.PT_LINESEGS);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		if (filter.acceptGeomType(source, GeomType.VERTEX))
			for (int i = 0; i < getNumVerts(); i++)
				isects.addNonFace(source, getVert(i), GeomType.VERTEX, 0, IPrimElements.NONE);
		if (filter.acceptGeomType(source, GeomType.EDGE)) {
			int n = getNumVerts();
			for (int s = 0; s < getNumSegs(); s++) {
				Point3d p = GMath.closestOnSeg(rayBegin, rayDirN, maxDist, getVert(s), getVert((s + 1) % n));
				if (p != null)
					isects.addNonFace(source, p, GeomType.EDGE, 0, IPrimElements.NONE);
			}
		}
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects)
	{
		int n = getNumVerts();
		if (filter.acceptGeomType(source, GeomType.EDGE)) {
			for (int s = 0; s < getNumSegs(); s++)
				if (region.intersectsLineSeg(getVert(s), getVert((s + 1) % n), 1e-6)) {
					isects.add(source, GeomType.EDGE, 0);
					return;
				}
		} else if (filter.acceptGeomType(source, GeomType.VERTEX)) {
			for (int i = 0; i < n; i++)
				if (region.contains(getVert(i), 1e-6)) {
					isects.add(source, GeomType.VERTEX, 0);
					return;
				}
		}
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		for (int i = 0; i < getNumVerts(); i++)
			handles.accept(new ILinearCurve.Handle(this, i));
	}
}
