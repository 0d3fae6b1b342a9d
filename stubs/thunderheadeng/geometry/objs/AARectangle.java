// Stand-in for the maker's thunderheadeng geometry library (not available): an axis-aligned rectangle (vents, planar measurement regions).
package thunderheadeng.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.APlaneHandle;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * A rectangle lying in the plane d_plane (X, Y or Z) = d_planeVal. The two sweep axes are the
 * other world axes in ascending order (plane X sweeps y, z; Y sweeps x, z; Z sweeps x, y). Its
 * normal points along the positive plane axis, or the negative one when flipped.
 */
public class AARectangle extends APolygon
{
	static final long serialVersionUID = 1L;

	public static final byte X = 0;
	public static final byte Y = 1;
	public static final byte Z = 2;

	public final byte d_plane;
	public final double d_planeVal;
	public final double d_minx;
	public final double d_miny;
	public final double d_maxx;
	public final double d_maxy;
	public final boolean flipped;

	/** The unit square on z = 0. */
	public AARectangle()
	{
		this(Z, 0.0, 0.0, 0.0, 1.0, 1.0, false);
	}

	public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx,
		double maxy, boolean flipped)
	{
		d_plane = plane;
		d_planeVal = planeVal;
		d_minx = minx;
		d_miny = miny;
		d_maxx = maxx;
		d_maxy = maxy;
		this.flipped = flipped;
	}

	/** The rectangle spanned by two corners, or null if they differ on every axis. */
	public static AARectangle construct(Point3d p1, Point3d p2)
	{
		return construct(p1, p2, 1e-9, false);
	}

	/**
	 * The rectangle spanned by two corners that share one coordinate (within tol), or null if
	 * there is none. The first shared axis (x, then y, then z) is the plane.
	 */
	public static AARectangle construct(Point3d p1, Point3d p2, double tol, boolean flipped)
	{
		if (Math.abs(p1.x - p2.x) <= tol)
			return new AARectangle(X, p1.x, Math.min(p1.y, p2.y), Math.min(p1.z, p2.z),
				Math.max(p1.y, p2.y), Math.max(p1.z, p2.z), flipped);
		if (Math.abs(p1.y - p2.y) <= tol)
			return new AARectangle(Y, p1.y, Math.min(p1.x, p2.x), Math.min(p1.z, p2.z),
				Math.max(p1.x, p2.x), Math.max(p1.z, p2.z), flipped);
		if (Math.abs(p1.z - p2.z) <= tol)
			return new AARectangle(Z, p1.z, Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
				Math.max(p1.x, p2.x), Math.max(p1.y, p2.y), flipped);
		return null;
	}

	@Override
	public AARectangle optimize(IPointOptimizer pool)
	{
		return this;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.ALIGNED;
	}

	private Point3d corner(double u, double v)
	{
		switch (d_plane) {
		case X: return new Point3d(d_planeVal, u, v);
		case Y: return new Point3d(u, d_planeVal, v);
		default: return new Point3d(u, v, d_planeVal);
		}
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(corner(d_minx, d_miny));
		aabb.add(corner(d_maxx, d_maxy));
		return aabb;
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return 4;
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		if (flipped)
			ix = 3 - ix;
		// counter-clockwise around the positive plane axis
		if (d_plane == Y) {
			switch (ix) {
			case 0: return corner(d_minx, d_miny);
			case 1: return corner(d_minx, d_maxy);
			case 2: return corner(d_maxx, d_maxy);
			default: return corner(d_maxx, d_miny);
			}
		}
		switch (ix) {
		case 0: return corner(d_minx, d_miny);
		case 1: return corner(d_maxx, d_miny);
		case 2: return corner(d_maxx, d_maxy);
		default: return corner(d_minx, d_maxy);
		}
	}

	@Override
	public Vector3d getNormal(boolean normalize)
	{
		double s = flipped ? -1 : 1;
		if (!normalize)
			s *= (d_maxx - d_minx) * (d_maxy - d_miny);
		switch (d_plane) {
		case X: return new Vector3d(s, 0, 0);
		case Y: return new Vector3d(0, s, 0);
		default: return new Vector3d(0, 0, s);
		}
	}

	/** @return the least corner in the rectangle's 2D space */
	public Point2d getMin()
	{
		return new Point2d(d_minx, d_miny);
	}

	/** @return the greatest corner in the rectangle's 2D space */
	public Point2d getMax()
	{
		return new Point2d(d_maxx, d_maxy);
	}

	@Override
	public double getArea()
	{
		return (d_maxx - d_minx) * (d_maxy - d_miny);
	}

	@Override
	public AARectangle flipOrient()
	{
		return new AARectangle(d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy, !flipped);
	}

	/** Aligned transforms keep a rectangle; others give a Quad. */
	@Override
	public IPolygon transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		Matrix4d m = ti.getMatrix();
		if (IDOF.ALIGNED.accept(m)) {
			Point3d p1 = GMath.xform(m, corner(d_minx, d_miny));
			Point3d p2 = GMath.xform(m, corner(d_maxx, d_maxy));
			Vector3d n = GMath.xform(m, getNormal(true));
			int axis = GMath.dominantAxis(n);
			double c = axis == 0 ? n.x : (axis == 1 ? n.y : n.z);
			AARectangle r = construct(p1, p2, 1e-9, c < 0);
			if (r != null && r.d_plane == axis)
				return r;
		}
		return new Quad(GMath.xform(m, getPoint(0, 0)), GMath.xform(m, getPoint(0, 1)),
			GMath.xform(m, getPoint(0, 2)), GMath.xform(m, getPoint(0, 3)));
	}

	/** Four corner handles that keep the rectangle, then a handle moving its plane. */
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		for (int c = 0; c < 4; c++)
			handles.accept(new CornerHandle(this, c));
		handles.accept(new PlaneHandle(this));
	}

	/** Moves the plane of a rectangle along its axis. */
	private static class PlaneHandle extends APlaneHandle<AARectangle>
	{
		PlaneHandle(AARectangle geom)
		{
			super(geom);
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && obj instanceof PlaneHandle;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(getManipGeom());
		}

		@Override
		protected Vector3d getPlaneNormal(AARectangle geom)
		{
			return geom.getNormal(true);
		}

		@Override
		protected AARectangle modify(AARectangle geom, double offset)
		{
			double d = geom.flipped ? -offset : offset;
			return geom.with(geom.d_planeVal + d, geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy);
		}
	}

	/** A rectangle of the same class with new values. */
	protected AARectangle with(double planeVal, double minx, double miny, double maxx, double maxy)
	{
		return new AARectangle(d_plane, planeVal, minx, miny, maxx, maxy, flipped);
	}

	/** Moves one corner (bit 0: max of the first sweep axis, bit 1: max of the second) in the plane. */
	private static class CornerHandle implements IHandle
	{
		private AARectangle d_geom;
		private final int d_corner;

		CornerHandle(AARectangle geom, int corner)
		{
			d_geom = geom;
			d_corner = corner;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof CornerHandle && ((CornerHandle) obj).d_corner == d_corner);
		}

		@Override
		public int hashCode()
		{
			return d_corner;
		}

		@Override
		public IGeomNode getGeom()
		{
			AARectangle r = d_geom;
			return GeomNodeUtil.newNode(new Point(r.corner((d_corner & 1) != 0 ? r.d_maxx : r.d_minx,
				(d_corner & 2) != 0 ? r.d_maxy : r.d_miny)));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
		}

		@Override
		public Object modify(Point3d newLoc)
		{
			AARectangle r = d_geom;
			double u, v;
			switch (r.d_plane) {
			case X: u = newLoc.y; v = newLoc.z; break;
			case Y: u = newLoc.x; v = newLoc.z; break;
			default: u = newLoc.x; v = newLoc.y; break;
			}
			double minx = r.d_minx, miny = r.d_miny, maxx = r.d_maxx, maxy = r.d_maxy;
			if ((d_corner & 1) != 0)
				maxx = Math.max(u, minx);
			else
				minx = Math.min(u, maxx);
			if ((d_corner & 2) != 0)
				maxy = Math.max(v, miny);
			else
				miny = Math.min(v, maxy);
			d_geom = r.with(r.d_planeVal, minx, miny, maxx, maxy);
			return d_geom;
		}

		@Override
		public Object end()
		{
			return d_geom;
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		AARectangle r = (AARectangle) obj;
		return r.d_plane == d_plane && r.d_planeVal == d_planeVal && r.d_minx == d_minx
			&& r.d_miny == d_miny && r.d_maxx == d_maxx && r.d_maxy == d_maxy && r.flipped == flipped;
	}

	@Override
	public int hashCode()
	{
		return d_plane + Double.hashCode(d_planeVal) * 31 + Double.hashCode(d_minx) * 7
			+ Double.hashCode(d_miny) * 11 + Double.hashCode(d_maxx) * 13 + Double.hashCode(d_maxy) * 17
			+ (flipped ? 1 : 0);
	}
}
