package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * This represents a simple line segment. The coordinates of the end points are available
 * in the fields {@link #p1} and {@link #p2}, although changing them is not recommended.
 */

public class LineSeg extends ACurve implements ILinearCurve, IManipulatable
{
	/**
	 * This class is in the <code>Serializable</code> contract of this package.
	 */

	static final long									serialVersionUID	= 1L;

	/**
	 * Point 1 of the line segment. Don't change w/o care.
	 */

	public final Point3d							p1;

	/**
	 * Point 2 of the line segment. Don't change w/o care.
	 */

	public final Point3d							p2;

	/**
	 * Creates from the given point objects. These are used directly, not copied nor additional objects
	 * created.
	 * 
	 * @param p1
	 * @param p2
	 */

	public LineSeg(Point3d p1, Point3d p2)
	{
		this.p1	= p1;
		this.p2	= p2;
	}

	/**
	 * Returns the thunderhead.engine equivalent of this object.
	 */

										@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{
		// The end points are handed over as they are, so the new object may share them with this
		// one.
		return new thunderheadeng.geometry.objs.LineSeg(p1, p2);
	}

	/**
	 * Returns whether the given object is a line segment with the same points in the same order.
	 * 
	 * @see #equals(LineSeg, boolean)
	 */

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof LineSeg))
			return false;

		return equals((LineSeg) obj, true);
	}

	/**
	 * As {@link #equals(Object)}, with the option of making the comparison disregard orientation.
	 * 
	 * @param seg
	 *          - the other line-seg
	 * @param includeOrient
	 *          - true to include orientation in comparison
	 */

	public boolean equals(LineSeg seg, boolean includeOrient)
	{
		if (seg == this)
			return true;

		if (!includeOrient)
		{
			// Without orientation, the reversed segment also counts as equal.
			return (p1.equals(seg.p1) && p2.equals(seg.p2)) || (p1.equals(seg.p2) && p2.equals(seg.p1));
		}
		else
			return p1.equals(seg.p1) && p2.equals(seg.p2);
	}

	/**
	 * Returns 2.
	 */

						@Override
	public int getNumVerts()
	{
		return 2;
	}

	/**
	 * Returns {@link #p1} for <code>ix</code>=0, {@link #p2} otherwise.
	 */

						@Override
	public Point3d getVert(int ix)
	{
		// Any index other than 0, including negative or out-of-range ones, maps to p2.
		return ix == 0 ? p1 : p2;
	}

	/**
	 * For any position around the line segment, returns how far along it is, or, where in the domain of the
	 * curve that position maps to.
	 * 
	 * @param p
	 * @return a "t" parameter which can be passed to {@link #evaluate(double)} to get a position that
	 *         should be close to <code>p</code>.
	 */

	public double getT(Point3d p)
	{
		return Util3D.tOnLineSeg(p1, p2, p);
	}

	/**
	 * Returns this, or a new <code>LineSeg</code>, the vertices of which have been replaced by equivalent
	 * objects in <code>pool</code> if available of this segment.
	 * 
	 * @see IPointOptimizer
	 */

						@Override
	public LineSeg optimize(IPointOptimizer pool)
	{
		Point3d np1, np2;
		// Both getExisting calls always run because the operator is the non-short-circuit &, so
		// each pool lookup happens even when the first point was replaced; this is returned only
		// when the pool hands back the very same objects for both points.
		return (np1 = pool.getExisting(p1)) == p1 & (np2 = pool.getExisting(p2)) == p2 ? this : new LineSeg(
				np1, np2);
	}

										@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(p1);
		aabb.add(p2);
		return aabb;
	}

	/**
	 * Returns the tangent to this line segment. If <code>orientation</code>={@link Orient#POSITIVE}, the
	 * tangent is in the direction from {@link #p1} to {@link #p2} and vice versa for
	 * {@link Orient#NEGATIVE}. The parameter <code>t</code> is ignored.
	 * 
	 * @param t
	 *          - ignored
	 * @param orientation
	 *          - chooses direction of the tangent to be from {@link #p1} to {@link #p2}, vice versa, if
	 *          negative.
	 * @param normalized
	 *          - set to true to normalize the resulting vector to unit length
	 * @return the tangent vector
	 */

	public Vector3d getTangent(double t, ICurve.Orient orientation, boolean normalized)
	{
		Vector3d tan;

		// Every orientation other than POSITIVE, null excepted since switching on null throws,
		// yields the p2-to-p1 direction.
		switch (orientation)
		{
			case POSITIVE :
				tan = Util3D.vector(p1, p2);
			break;
			default :
				tan = Util3D.vector(p2, p1);
			break;
		}

		// For a segment of zero length the vector is all zeros, and normalizing it has no unit
		// length to give.
		if (normalized)
			tan.normalize();

		return tan;
	}

	/**
	 * Linearly interpolates the position between {@link #p1}-{@link #p2}
	 * 
	 * @param t
	 *          - scale between [0, 1]
	 * @return the computed position
	 */

	public Point3d evaluate(double t)
	{
		// The exact end points are returned as copies for t of 0 and 1, so callers can change the
		// result without moving this segment and get no interpolation rounding at the ends.
		if (t == 0)
			return new Point3d(p1);
		else if (t == 1)
			return new Point3d(p2);
		return Util3D.linesegPoint(p1, p2, t);
	}

	/**
	 * Returns a copy of this line segment with point 1 and point 2 switched.
	 */

	public LineSeg negate()
	{
		return new LineSeg(p2, p1);
	}

	/**
	 * Returns an equivalent line segment trimmed at positions [t1, t2] along this segment. Calls
	 * <code>evaluate()</code> as necessary. If t1=0 and t2=1, this object is returned.
	 * 
	 * @param t1
	 * @param t2
	 * @return an equivalent line-seg
	 */

	public LineSeg trim(double t1, double t2)
	{
		// Trimming [0, 1] returns this very object; any other range builds new points, for example
		// [0.25, 0.75] on a segment from (0,0,0) to (4,0,0) gives (1,0,0) to (3,0,0).
		return t1 == 0 && t2 == 1 ? this : new LineSeg(evaluate(t1), evaluate(t2));
	}

	/**
	 * Returns the length of this line segment.
	 */

	public double length()
	{
		return p1.distance(p2);
	}

	/**
	 * Returns the squared length, which is more efficient if only comparison of lengths needs to be
	 * performed.
	 */

	public double lengthSq()
	{
		return p1.distanceSquared(p2);
	}

							@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

                        @Override
                        public LineSeg transform(Matrix4d xform) {
                                return new LineSeg(Util3D.xform(xform, p1), Util3D.xform(xform, p2));
                        }

	/**
	 * Returns a Mesh consisting of the two end points, and 1 segment. 
	 */

                        @Override
			public Mesh getSegments(double errorTol)
			{
                             Point3d [] points = new Point3d [] {p1, p2};
                             // A single segment joining point index 0 to index 1; errorTol has no
                             // effect because a straight segment is exact.
                             return new Mesh(points, new int [] {0, 1}, (byte)1);
			}

	/**
	 * Calls {@link ConvexHull#intersectsLineSeg(Point3d, Point3d, double)}  
	 */

										@Override
	public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region)
	{
		// Only the edge is tested; the tolerance used is 1e-6.
		if (filter.acceptGeomType(source, GeomType.EDGE))
			return region.intersectsLineSeg(p1, p2, 1e-6);
		return false;
	}

	/**
	 * Returns both vertices and the edge intersection nearest to the ray, as accepted by the filter.
	 */

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
			Point3d rayBegin, Point3d rayEnd, Vector3d dn, ITest<AABox> oobTest)
	{
		// Adds vertices too:
		if (filter.acceptGeomType(source, GeomType.VERTEX))
		{
			isects.add(source, p1, GeomType.VERTEX, this);
			isects.add(source, p2, GeomType.VERTEX, this);
		}

		if (filter.acceptGeomType(source, GeomType.EDGE))
		{
			// The returned array holds one parameter per segment; index 1 refers to this segment
			// (p1..p2), so it is the one used to place the hit on the edge. A null result adds no
			// edge hit, while vertices may still have been added above.
			double[] ts = Inter3D.lineSegLineSegProximityT(rayBegin, rayEnd, p1, p2, 1e-6);
			if (ts != null)
			{
				Point3d ip = Util3D.linesegPoint(p1, p2, ts[1]);
				isects.add(source, ip, GeomType.EDGE, this);
			}
		}
	}

                        @Override
                        public Point3d project(Point3d p, double tolerance) {
                                return Inter3D.nearestPointOnLineSeg(p1, p2, p);
                        }


							@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		return Arrays.asList(new Handle[] {new Handle(this, 0), new Handle(this, 1)});
	}

	private static class Handle implements IHandle
	{
		private LineSeg					d_geom;
		private final int				d_ix;

		public Handle(LineSeg geom, int ix)
		{
			this.d_geom = geom;
			this.d_ix = ix;
		}

										@Override
		public boolean equals(Object obj)
		{
			// Equality looks only at the index, so handles for the same end of different segments
			// compare equal.
			return obj == this || obj instanceof Handle && ((Handle) obj).d_ix == d_ix;
		}

										@Override
		public IGeom getGeom()
		{
			// Each call wraps the current end point in a new Point.
			return new Point(getLocation());
		}

		protected Point3d getLocation()
		{
			return d_ix == 0 ? d_geom.p1 : d_geom.p2;
		}

										@Override
		public IIsectFilter getPickFilter()
		{
			return null;
		}

										@Override
		public ISnapConstraint getConstraint(Point3d initialPos)
		{
			return null;
		}

										@Override
		public void begin(Point3d atloc, ISnapConstraint constraint)
		{
		}

										@Override
		public Object modify(Point3d atLoc) throws Exception
		{
			// The new point goes into a fresh segment rather than into p1 or p2, so the segment
			// the handle started from keeps its points; later calls build on the latest segment,
			// which end() returns.
			Point3d[] p = new Point3d[] {d_geom.p1, d_geom.p2};
			p[d_ix] = atLoc;
			return (d_geom = new LineSeg(p[0], p[1]));
		}

										@Override
		public Object end()
		{
			return d_geom;
		}

	}
}
