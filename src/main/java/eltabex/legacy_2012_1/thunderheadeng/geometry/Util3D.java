package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.View;
import eltabex.legacy_2012_1.thunderheadeng.util.theMath;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class Util3D
{

	public static final int
		X_AXIS        = 0,
		Y_AXIS        = 1,
		Z_AXIS        = 2;


	public static final Tuple3d
		TUP3D_ZERO    = new Point3d(0.,0.,0.);

	public static final Vector3d
		VEC3D_XPOS     = new Vector3d( 1., 0., 0.),
		VEC3D_XNEG     = new Vector3d(-1., 0., 0.),
		VEC3D_YPOS     = new Vector3d( 0., 1., 0.),
		VEC3D_YNEG     = new Vector3d( 0.,-1., 0.),
		VEC3D_ZPOS     = new Vector3d( 0., 0., 1.),
		VEC3D_ZNEG     = new Vector3d( 0., 0.,-1.);

	public static final Point3d
		PNT3D_XPOS     = new Point3d( 1., 0., 0.),
		PNT3D_XNEG     = new Point3d(-1., 0., 0.),
		PNT3D_YPOS     = new Point3d( 0., 1., 0.),
		PNT3D_YNEG     = new Point3d( 0.,-1., 0.),
		PNT3D_ZPOS     = new Point3d( 0., 0., 1.),
		PNT3D_ZNEG     = new Point3d( 0., 0.,-1.);

	public static final Vector3d
		VEC_ZERO      = new Vector3d(0,0,0);

	public static final Point3d
		PNT_ZERO      = new Point3d(0,0,0);

	public Util3D()
	{
	}

	/**
	 * Interpolate a triangle with 3d Points via an interpolation method using this procedure;
	 * 1. transform Btrans = B-A, Ctrans = C-A, Ptrans = P-A
	 * 2. define triangle's basis vectors:
	 *	  e1 = BTrans / |BTrans|
	 *    e3 = (BTrans x CTrans) / |BTrans x CTrans|
	 *    e2 = e3 x e1
	 * 3. compute rotation matrix for transformation to xy plane with basis vectors e1,e2,e3.
	 * The transfer matrix is:
	 * e1.e1 e2.e1 e3.e1
	 * e1.e2 e2.e2 e3.e2
	 * e1.e3 e2.e3 e3.e3
	 * 4. Apply the transform on all 3 points to achieve the projection to xy plane 
	 * and z position as distance to the plane defined by A as origin and e3 normal vector.
	 * 5. Use the resulted Triangle and projected Point2D on xy plane for interpolation.
	 */
	public static double interpolateTriValues(
		Point3d A, Point3d B, Point3d C,
		double valA, double valB, double valC,
		Point3d P)
	{
		// global basis vectors
		Vector3d e1 = new Vector3d(1., 0., 0.);
		Vector3d e2 = new Vector3d(0., 1., 0.);
		Vector3d e3 = new Vector3d(0., 0., 1.);
		// perform step 1, translating the points so that A is the origin
		Point3d Btrans = new Point3d(B.x - A.x, B.y - A.y, B.z - A.z);
		Point3d Ctrans = new Point3d(C.x - A.x, C.y - A.y, C.z - A.z);
		Point3d Ptrans = new Point3d(P.x - A.x, P.y - A.y, P.z - A.z);

		// perform step 2, computing basis vectors e1,e2,e3 (using Btrans and Ctrans)
		Vector3d e1t = new Vector3d(Btrans);
		// The cross products are formed before normalizing. Their directions are unchanged by
		// scaling, so only the order of the cross operands matters.
		Vector3d e3t = cross(e1t, new Vector3d(Ctrans));
		Vector3d e2t = cross(e3t, e1t);
		e1t.normalize();
		e2t.normalize();
		e3t.normalize();

		// perform step 3, computing rotation matrix r
		Matrix3d rot = new Matrix3d(
			e1.dot(e1t), e2.dot(e1t), e3.dot(e1t),
			e1.dot(e2t), e2.dot(e2t), e3.dot(e2t),
			e1.dot(e3t), e2.dot(e3t), e3.dot(e3t));
		// perform step 4, rotating Btrans, Ctrans and Ptrans with the rotation matrix.
		rot.transform(Btrans);
		rot.transform(Ctrans);
		rot.transform(Ptrans);

		// step 5.
		Point2d A2d = new Point2d(0., 0.);
		Point2d B2d = new Point2d(Btrans.x, Btrans.y);
		Point2d C2d = new Point2d(Ctrans.x, Ctrans.y);
		Point2d P2d = new Point2d(Ptrans.x, Ptrans.y);
		double interp[] = Util2D.getInterpolateParams( A2d, B2d, C2d, P2d );

		return( Util2D.interpolate( valA, valB, valC, interp ) );
	}

	// plane computation methods

	public static Plane3d getPlane(Vector3d normal, Point3d pointOnPlane)
	{
		double d = -(normal.x*pointOnPlane.x + normal.y*pointOnPlane.y + normal.z*pointOnPlane.z);
		return new Plane3d(normal.x, normal.y, normal.z, d);
	}

	public static Plane3d getPlane(Point3d pOnPlane, Point3d pOnNormal)
	{
		Vector3d normal = vector(pOnPlane, pOnNormal);
		normal.normalize();
		return getPlane(normal, pOnPlane);
	}

	/**
	 * This is a signed distance only when the plane normal has unit length. Positive values lie on
	 * the side the normal points to.
	 */
	public static double distance(Point3d p, Plane3d plane)
	{
		return p.x*plane.x + p.y*plane.y + p.z*plane.z + plane.w;
	}

	public static boolean pointOnPlane(Point3d p, Plane3d plane, double tol)
	{
		double val = p.x*plane.x + p.y*plane.y + p.z*plane.z + plane.w;
		return Math.abs(val) <= tol;
	}

	// vector methods

	/**
	 * Returns whether the point lies behind the plane that passes through rayBegin
	 * with the normal planeN.
	 * @param point the point in 3D.
	 */
	public static boolean isPointBehindPlane(Point3d point, Point3d rayBegin, Vector3d planeN)
	{
		double d = -(planeN.x*rayBegin.x + planeN.y*rayBegin.y + planeN.z*rayBegin.z);
		double pDot = planeN.x*point.x + planeN.y*point.y + planeN.z*point.z + d;

		return pDot < 0.;
	}

	/**
	 * Picks the axis whose |dot| with the unit vector is nearest 1, so sign is ignored. On a tie,
	 * Y wins over X, and X or Y wins over Z.
	 */
	public static int getClosestAxis(Vector3d vec)
	{
		Vector3d vecNorm = new Vector3d();
		vecNorm.normalize(vec);

		double xdot = vecNorm.dot(VEC3D_XPOS);
		double ydot = vecNorm.dot(VEC3D_YPOS);
		double zdot = vecNorm.dot(VEC3D_ZPOS);

		double xdotOneDiff = Math.abs(Math.abs(xdot)-1.0);
		double ydotOneDiff = Math.abs(Math.abs(ydot)-1.0);
		double zdotOneDiff = Math.abs(Math.abs(zdot)-1.0);

		int closestAxis;
		double closestOneDiff;
		if( xdotOneDiff < ydotOneDiff )
		{
			closestAxis    = X_AXIS;
			closestOneDiff = xdotOneDiff;
		}
		else
		{
			closestAxis    = Y_AXIS;
			closestOneDiff = ydotOneDiff;
		}

		if( zdotOneDiff < closestOneDiff )
		{
			closestAxis    = Z_AXIS;
		}

		return closestAxis;
	}

	/**
	 * Returns the point that is closest to the query point.
	 * If no point in the list is within toleranceScreen of the query point,
	 * <code>null</code> is returned.
	 * Every test point is transformed into 2D screen coordinates and looped through.
	 * @param view the view object that describes the 3D scene
	 * @param point the query point
	 * @param toleranceScreen the tolerance in screen coordinates
	 * @param testPoints a point in the view to be tested
	 */
	public static Point3d getClosestPoint(
		View view, Point3d point, double toleranceScreen, Point3d... testPoints)
	{
		return Util3D.getClosestPoint(view, point, toleranceScreen, Arrays.asList(testPoints));
	}

	/**
	 * Returns the point that is closest to the query point.
	 * If no point in the list is within toleranceScreen of the query point,
	 * <code>null</code> is returned.
	 * Every test point is transformed into 2D screen coordinates and looped through.
	 * @param view the view object that describes the 3D scene
	 * @param point the query point
	 * @param toleranceScreen the tolerance in screen coordinates
	 * @param testPoints a collection of points in the view to be tested
	 */
	public static Point3d getClosestPoint(
		View view, Point3d point, double toleranceScreen, Collection<Point3d> testPoints)
	{
		final Point3d pointSc = view.worldToScreen(point);

		final double tolSq = toleranceScreen * toleranceScreen;
		Point3d closestPoint = null;
		double closestDistSq = tolSq;
		for (Point3d testPoint : testPoints)
		{
			if (testPoint == null)
				continue;

			final Point3d testPointSc = view.worldToScreen(testPoint);
			final double dx = testPointSc.x - pointSc.x;
			final double dy = testPointSc.y - pointSc.y;
			final double distSq = (dx*dx) + (dy*dy);
			if (distSq <= closestDistSq)
			{
				closestDistSq = distSq;
				closestPoint  = testPoint;
			}
		}

		return closestPoint;
	}

	private static boolean lEqual(double v1, double v2, double tol)
	{
		return (v1 - v2 <= tol);
	}

	private static boolean gEqual(double v1, double v2, double tol)
	{
		return (v1 - v2 >= -tol);
	}

	/**
	 * Returns a quaternion that will produce an anglular displacement between unit-vectors v1 and v2;
	 * the axis of rotation is a unit vector in the direction of v1 X v2, or a best-guess if the
	 * two vectors are parallel.
	 */
	public static Quat4d shortestArc(Vector3d v1, Vector3d v2, Vector3d fallbackAxis, double epsilon)
	{
		Quat4d result = new Quat4d();

		Vector3d uv1 = new Vector3d();
		uv1.normalize(v1);

		Vector3d uv2 = new Vector3d();
		uv2.normalize(v2);

		double d = uv1.dot(uv2);
		// lEqual and gEqual are one-sided tests, so any d at or below -1+epsilon counts as
		// opposite and any d at or above 1-epsilon counts as parallel.
		if (lEqual(d, -1.0, epsilon))
		{
			// If dot == -1.0, vectors are nearly opposite. Fall back to the specified axis in hopes that
			// it is unique enough to disambiguate the desired transformation.
			Vector3d ufa = new Vector3d();
			ufa.normalize(fallbackAxis);

			// results.w = 0, results.xyz = ufa
			//
			// This is really a rotation of pi radians (180 degrees) around the shortest arc (around ufa).
			result.set(ufa.x, ufa.y, ufa.z, 0);
		}
		else if (gEqual(d, 1.0, epsilon))
		{
			// deal with floating point error: if parallel: set to identity
			result.set(0., 0., 0., 1.0);
		}
		else
		{
			Vector3d cross = new Vector3d();
			cross.cross(uv1, uv2);

			double s = Math.sqrt((1.0 + d) * 2.0);
			double invs = 1.0 / s;

			result.set(cross.x * invs, cross.y * invs, cross.z * invs, s * 0.5);
		}

		return result;
	}

	/**
	 * Returns angular magnitude (in radians) of shortest-arc rotation represented by this quaternion.
	 */
	public static double getRotation(Quat4d quat)
	{
		return getRotation(quat, null);
	}

	/**
	 * Returns angular magnitude (in radians) of shortest-arc rotation represented by this quaternion;
	 * (optional) outAxis is set to the rotation axis of a right-handed rotation.
	 */
	public static double getRotation(Quat4d inQuat, Vector3d outAxis)
	{
		// always get the right-handed result
		double halfAngle = Math.acos(inQuat.w);

		if (outAxis != null)
		{
			double invSinAngle = 1.0/Math.sin(halfAngle);
			outAxis.set(
				inQuat.x * invSinAngle,
				inQuat.y * invSinAngle,
				inQuat.z * invSinAngle);
		}

		return halfAngle * 2.0;
	}

	/**
	 * Returns (new) vector corresponding to p2 - p1.
	 */
	public static Vector3d vector(Point3d p1, Point3d p2)
	{
		return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
	}

	/**
	 * Returns a normalized vector corresponding to p2 - p1.
	 */
	public static Vector3d vectorN(Point3d p1, Point3d p2)
	{
		Vector3d vec = vector(p1, p2);
		vec.normalize();
		return vec;
	}

	/**
	 * Returns a new vector and leaves vec unchanged; a zero-length vec gives infinite or NaN
	 * components.
	 */
	public static Vector3d normalize(Vector3d vec)
	{
		double invLen = 1.0 / Math.sqrt(vec.x * vec.x + vec.y * vec.y + vec.z * vec.z);
		return new Vector3d(vec.x * invLen, vec.y * invLen, vec.z * invLen);
	}

	public static Vector3d cross(Vector3d v1, Vector3d v2)
	{
		Vector3d cross = new Vector3d();
		cross.cross(v1, v2);
		return cross;
	}

	public static double dot(Tuple3d v, Tuple3d p)
	{
		return v.x * p.x + v.y * p.y + v.z * p.z;
	}

	public static Vector3d add(Vector3d a, Tuple3d b)
	{
		return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Point3d add(Point3d   a, Tuple3d b)
	{
		return new Point3d(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Vector3d sub(Vector3d a, Tuple3d b)
	{
		return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Point3d sub(Point3d   a, Tuple3d b)
	{
		return new Point3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vector3d scale(Vector3d a, double s)
	{
		return new Vector3d(a.x * s, a.y * s, a.z * s);
	}

	public static Point3d getMidPoint(Point3d p1, Point3d p2)
	{
		return new Point3d((p1.x+p2.x) * 0.5, (p1.y+p2.y) * 0.5, (p1.z+p2.z) * 0.5);
	}

	public static Vector3d negate(Vector3d p)
	{
		return new Vector3d(-p.x, -p.y, -p.z);
	}

	/**
	 * Negates p in place and returns the same instance, unlike negate().
	 */
	public static Vector3d negateEq(Vector3d p)
	{
		p.negate();
		return p;
	}

	/**
	 * If vec is parallel to the normal (cross within tol), the angle is π/2. Otherwise n x (vec x
	 * n) is vec's projection onto the plane, and the angle to it is the angle with the plane.
	 */
	public static double angleWithPlane(Plane3d plane, Vector3d vec, double tol)
	{
		Vector3d planeNorm = plane.getNormal();

		Vector3d norm = cross(vec, planeNorm);
		if( theUtil.eq0( norm.dot(norm), tol*tol ) )
		{
			return Math.PI/2;
		}
		else
		{
			norm.cross(planeNorm, norm);
			return norm.angle(vec);
		}
	}

	/**
	 * A vector is parallel to a plane when it is perpendicular to the plane's normal.
	 */
	public static boolean areParallel(Plane3d plane, Vector3d vec, double tol)
	{
		return arePerpendicular(plane.getNormal(), vec, tol);
	}

	public static boolean areParallel(Plane3d plane1, Plane3d plane2, double tol)
	{
		return areParallel(plane1.getNormal(), plane2.getNormal(), tol);
	}

	public static boolean lineInPlane(Plane3d plane, Point3d l1, Vector3d v, double tol)
	{
		double dist = plane.dot(l1);
		if( Math.abs(dist) > tol )
		{
			return false;
		}

		return areParallel(plane, v, tol);
	}

	public static boolean linesegInPlane(Plane3d plane, Point3d l1, Point3d l2, double tol)
	{
		return Math.abs( plane.dot(l1) ) <= tol && Math.abs( plane.dot(l2) ) <= tol;
	}

	/**
	 * Returns point on line segment given by t
	 */
	public static Point3d linesegPoint(Point3d l1, Point3d l2, double t)
	{
		// Returns an exact copy of l2 at t == 1, avoiding rounding from l1 + (l2-l1)*1.
		if( t == 1 )
		{
			return new Point3d(l2);
		}

		return new Point3d(
			l1.x + (l2.x - l1.x)*t,
			l1.y + (l2.y - l1.y)*t,
			l1.z + (l2.z - l1.z)*t
		);
	}

	/**
	 * Returns point on line given by t
	 */
	public static Point3d linePoint(Point3d l1, Vector3d vec, double t)
	{
		return new Point3d(
			l1.x + vec.x*t,
			l1.y + vec.y*t,
			l1.z + vec.z*t
		);
	}

	/**
	 * Returns point on line given by t
	 */
	public static Point3d linePoint(Point3d l1, Vector3d vec, double t, Point3d result)
	{
		result.set(
			l1.x + vec.x*t,
			l1.y + vec.y*t,
			l1.z + vec.z*t
		);
		return result;
	}

	/**
	 * Yields the cosine between the directions, or NaN if either squared length is <= tol. Note
	 * that tol is compared with a squared length here.
	 */
	private static double dirDotTest(Vector3d vec1, Vector3d vec2, double tol)
	{
		double v1lenSq = vec1.lengthSquared();
		if (v1lenSq <= tol)
			return Double.NaN;

		double v2lenSq = vec2.lengthSquared();
		if (v2lenSq <= tol)
			return Double.NaN;

		Vector3d vec1n = scale(vec1, 1.0 / Math.sqrt(v1lenSq));
		Vector3d vec2n = scale(vec2, 1.0 / Math.sqrt(v2lenSq));

		return vec1n.dot(vec2n);
	}

	/**
	 * A near-zero vector counts as both parallel and perpendicular to anything.
	 */
	public static boolean areParallel(Vector3d vec1, Vector3d vec2, double tol)
	{
		double dotTest = dirDotTest(vec1, vec2, tol);
		return Double.isNaN( dotTest ) || (Math.abs(Math.abs(dotTest)-1) <= tol);
	}

	public static boolean arePerpendicular(Vector3d vec1, Vector3d vec2, double tol)
	{
		double dotTest = dirDotTest(vec1, vec2, tol);
		return Double.isNaN( dotTest ) || (Math.abs(dotTest) <= tol);
	}

	/**
	 * Two lines are aligned only if their directions are parallel and the offset between their
	 * base points also runs along v1, so that they are collinear.
	 */
	public static boolean areAligned(Point3d p1, Vector3d v1, Point3d p2, Vector3d v2, double tol)
	{
		return areParallel( v1, v2, tol ) && areParallel( v1, vector( p1, p2 ), tol );
	}

	/**
	 * Unlike areParallel, an opposite direction (dot ≈ -1) is rejected.
	 */
	public static boolean pointSameDir(Vector3d vec1, Vector3d vec2, double tol)
	{
		double dotTest = dirDotTest(vec1, vec2, tol);
		return Double.isNaN( dotTest ) || Math.abs(dotTest-1) <= tol;
	}

	public static Vector3d rotate(Vector3d vec, Vector3d axis, double angleRad)
	{
		AxisAngle4d aa = new AxisAngle4d(axis, angleRad);
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		mat.setRotation(aa);
		Vector3d v = new Vector3d(vec);
		mat.transform(v);
		return v;
	}

	public static boolean isVecZero(Vector3d vec)
	{
		return vec.epsilonEquals( VEC_ZERO, 1e-09 );
	}

	/**
	 * t is the projection parameter: 0 at l1 and 1 at l2, unclamped. l1=(0,0,0), l2=(2,0,0),
	 * p=(1,5,0) gives 0.5. The endpoints must differ.
	 */
	public static double tOnLineSeg(Point3d l1, Point3d l2, Point3d p)
	{
		double l1l2x  = l2.x - l1.x;
		double l1l2y  = l2.y - l1.y;
		double l1l2z  = l2.z - l1.z;
		double l1px  = p.x - l1.x;
		double l1py  = p.y - l1.y;
		double l1pz  = p.z - l1.z;
		double dot = l1l2x*l1px + l1l2y*l1py + l1l2z*l1pz;
		double lensq = l1l2x*l1l2x + l1l2y*l1l2y + l1l2z*l1l2z;
		return ( dot/lensq );
	}

	/**
	 * t is measured in multiples of ldir, so it does not need ldir to be unit length.
	 */
	public static double tOnLine(Point3d lp, Vector3d ldir, Point3d p)
	{
		double l1px  = p.x - lp.x;
		double l1py  = p.y - lp.y;
		double l1pz  = p.z - lp.z;
		double dot = ldir.x*l1px + ldir.y*l1py + ldir.z*l1pz;
		return ( dot/ldir.lengthSquared() );
	}

	public static Point3d round(Point3d p, int numDecimals)
	{
		return new Point3d(
			theMath.round(p.x, numDecimals),
			theMath.round(p.y, numDecimals),
			theMath.round(p.z, numDecimals));
	}

	public static Point3d round(Point3d p, double tol)
	{
		return new Point3d(
			theMath.round(p.x, tol),
			theMath.round(p.y, tol),
			theMath.round(p.z, tol));
	}

	/**
	 * Folds the angle into [0, π/2], because lines, unlike vectors, have no direction.
	 */
	public static double lineAngle(Vector3d l1, Vector3d l2)
	{
		double vangle = l1.angle(l2);
		assert(vangle >= 0.0);
		return( vangle > Math.PI/2 ? Math.PI-vangle : vangle );
	}

    /**
     * Returns the unsigned angle between v1 and v2, given the sign of (v1 x v2)·axis. A zero or
     * perpendicular dot counts as positive, so an axis lying in the v1/v2 plane always yields a
     * positive result.
     */
    public static double angle(Vector3d v1, Vector3d v2, Vector3d axis)
    {
        double absAngle = v1.angle(v2);
        
        Vector3d cross = cross(v1, v2);
        double dot = cross.dot(axis);
        
        return dot >= 0.0 ? absAngle : -absAngle;
    }

    /**
     * Measures counter-clockwise about axis into [0, 2π). Exactly equal vectors return 0 without
     * calling angle().
     */
    public static double angle0To2PI(Vector3d v1, Vector3d v2, Vector3d axis)
    {
    	if( v1.equals( v2 ) )
    	{
    		return 0.;
    	}

        double absAngle = v1.angle(v2);
        
        Vector3d cross = cross(v1, v2);
        double dot = cross.dot(axis);
        
        return dot >= 0.0 ? absAngle : 2*Math.PI-absAngle;
    }

	public static Point2d to2d( Point3d p )
	{
		return new Point2d( p.x, p.y );
	}

	public static Vector2d to2d( Vector2d v )
	{
		return new Vector2d( v.x, v.y );
	}

    public static Point2d xform2d( Matrix4d xform, Point3d p )
    {
        return( xform2d( xform, p, false ) );
    }

    public static Point2d xform2d( Matrix4d xform, Point3d pIn, boolean normalize )
    {
        Point3d p = xform( xform, pIn, normalize );
        return( to2d( p ) );
    }

    public static Point3d xform( Matrix4d xform, Point3d p )
    {
        return( xform( xform, p, false ) );
    }

    public static Point3d xform( Matrix4d xform, Point3d pIn, boolean normalize )
    {
        Point3d p = new Point3d( pIn );
        if( normalize )
        {
            normalizedXform( xform, p );
        }
        else
        {
            xform.transform( p );
        }
        return( p );
    }

    public static Point3d xformEq( Matrix4d xform, Point3d p)
    {
        return( xformEq( xform, p, false ) );
    }

    /**
     * Changes p in place and returns the same instance.
     */
    public static Point3d xformEq( Matrix4d xform, Point3d p, boolean normalize )
    {
        if( normalize )
        {
            normalizedXform( xform, p );
        }
        else
        {
            xform.transform( p );
        }
        return( p );
    }

    public static Vector3d xform( Matrix4d xform, Vector3d pIn )
    {
    	Vector3d p = new Vector3d( pIn );
		xform.transform( p );
		return( p );
    }

    /**
     * Applies the full 4x4 matrix including the perspective divide by w, which a plain affine
     * transform would skip.
     */
    public static void normalizedXform( Matrix4d xform, Point3d p )
    {
		double x = xform.m00 * p.x + xform.m01 * p.y + xform.m02 * p.z + xform.m03;
		double y = xform.m10 * p.x + xform.m11 * p.y + xform.m12 * p.z + xform.m13;
		double z = xform.m20 * p.x + xform.m21 * p.y + xform.m22 * p.z + xform.m23;
		double iw = 1. / (xform.m30 * p.x + xform.m31 * p.y + xform.m32 * p.z + xform.m33);

		p.x = x * iw;
		p.y = y * iw;
		p.z = z * iw;
    }

    /**
     * Each component is uniform in [-1, 1).
     */
    private static double randomVecComp( Random rand )
    {
    	return( rand.nextDouble() * 2 - 1 );
    }

    public static Vector3d newRandomVector( Random rand )
    {
    	Vector3d v = new Vector3d( randomVecComp( rand ), randomVecComp( rand ), randomVecComp( rand ) );
    	v.normalize();
    	return( v );
    }


    /**
     * The area is unsigned unless posAxis is given; then it is negative when the winding normal
     * points against posAxis.
     */
    public static double simplePolygonArea(List<Point3d>verts, Vector3d posAxis)
    {
    	Vector3d cross = simplePolygonCross( verts );
    	if( cross == null )
    	{
    		return 0.;
    	}

        double area = .5 * cross.length();

        if( posAxis != null && cross.dot( posAxis ) < 0 )
        {
            area = -area;
        }

        return( area );
    }

    public static double simplePolygonArea(List<Point3d>verts)
    {
        return simplePolygonArea(verts, null);
    }

	public static Vector3d simplePolygonNormal(List<Point3d> verts)
	{
		return simplePolygonNormal(verts, 0);
	}

	/**
	 * Returns null for fewer than 3 vertices, or when the cross length is within tol. With the
	 * default tol of 0, only an exactly zero sum counts.
	 */
	public static Vector3d simplePolygonNormal(List<Point3d> verts, double tol)
	{
		Vector3d normal = simplePolygonCross( verts );

		if( normal == null || theUtil.eq0( normal.lengthSquared(), tol*tol  ) )
		{
			return null;
		}

		normal.normalize();
		return normal;
	}

	public static Plane3d simplePolygonPlane(List<Point3d> verts)
	{
		return simplePolygonPlane(verts, 0);
	}

	/**
	 * The plane passes through verts[0] and has the unit winding normal, so it is null whenever
	 * the normal is.
	 */
	public static Plane3d simplePolygonPlane(List<Point3d> verts, double tol)
	{
		Vector3d normal = simplePolygonNormal( verts, tol );
		if( normal == null )
		{
			return null;
		}
		return new Plane3d(normal, verts.get( 0 ));
	}

    /**
     * Fan-triangulates from verts[0] and sums the edge cross products. The result is twice the
     * vector area, and its direction follows the winding. Unit square
     * (0,0,0),(1,0,0),(1,1,0),(0,1,0): (0,0,1)+(0,0,1) = (0,0,2), so the area is 1. Returns null
     * for fewer than 3 vertices.
     */
    private static Vector3d simplePolygonCross(List<Point3d>verts)
    {
    	if( verts.size() < 3 )
    	{
    		return null;
    	}

        Point3d first = verts.get( 0 );
        // A closing vertex equal to the first is skipped, so open and closed outlines give the
        // same sum.
        int end	= first.equals( verts.get( verts.size () - 1 ) ) ? verts.size () - 1 : verts.size ();

        double ax = 0;
        double ay = 0;
        double az = 0;

        Point3d p2 = verts.get( 1 );
        double p1x = p2.x - first.x;
        double p1y = p2.y - first.y;
        double p1z = p2.z - first.z;

        for( int m = 2; m < end; m++ )
        {
            Point3d curr = verts.get( m );

            double p2x = curr.x - first.x;
            double p2y = curr.y - first.y;
            double p2z = curr.z - first.z;

			ax += p1y * p2z - p2y * p1z;
			ay += p1z * p2x - p2z * p1x;
			az += p1x * p2y - p2x * p1y;

			p1x = p2x;
			p1y = p2y;
			p1z = p2z;
        }

        return( new Vector3d(ax, ay, az) );
    }

    /**
     * Uses the centroid of each fan triangle, first + (v1+v2)/3, weighted by its signed area
     * (v1 x v2)·n/2, where n is the unit polygon normal. Summing (v1+v2)*(cross·n) and dividing
     * by 6*area gives the same weighted mean. Returns null
     * when the area is exactly 0.
     */
    public static Point3d simplePolygonCentroid(Point3d... points)
	{
    	double area = Util3D.simplePolygonArea( Arrays.asList( points ) );
    	if( area == 0. )
    	{
    		return( null );
    	}

    	assert( points.length >= 3 );

        Point3d first = points[0];
        int end	= first.equals( points[points.length - 1] ) ? points.length - 1 : points.length;

        double cx = 0;
        double cy = 0;
        double cz = 0;

        Vector3d v1 = vector( first, points[1] );
        Vector3d v2 = new Vector3d();
        Vector3d cross = new Vector3d();
        Vector3d normal = Util3D.simplePolygonNormal( Arrays.asList( points ) );

        for( int m = 2; m < end; m++ )
        {
            Point3d p2 = points[m];
            v2.sub( p2, first );
            cross.cross( v1, v2 );
            double temp = cross.dot( normal );

            cx += (v1.x + v2.x) * temp;
            cy += (v1.y + v2.y) * temp;
            cz += (v1.z + v2.z) * temp;

            v1.set( v2 );
        }

        double mult = 1. / (6 * area);
        return new Point3d( first.x + mult * cx, first.y + mult * cy, first.z + mult * cz );
	}

	/**
	 * Fewer than 3 points are trivially coplanar. A degenerate outline with no plane is reported
	 * as not coplanar.
	 */
	public static boolean areCoplanar( double tol, Point3d... points )
	{
        if( points.length < 3 )
        {
            return true;
        }

        Plane3d plane = Util3D.simplePolygonPlane( Arrays.asList( points ) );
        if( plane == null )
        {
        	return false;
        }

        for( Point3d p : points )
        {
        	double dist = Math.abs( plane.distance( p ) );
        	if( !theUtil.eq0( dist, tol ) )
        	{
        		return false;
        	}
        }

        return true;
	}

	/**
	 * Computes non coplanar points in regard to the plane computed from the polygon points.
	 * @param tol distance tolerance to the plane
	 * @param points polygon points passed in the order that creates planar polygon.
	 * @return indexes of the non coplanar points. If all are planar, returns empty.
	 * If no plane can be computed, returns all indexes.
	 */
	public static int[] getNonCoplanar( double tol, Point3d... points )
	{
        if( points.length < 3 )
        {
        	return( new int[] {} );
        }

        Plane3d plane = Util3D.simplePolygonPlane( Arrays.asList( points ) );
        if( plane == null )
        {
        	int[] all = new int[points.length];
        	for( int m = 0; m < all.length; m++ )
        	{
        		all[m] = m;
        	}
        	return( all );
        }

        List<Integer>invalid = new ArrayList<Integer>();

    	for( int m = 0; m < points.length; m++ )
        {
            Point3d p = points[m];
        	double dist = Math.abs( plane.distance( p ) );
        	if( !theUtil.eq0( dist, tol ) )
        	{
        		invalid.add( m );
        	}
        }

        return theUtil.toIntArray( invalid );
	}

	/**
	 * <p>Convexity test of a planar polygon. Parameter points must be ordered in a
	 * planar circuit. Compares the cross products of consecutive line segments with each other;
	 * <b>Regular case</b>: If all turns have the same direction, returns true. If any turn differs, returns false<p>
	 * <b>Exceptional cases:</b> <p>
	 * <li>If a cross product is below the tolerance: If the two consecutive segments reverse direction, returns false
	 * <p>If there is no turn at all, all segments colinear, returns false
	 * <p>
	 * </p>
	 * Before using this method, it should be tested by areCoplanar() method
	 * </p>
	 * @param tol length tolerance for the cross products of consecutive segments
	 * @param points The points are unique and connected in order.
	 * @return true: convex hull, false: concave hull or a single line.
	 */
	public static boolean isConvex(double tol, Point3d... points)
	{
		if( points.length < 3 )
		{
			return false;
		}

		double tolSq = tol*tol;

		Vector3d prevVec = new Vector3d();
		Vector3d prevCross = new Vector3d();
		Vector3d nextVec = new Vector3d();
		Vector3d nextCross = new Vector3d();

		prevVec.sub( points[1], points[0] );

		// search the first turn between consecutive line segments
		int m;
		// An edge shorter than tol adds no turn but is still accepted. A reversal within tolerance
		// (dot < 0) means the outline doubles back on itself, so the polygon is rejected.
		for( m = 1; m < points.length; m++ )
		{
			Point3d p1 = points[m];
			Point3d p2 = points[(m+1) % points.length];
			nextVec.sub( p2, p1 );   // not rotated vector
			// get rotated vector from the current and next vectors
			prevCross.cross( prevVec, nextVec );

			// if it is turned, move out of this loop
			if( prevCross.lengthSquared() >= tolSq )
			{
				prevVec.set( nextVec );
				break;
			}
			else
			{
				// check if the line segments are straight-forward or reversed
				if( prevVec.dot( nextVec ) < 0 )
				{
					return false;
				}
			}
		}

		// if no turned line segments
		if( m == points.length )
		{
			return false;
		}

		double prevDot = prevCross.lengthSquared();

		// m runs up to points.length inclusive, and the modulo wraps it, so the closing edges back
		// to points[0] and points[1] are also tested.
		for( m = m+1; m <= points.length; m++ )
		{
			Point3d p1 = points[m % points.length];
			Point3d p2 = points[(m+1) % points.length];
			nextVec.sub( p2, p1 );   // not rotated vector

			nextCross.cross( prevVec, nextVec );
			if( nextCross.dot( nextCross ) >= tolSq )
			{
				// a sign change of the turn direction means the polygon is concave
				double dot = prevCross.dot( nextCross );
				// prevDot starts as the reference turn compared with itself, so every later turn
				// must have a positive prevCross·nextCross, or the polygon is concave.
				if( prevDot == 0 )
				{
					prevDot = dot;
				}
				else if( (prevDot < 0 && dot > 0) || (prevDot > 0 && dot < 0) )
				{
					return false;
				}

				prevVec.set( nextVec );
				prevCross.set( nextCross );
			}
			else
			{
				// check if the line segments are straight-forward or reversed
				if( prevVec.dot( nextVec ) < 0 )
				{
					return false;
				}
			}
		}

        return true;
	}

	/**
	 * Rectifies the coordinate values so that max.x/y/z never comes less than min.x/y/z
	 * @return true if they are rectified, otherwise false.
	 */
	public static boolean rectify(Point3d min, Point3d max)
	{
		boolean rectified = false;

		if( max.x < min.x )
		{
			double temp = max.x;
			max.x = min.x;
			min.x = temp;
			rectified = true;
		}

		if( max.y < min.y )
		{
			double temp = max.y;
			max.y = min.y;
			min.y = temp;
			rectified = true;
		}

		if( max.z < min.z )
		{
			double temp = max.z;
			max.z = min.z;
			min.z = temp;
			rectified = true;
		}

		return( rectified );
	}

	public static Point3d lerp(Point3d p1, Point3d p2, double t)
	{
		return new Point3d(
			theUtil.lerp(p1.x, p2.x, t),
			theUtil.lerp(p1.y, p2.y, t),
			theUtil.lerp(p1.z, p2.z, t));
	}

	/**
	 * quat0 starts as the identity, so the interpolated quaternion rotates v1 by t·angle about v1
	 * x v2. Equal vectors return a copy of v2 before the cross product can be zero.
	 */
	public static Vector3d slerp(Vector3d v1, Vector3d v2, double t)
	{
		// special case: equal vectors
		if( v1.epsilonEquals( v2, 1e-09 ) )
		{
			return( new Vector3d( v2 ) );
		}
		double angle = v1.angle( v2 );
		Vector3d axis = Util3D.cross( v1, v2 );

		AxisAngle4d aa = new AxisAngle4d( axis, 0 );
		Quat4d quat0 = new Quat4d();
		quat0.set( aa );

		aa = new AxisAngle4d( axis, angle );
		Quat4d quat1 = new Quat4d();
		quat1.set( aa );

		quat0.interpolate( quat1, t );

		Matrix4d xform = new Matrix4d();
		xform.set( quat0 );

		return( xform( xform, v1 ) );
	}

	/**
	 * Drops each point that lies within distTol of the last point kept. A run of close points
	 * therefore collapses onto its first member, even when the run is longer than distTol overall.
	 * The input array itself is returned when nothing is dropped, so callers must not assume they
	 * get a copy.
	 */
	public static Point3d[] deleteDupPoints( double distTol, boolean wrap, Point3d... points )
	{
		if( points.length == 0 )
		{
			return points;
		}

		double tolSq = distTol*distTol;
		BitSet validPoints = null;

		int firstIx, secondIx;
		// With wrap, the scan starts by comparing the last point to point 0, so point 0 itself can
		// be dropped when it duplicates the closing point. Without wrap, point 0 is always kept.
		if( wrap )
		{
			firstIx = points.length-1;
			secondIx = 0;
		}
		else
		{
			firstIx = 0;
			secondIx = 1;
		}

		Point3d prevPoint = (points[firstIx]);
		for( int m = secondIx; m < points.length; m++ )
		{
			Point3d p = points[m];
			if( prevPoint.distanceSquared( p ) <= tolSq )
			{
				if( validPoints == null )
				{
					// The mask is only allocated on the first duplicate, and it starts with every
					// index valid.
					validPoints = new BitSet( points.length );
					validPoints.set( 0, points.length );
				}
				validPoints.clear( m );
			}
			else
			{
				// prevPoint only advances to points that are kept, so each point is compared with
				// the last survivor rather than its raw neighbour.
				prevPoint = p;
			}
		}

		if( validPoints == null )
		{
			return points;
		}

		Point3d[] newPoints = new Point3d[validPoints.cardinality()];
		int ix = 0;
		for( int m = 0; m < points.length; m++ )
		{
			if( validPoints.get( m ) )
			{
				newPoints[ix++] = points[m];
			}
		}

		return( newPoints );
	}
}
