// Stand-in for the maker's thunderheadeng geometry library (not available): convex region
// bounded by planes (e.g. a clipping or selection region), tested against points and boxes.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Intersection of half spaces: a point is inside when it lies on the negative side of every
 * plane. With no planes the hull accepts everything.
 */
public class ConvexHull implements ITest<AABox>
{
	/** Hull that accepts nothing: one plane with every point beyond it. */
	public static final ConvexHull ACCEPT_NONE = new ConvexHull(new Plane3d(0, 0, -1, Double.MAX_VALUE));

	private final Plane3d[] d_planes;
	/** Lines where the planes meet, as {point, direction}. */
	private final Tuple3d[][] d_planeEdges;

	public ConvexHull(Plane3d... planes)
	{
		this(Arrays.asList(planes));
	}

	public ConvexHull(Collection<? extends Plane3d> planes)
	{
		d_planes = planes.toArray(new Plane3d[planes.size()]);
		List<Tuple3d[]> edges = new ArrayList<>();
		for (int m = 0; m < d_planes.length; m++)
			for (int n = m + 1; n < d_planes.length; n++) {
				Tuple3d[] isect = Inter3D.planePlaneIsect(d_planes[m], d_planes[n], 1e-9);
				if (isect != null)
					edges.add(isect);
			}
		d_planeEdges = edges.toArray(new Tuple3d[edges.size()][]);
	}

	public Plane3d[] getPlanes()
	{
		return d_planes;
	}

	/** Strictly inside: a point on a plane is outside. */
	public boolean contains(Point3d p)
	{
		for (Plane3d plane : d_planes)
			if (plane.dot(p) >= 0d)
				return false;
		return true;
	}

	/** Inside, or beyond a plane by at most tol. */
	public boolean contains(Point3d p, double tol)
	{
		for (Plane3d plane : d_planes)
			if (plane.dot(p) > tol)
				return false;
		return true;
	}

	/**
	 * OUTSIDE if all corners of the box are beyond one plane, INSIDE if all corners are inside
	 * every plane (within 1e-9), else INTERSECTS (which may include boxes that only come near the
	 * hull's edges).
	 */
	@Override
	public Containment test(AABox bb)
	{
		if (bb.getMin().equals(bb.getMax()))
			return contains(bb.getMin(), 0) ? Containment.INSIDE : Containment.OUTSIDE;
		int totalIn = 0;
		Point3d corner = new Point3d();
		for (Plane3d plane : d_planes) {
			int outCount = 0;
			for (int i = 0; i < 8; ++i)
				if (plane.dot(bb.getCorner(i, corner)) > 1e-9)
					outCount++;
			if (outCount == 8)
				return Containment.OUTSIDE;
			if (outCount == 0)
				totalIn++;
		}
		return totalIn == d_planes.length ? Containment.INSIDE : Containment.INTERSECTS;
	}

	/** Whether some point of the segment p1-p2 is in the hull (within tol). */
	public boolean intersectsLineSeg(Point3d p1, Point3d p2, double tol)
	{
		if (contains(p1, tol) || contains(p2, tol))
			return true;
		Vector3d ldir = Util3D.vector(p1, p2);
		for (Plane3d plane : d_planes) {
			double t = Inter3D.linePlaneIntersectionT(p1, ldir, plane, 1e-9);
			if (t >= -tol && t <= 1.0 + tol && contains(Util3D.linePoint(p1, ldir, t), tol))
				return true;
		}
		return false;
	}

	/** Whether some point of the convex polygon is in the hull (within tol). */
	public boolean intersectsConvexPoly(double tol, Point3d... poly)
	{
		Plane3d polyPlane = Util3D.simplePolygonPlane(Arrays.asList(poly), true);
		if (polyPlane == null)
			return false;
		// a corner in the hull, an edge through a hull face, or a hull edge through the polygon
		for (int m = 0; m < poly.length; m++)
			if (intersectsLineSeg(poly[m], poly[(m + 1) % poly.length], tol))
				return true;
		Point3d isect = new Point3d();
		for (Tuple3d[] edge : d_planeEdges)
			if (Inter3D.linePolyIntersection(isect, (Point3d) edge[0], (Vector3d) edge[1], polyPlane, tol, poly)
				&& contains(isect, tol))
				return true;
		return false;
	}

	public boolean acceptsAll()
	{
		return d_planes.length == 0;
	}

	public boolean acceptsNone()
	{
		return this == ACCEPT_NONE || (d_planes.length == 1 && d_planes[0].equals(ACCEPT_NONE.d_planes[0]));
	}

