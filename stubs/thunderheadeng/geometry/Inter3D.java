// Stand-in for the maker's thunderheadeng geometry library (not available): 3D intersection and
// proximity tests between lines, segments, planes, polygons, boxes and spheres.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;

/**
 * Intersection utilities. A "line" is infinite and a "line segment" covers t in 0..1 (with the
 * direction p2 - p1).
 */
public class Inter3D
{
	public static final double DBL_EPSILON = 1.e-9;

	/**
	 * Intersection of the line through l1 and l2 with a plane.
	 * @return false if the line is parallel to the plane (normalized direction . normal within
	 *     epsilon)
	 */
	public static boolean linePlaneIntersection(Point3d intersection, Point3d l1, Point3d l2, Plane3d plane, double epsilon)
	{
		Vector3d lineDir = new Vector3d();
		lineDir.sub(l2, l1);
		lineDir.normalize();
		return linePlaneIntersection(intersection, l1, lineDir, plane, epsilon);
	}

	/**
	 * Parameter t of the intersection pointOnLine + t * lineDir with the plane, or NaN if
	 * lineDir . normal is within epsilon of 0.
	 */
	public static double linePlaneIntersectionT(Point3d pointOnLine, Vector3d lineDir, Plane3d plane, double epsilon)
	{
		double dot = lineDir.x * plane.x + lineDir.y * plane.y + lineDir.z * plane.z;
		if (Math.abs(dot) <= epsilon)
			return Double.NaN;
		return -plane.dot(pointOnLine) / dot;
	}

	/** Intersection of a line with a plane; false if parallel. */
	public static boolean linePlaneIntersection(Point3d intersection, Point3d pointOnLine, Vector3d lineDirN, Plane3d plane, double epsilon)
	{
		double t = linePlaneIntersectionT(pointOnLine, lineDirN, plane, epsilon);
		if (Double.isNaN(t))
			return false;
		intersection.scaleAdd(t, lineDirN, pointOnLine);
		return true;
	}

	/** Intersection of a line with a plane, or null if parallel. */
	public static Point3d linePlaneIntersection(Point3d pointOnLine, Vector3d lineDirN, Plane3d plane, double epsilon)
	{
		Point3d p = new Point3d();
		return linePlaneIntersection(p, pointOnLine, lineDirN, plane, epsilon) ? p : null;
	}

	/** Intersection of a line with the plane x = xVal; false if lineDirN.x is within epsilon of 0. */
	public static boolean lineXPlaneIntersection(Point3d intersection, Point3d pointOnLine, Vector3d lineDirN, double xVal, double epsilon)
	{
		if (Math.abs(lineDirN.x) <= epsilon)
			return false;
		double t = (xVal - pointOnLine.x) / lineDirN.x;
		intersection.set(xVal, pointOnLine.y + lineDirN.y * t, pointOnLine.z + lineDirN.z * t);
		return true;
	}

	/** Intersection of a line with the plane y = yVal; false if lineDirN.y is within epsilon of 0. */
	public static boolean lineYPlaneIntersection(Point3d intersection, Point3d pointOnLine, Vector3d lineDirN, double yVal, double epsilon)
	{
		if (Math.abs(lineDirN.y) <= epsilon)
			return false;
		double t = (yVal - pointOnLine.y) / lineDirN.y;
		intersection.set(pointOnLine.x + lineDirN.x * t, yVal, pointOnLine.z + lineDirN.z * t);
		return true;
	}

	/** Intersection of a line with the plane z = zVal; false if lineDirN.z is within epsilon of 0. */
	public static boolean lineZPlaneIntersection(Point3d intersection, Point3d pointOnLine, Vector3d lineDirN, double zVal, double epsilon)
	{
		if (Math.abs(lineDirN.z) <= epsilon)
			return false;
		double t = (zVal - pointOnLine.z) / lineDirN.z;
		intersection.set(pointOnLine.x + lineDirN.x * t, pointOnLine.y + lineDirN.y * t, zVal);
		return true;
	}

