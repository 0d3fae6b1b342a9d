// Stand-in for the maker's thunderheadeng geometry library (not available): an unbounded plane used as geometry (slice planes, split planes).
package thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * The infinite plane x*X + y*Y + z*Z + w = 0.
 */
public class PlanarSurface extends APrimitive implements IPlanarFace
{
	private static final long serialVersionUID = 1L;

	public final Plane3d plane;

	public PlanarSurface(Plane3d plane)
	{
		this.plane = plane;
	}

	@Override
	public int getPrimType()
	{
		return 1;
	}

	/** Flat and unbounded for planes normal to an axis, unbounded in all directions otherwise. */
	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		double inf = Double.POSITIVE_INFINITY;
		Vector3d n = plane.getNormal();
		double len2 = n.lengthSquared();
		boolean x0 = Math.abs(n.x) < 1e-9, y0 = Math.abs(n.y) < 1e-9, z0 = Math.abs(n.z) < 1e-9;
		if (x0 && y0)
			aabb.add(new AABox(-inf, -inf, -plane.w * n.z / len2, inf, inf, -plane.w * n.z / len2));
		else if (x0 && z0)
			aabb.add(new AABox(-inf, -plane.w * n.y / len2, -inf, inf, -plane.w * n.y / len2, inf));
		else if (y0 && z0)
			aabb.add(new AABox(-plane.w * n.x / len2, -inf, -inf, -plane.w * n.x / len2, inf, inf));
		else
			aabb.add(new AABox(-inf, -inf, -inf, inf, inf, inf));
		return aabb;
	}

	@Override
	public PlanarSurface optimize(IPointOptimizer pool)
	{
		return this;
	}

	@Override
	public PlanarSurface transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new PlanarSurface(plane.transformBy(ti.getMatrix()));
	}

	@Override
	public Plane3d getPlane(boolean normalize)
	{
		return normalize ? new Plane3d(plane).normalize() : plane;
	}

	@Override
	public Vector3d getNormal(boolean normalize)
	{
		Vector3d n = plane.getNormal();
		if (normalize && n.lengthSquared() > 0)
			n.normalize();
		return n;
	}

	/** An unbounded surface has no triangles. */
	@Override
	public Mesh triangulate(double errorTol)
	{
		return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES);
	}

	@Override
	public Point3d project(Point3d p)
	{
		Vector3d n = plane.getNormal();
		double len2 = n.lengthSquared();
		double d = (n.x * p.x + n.y * p.y + n.z * p.z + plane.w) / len2;
		return new Point3d(p.x - d * n.x, p.y - d * n.y, p.z - d * n.z);
	}

	/** Every point of the plane is inside. */
	@Override
	public PointClassify classify(Point3d p, double tol)
	{
		return PointClassify.INSIDE;
	}

	@Override
	public PlanarSurface flipOrient()
	{
		return new PlanarSurface(new Plane3d(-plane.x, -plane.y, -plane.z, -plane.w));
	}

	/** An unbounded surface has no boundary. */
	@Override
	public void getBoundary(List<ICurve> boundary)
	{
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		if (!filter.acceptGeomType(source, GeomType.FACE))
			return;
		Vector3d n = plane.getNormal();
		double den = n.dot(rayDirN);
		if (Math.abs(den) < 1e-12)
			return;
		double t = -(n.x * rayBegin.x + n.y * rayBegin.y + n.z * rayBegin.z + plane.w) / den;
		if (t < 0 || t > maxDist * rayDirN.length())
			return;
		Point3d p = new Point3d();
		p.scaleAdd(t, rayDirN, rayBegin);
		Vector3d un = getNormal(true);
		isects.addFace(source, p, 0, () -> this, () -> un, IPrimElements.NONE, IPrimProps.DEF);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects)
	{
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof PlanarSurface && ((PlanarSurface) obj).plane.equals(plane));
	}

	@Override
	public int hashCode()
	{
		return plane.hashCode() + 13;
	}
}