	/**
	 * Hull of the same region without redundant planes: of parallel planes facing the same way
	 * only the innermost is kept, and planes that don't touch the region are dropped. An empty
	 * region gives {@link #ACCEPT_NONE}.
	 */
	public ConvexHull optimize()
	{
		List<Plane3d> newPlanes = new ArrayList<>(Arrays.asList(d_planes));

		for (List<Plane3d> list : getParallelSets(d_planes)) {
			List<Plane3d> invalidPlanes = new ArrayList<>();
			for (Plane3d plane : list)
				if (!isValidPlane(list, plane))
					invalidPlanes.add(plane);
			// every plane of the group is redundant: opposite planes with nothing between them
			if (invalidPlanes.size() == list.size())
				return ACCEPT_NONE;
			newPlanes.removeAll(invalidPlanes);
		}

		if (areAllParallel(newPlanes))
			return new ConvexHull(newPlanes);

		// a plane is kept if, with some other plane, their line of intersection has a part on
		// the region's boundary
		List<Plane3d> tempList = new ArrayList<>();
		for (Plane3d plane1 : newPlanes)
			for (Plane3d plane2 : newPlanes) {
				if (plane1 != plane2 && partOfMinHullOutline(newPlanes, plane1, plane2)) {
					tempList.add(plane1);
					break;
				}
			}

		if (tempList.isEmpty())
			return ACCEPT_NONE;
		return new ConvexHull(tempList);
	}

	private static boolean partOfMinHullOutline(List<Plane3d> planes, Plane3d plane1, Plane3d plane2)
	{
		Tuple3d[] lineIsect = Inter3D.planePlaneIsect(plane1, plane2, 1e-9);
		return lineIsect != null && clipToMinHull(planes, (Point3d) lineIsect[0], (Vector3d) lineIsect[1], plane1, plane2);
	}

	/** Whether some part of the line lies inside all planes other than plane1 and plane2. */
	private static boolean clipToMinHull(List<Plane3d> planes, Point3d l1, Vector3d ldir, Plane3d plane1, Plane3d plane2)
	{
		double t1 = -Double.MAX_VALUE;
		double t2 = Double.MAX_VALUE;
		for (Plane3d plane3 : planes) {
			if (plane3 == plane1 || plane3 == plane2)
				continue;
			double isect = Inter3D.linePlaneIntersectionT(l1, ldir, plane3, 1e-9);
			if (Double.isNaN(isect)) {
				// parallel: the whole line is on one side
				if (plane3.dot(l1) > 0d)
					return false;
			} else if (isect <= t1) {
				if (plane3.dot(Util3D.linePoint(l1, ldir, t1)) > 0d)
					return false;
			} else if (isect >= t2) {
				if (plane3.dot(Util3D.linePoint(l1, ldir, t2)) > 0d)
					return false;
			} else {
				if (ldir.dot(plane3.getNormal()) >= 0d)
					t2 = isect;
				else
					t1 = isect;
				if (t1 >= t2)
					return false;
			}
		}
		return true;
	}

	private static boolean areAllParallel(List<Plane3d> list)
	{
		for (int m = 1; m < list.size(); m++)
			if (!list.get(0).isParallel(list.get(m), 1e-9))
				return false;
		return true;
	}

	/**
	 * False if another parallel plane in the list lies inside this one's boundary, or on it when
	 * facing the other way or, facing the same way, listed earlier.
	 */
	private static boolean isValidPlane(List<Plane3d> list, Plane3d plane)
	{
		for (Plane3d plane2 : list) {
			if (plane2.equals(plane))
				continue;
			double dot = plane2.dot(plane.getPointOnPlane());
			if (plane2.isParallel(plane, 1e-9) && (dot > 1e-9 || (dot >= -1e-9
					&& (plane2.getNormal().dot(plane.getNormal()) < 0d || list.indexOf(plane2) < list.indexOf(plane)))))
				return false;
		}
		return true;
	}

	private static List<List<Plane3d>> getParallelSets(Plane3d[] list)
	{
		List<List<Plane3d>> sets = new ArrayList<>();
		for (Plane3d plane : list) {
			List<Plane3d> parset = null;
			for (List<Plane3d> set : sets)
				if (set.get(0).isParallel(plane, 1e-9)) {
					parset = set;
					break;
				}
			if (parset == null) {
				parset = new ArrayList<>();
				sets.add(parset);
			}
			parset.add(plane);
		}
		return sets;
	}
}