	/**
	 * Line segment l1-l2 against a convex polygon (lineDir is not used; the direction is l2 - l1).
	 * @return true, with the point in intersection, if the segment (within tol) crosses the
	 *     polygon (within tol)
	 */
	public static boolean lineSegPolyIntersection(Point3d intersection, Point3d l1, Point3d l2, Vector3d lineDir,
		Plane3d polyPlane, double tol, Point3d... polyPoints)
	{
		Vector3d dir = Util3D.vector(l1, l2);
		double t = linePlaneIntersectionT(l1, dir, polyPlane, tol);
		if (Double.isNaN(t) || t < -tol || t > 1.0 + tol)
			return false;
		Point3d p = Util3D.linePoint(l1, dir, t);
		if (!pointInPoly(tol, p, polyPoints))
			return false;
		intersection.set(p);
		return true;
	}

	/**
	 * Line against a convex polygon: the plane hit (with DBL_EPSILON for parallel lines) must lie
	 * in the polygon within tol.
	 */
	public static boolean linePolyIntersection(Point3d intersection, Point3d l1, Vector3d lineDir, Plane3d polyPlane,
		double tol, Point3d... polyPoints)
	{
		if (!linePlaneIntersection(intersection, l1, lineDir, polyPlane, DBL_EPSILON))
			return false;
		return pointInPoly(tol, intersection, polyPoints);
	}

	/** Whether p lies within squared distance tolSq of the line (lineDirN of unit length). */
	public static boolean linePointIntersect(Point3d l1, Vector3d lineDirN, Point3d p, double tolSq)
	{
		Vector3d pvec = new Vector3d();
		pvec.sub(p, l1);
		Point3d pOnLine = new Point3d();
		pOnLine.scaleAdd(lineDirN.dot(pvec), lineDirN, l1);
		return p.distanceSquared(pOnLine) <= tolSq;
	}

	/** Point on the (infinite) line nearest to p. */
	public static Point3d nearestPointOnLine(Point3d l1, Vector3d vec, Point3d p)
	{
		return Util3D.linePoint(l1, vec, Util3D.tOnLine(l1, vec, p));
	}

	/**
	 * Intersection of two coplanar lines l1a + s * a and l2a + t * b; {s, t} go to st.
	 * @return false if the lines are parallel (|a x b| within valTol)
	 */
	private static boolean copLineLine(Point3d l1a, Vector3d a, Point3d l2a, Vector3d b, double[] st, double valTol)
	{
		Vector3d acb = Util3D.cross(a, b);
		double acbLenSq = acb.lengthSquared();
		if (Math.sqrt(acbLenSq) <= valTol)
			return false;
		Vector3d c = Util3D.vector(l1a, l2a);
		Vector3d temp = new Vector3d();
		temp.cross(c, b);
		st[0] = temp.dot(acb) / acbLenSq;
		temp.cross(c, a);
		st[1] = temp.dot(acb) / acbLenSq;
		return true;
	}

	/**
	 * Intersection of a line with a coplanar line segment l2a-l2b; st receives the parameters on
	 * the line and on the segment (snapped into 0..1 if within epsTol of it).
	 * @return false if parallel or the hit is off the segment
	 */
	public static boolean copLineLineSeg(Point3d l1a, Vector3d l1Dir, Point3d l2a, Point3d l2b, double[] st,
		double valTol, double epsTol)
	{
		if (!copLineLine(l1a, l1Dir, l2a, Util3D.vector(l2a, l2b), st, valTol))
			return false;
		st[1] = Util.clampTIfValid(st[1], 0.0, 1.0, epsTol);
		return !Double.isNaN(st[1]);
	}

	/**
	 * Intersection of a line (normalized direction) with the line segment l2a-l2b.
	 * @param line2Dir direction of the segment (not used, the direction is l2b - l2a)
	 * @param tolSq squared distance tolerance between the lines
	 * @return the point on the line, or null
	 */
	public static Point3d lineLineSegIntersection(Point3d l1a, Vector3d line1Dir, Point3d l2a, Point3d l2b,
		Vector3d line2Dir, double tolSq)
	{
		double[] t = lineLineProximityT(l1a, line1Dir, l2a, Util3D.vector(l2a, l2b), DBL_EPSILON);
		if (t == null)
			return null;
		Point3d p1 = Util3D.linePoint(l1a, line1Dir, t[0]);
		Point3d p2 = Util3D.lerp(l2a, l2b, Util.clampT(t[1], 0.0, 1.0));
		return p1.distanceSquared(p2) <= tolSq ? p1 : null;
	}

	/**
	 * Nearest points of two lines (normalized directions), written to the points that are not
	 * null.
	 * @return false if the lines are parallel
	 */
	public static boolean lineLineProximity(Point3d closestOnLine1, Point3d closestOnLine2, Point3d l1a,
		Vector3d line1Dir, Point3d l2a, Vector3d line2Dir)
	{
		double[] t = lineLineProximityT(l1a, line1Dir, l2a, line2Dir, DBL_EPSILON);
		if (t == null)
			return false;
		if (closestOnLine1 != null)
			closestOnLine1.set(Util3D.linePoint(l1a, line1Dir, t[0]));
		if (closestOnLine2 != null)
			closestOnLine2.set(Util3D.linePoint(l2a, line2Dir, t[1]));
		return true;
	}

	/** Parameters of the nearest points of two lines, or null if parallel (|d1 x d2| within tol). */
	private static double[] lineLineProximityT(Point3d l1a, Vector3d line1Dir, Point3d l2a, Vector3d line2Dir, double tol)
	{
		Vector3d cross = Util3D.cross(line1Dir, line2Dir);
		if (cross.length() <= tol)
			return null;
		// line 1 meets the plane through line 2 that contains the common perpendicular at its
		// nearest point, and vice versa
		Vector3d normal2 = Util3D.cross(cross, line2Dir);
		Vector3d normal1 = Util3D.cross(cross, line1Dir);
		return new double[] {
			linePlaneIntersectionT(l1a, line1Dir, new Plane3d(normal2, l2a), 0),
			linePlaneIntersectionT(l2a, line2Dir, new Plane3d(normal1, l1a), 0)
		};
	}

	/**
	 * Parameters {tmin, tmax} along the line where it enters and leaves the box (faces tested
	 * with vtol slack), or null if it misses.
	 */
	public static double[] lineAABoxIsect(Point3d l1, Vector3d lineDirN, Point3d boxmin, Point3d boxmax, double vtol)
	{
		double mint = Double.MAX_VALUE;
		double maxt = -Double.MAX_VALUE;
		double[] lp = { l1.x, l1.y, l1.z };
		double[] dir = { lineDirN.x, lineDirN.y, lineDirN.z };
		double[] min = { boxmin.x, boxmin.y, boxmin.z };
		double[] max = { boxmax.x, boxmax.y, boxmax.z };
		for (int axis = 0; axis < 3; ++axis) {
			if (Math.abs(dir[axis]) <= vtol)
				continue;
			for (double plane : new double[] { min[axis], max[axis] }) {
				double t = (plane - lp[axis]) / dir[axis];
				boolean onFace = true;
				for (int other = 0; other < 3 && onFace; ++other) {
					if (other == axis)
						continue;
					double v = lp[other] + dir[other] * t;
					onFace = min[other] - v <= vtol && v - max[other] <= vtol;
				}
				if (onFace) {
					mint = Math.min(mint, t);
					maxt = Math.max(maxt, t);
				}
			}
		}
		if (mint == Double.MAX_VALUE)
			return null;
		return new double[] { mint, maxt };
	}

	/**
	 * Parameters {tmin, tmax} (clamped to 0..1) of the part of segment l1-l2 in the box, or null.
	 * @param lineDir l2 - l1
	 */
	static double[] linesegAABoxIsect(Point3d l1, Point3d l2, Vector3d lineDir, Point3d boxmin, Point3d boxmax, double vtol)
	{
		double[] isect = lineAABoxIsect(l1, lineDir, boxmin, boxmax, vtol);
		if (isect == null)
			return null;
		double ttol = vtol / lineDir.length();
		if (isect[1] < -ttol || isect[0] > 1.0 + ttol)
			return null;
		isect[0] = Util.clampT(isect[0], 0.0, 1.0);
		isect[1] = Util.clampT(isect[1], 0.0, 1.0);
		return isect;
	}

	/**
	 * Which side of the plane the box lies on: 1 if every corner is beyond tol on the positive
	 * side, -1 if every corner is beyond tol on the negative side, else 0 (the plane cuts it).
	 */
	public static double testPlaneAABox(Plane3d plane, AABox box, double tol)
	{
		boolean pos = false;
		boolean neg = false;
		Point3d corner = new Point3d();
		for (int i = 0; i < 8; ++i) {
			double d = plane.dot(box.getCorner(i, corner));
			if (d <= tol)
				neg = true;
			if (d >= -tol)
				pos = true;
		}
		return pos && neg ? 0 : pos ? 1 : -1;
	}

	/** Whether a point is inside or on the boundary (within tol) of a convex polygon. */
	private static boolean pointInPoly(double tol, Point3d pt, Point3d... polyPoints)
	{
		double tolSq = tol * tol;
		Vector3d vp = new Vector3d();
		Vector3d vt = new Vector3d();
		Vector3d currentCross = new Vector3d();
		Vector3d lastCross = null;
		int inCount = 0;
		// inside when every edge x (pt - edge start) points the same way
		for (int m = 0; m < polyPoints.length; m++) {
			Point3d p1 = polyPoints[m];
			Point3d p2 = polyPoints[(m + 1) % polyPoints.length];
			vt.sub(p2, p1);
			if (vt.lengthSquared() <= tolSq)
				continue; // coincident points
			vp.sub(pt, p1);
			currentCross.cross(vt, vp);
			double lenSq = currentCross.lengthSquared();
			if (lenSq <= tolSq) {
				// on the edge's line: on the boundary if within the edge
				double dot = vp.dot(vt);
				return dot >= -tol && dot - vt.dot(vt) <= tol;
			}
			currentCross.scale(1.0 / Math.sqrt(lenSq));
			if (lastCross == null)
				lastCross = new Vector3d(currentCross);
			else if (lastCross.dot(currentCross) < 0)
				return false;
			else
				inCount++;
		}
		return inCount > 0;
	}

	/**
	 * Where the box lies relative to the sphere (radius squared given): INSIDE if every corner is
	 * within it, INTERSECTS if they overlap, else OUTSIDE.
	 */
	static Containment testSphereAABB(Point3d center, double radiusSq, Point3d min, Point3d max)
	{
		double near = 0.0;
		double far = 0.0;
		double[] c = { center.x, center.y, center.z };
		double[] lo = { min.x, min.y, min.z };
		double[] hi = { max.x, max.y, max.z };
		for (int i = 0; i < 3; ++i) {
			double dlo = c[i] - lo[i];
			double dhi = c[i] - hi[i];
			if (c[i] < lo[i])
				near += dlo * dlo;
			else if (c[i] > hi[i])
				near += dhi * dhi;
			far += Math.max(dlo * dlo, dhi * dhi);
		}
		if (far <= radiusSq)
			return Containment.INSIDE;
		return near <= radiusSq ? Containment.INTERSECTS : Containment.OUTSIDE;
	}

	/**
	 * Line where two planes meet as {point, direction} (Point3d, Vector3d), or null if they are
	 * parallel within tol.
	 */
	static Tuple3d[] planePlaneIsect(Plane3d plane1, Plane3d plane2, double tol)
	{
		if (plane1.isParallel(plane2, tol))
			return null;
		Vector3d dir = Util3D.cross(plane1.getNormal(), plane2.getNormal());
		// solve the two plane equations with one coordinate set to 0
		double xdiff = plane1.y * plane2.z - plane1.z * plane2.y;
		if (Math.abs(xdiff) > tol) {
			double py = (plane1.z * plane2.w - plane2.z * plane1.w) / xdiff;
			double pz = (plane1.y * plane2.w - plane2.y * plane1.w) / -xdiff;
			return new Tuple3d[] { new Point3d(0, py, pz), dir };
		}
		double ydiff = plane1.x * plane2.z - plane1.z * plane2.x;
		if (Math.abs(ydiff) > tol) {
			double px = (plane1.z * plane2.w - plane2.z * plane1.w) / ydiff;
			double pz = (plane1.x * plane2.w - plane2.x * plane1.w) / -ydiff;
			return new Tuple3d[] { new Point3d(px, 0, pz), dir };
		}
		double zdiff = plane1.x * plane2.y - plane1.y * plane2.x;
		if (Math.abs(zdiff) > tol) {
			double px = (plane1.y * plane2.w - plane2.y * plane1.w) / zdiff;
			double py = (plane1.x * plane2.w - plane2.x * plane1.w) / -zdiff;
			return new Tuple3d[] { new Point3d(px, py, 0), dir };
		}
		return null;
	}
}
