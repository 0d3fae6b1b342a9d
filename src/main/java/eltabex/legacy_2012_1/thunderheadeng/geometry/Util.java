/*
 * Static helpers for the geometry package. They cover unit conversion through JScience, clamping
 * and validating curve parameters (used by Spline3D and TrimmedCurve3D), building 4x4 rotation,
 * scale, translation and mirror matrices, and picking points in screen space. They also build
 * world/local transforms for a plane. getWorldToLocalXform and getLocalToWorldXform both take
 * their axes from getLocalAxes, so the two transforms agree with each other.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.View;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class Util
{
    public static final double DBL_EPSILON = 1e-9;

    public static final int X_AXIS = 0, Y_AXIS = 1, Z_AXIS = 2;

    public static double metersToFeet(double val)
    {
        return SI.METER.getConverterTo(NonSI.FOOT).convert(val);
    }

    public static double feetToMeters(double val)
    {
        return NonSI.FOOT.getConverterTo(SI.METER).convert(val);
    }

    public static double inchesToMeters(double val)
    {
        return NonSI.INCH.getConverterTo(SI.METER).convert(val);
    }

    public static double metersToInches(double val)
    {
        return SI.METER.getConverterTo(NonSI.INCH).convert(val);
    }

    /**
     * Sorts a pair in place and returns the same array. The length check is an assert, so it only
     * runs when assertions are enabled.
     */
    public static double[] rectify(double... vals)
    {
        assert (vals.length == 2);
        if (vals[0] > vals[1]) {
            double temp = vals[1];
            vals[1] = vals[0];
            vals[0] = temp;
        }
        return vals;
    }

    public static double clampT(double t, double min, double max)
    {
        assert min <= max;
        if (t < min)
            return min;
        if (t > max)
            return max;
        return t;
    }

    public static void clampTs(double[] t, double min, double max)
    {
        assert min <= max;
        for (int i = 0; i < t.length; ++i) {
            if (t[i] < min)
                t[i] = min;
            else if (t[i] > max)
                t[i] = max;
        }
    }

    /**
     * The ends are ordered first and then clipped. For example, (0.8, -0.2) becomes (-0.2, 0.8)
     * and then (0.0, 0.8).
     */
    public static double[] clampTRange(double t1, double t2)
    {
        if (t1 > t2) {
            double temp = t1;
            t1 = t2;
            t2 = temp;
        }

        if (t1 < 0.0)
            t1 = 0.0;
        if (t2 > 1.0)
            t2 = 1.0;

        return new double[] { t1, t2 };
    }

    public static boolean checkRange(double mint, double maxt, double t, double tolerance)
    {
        return theUtil.ge(t, mint, tolerance) && theUtil.le(t, maxt, tolerance);
    }

    /**
     * The tolerance check runs before the range check. With min 0, max 1 and tolerance 0.01: 1.005
     * → 1, -0.004 → 0, 1.2 → NaN and 0.5 → 0.5. A NaN input fails every comparison and returns
     * NaN.
     */
    public static double clampTIfValid(double t, double min, double max, double tolerance)
    {
        if (t >= max && t - max <= tolerance)
            return max;

        if (t <= min && min - t <= tolerance)
            return min;

        return t < min || t > max ? Double.NaN : t;
    }

    /**
     * Snaps entries in place and returns false at the first entry still out of range, which leaves
     * the entries after it unsnapped.
     */
    public static boolean clampTIfValid(double[] ts, double min, double max, double tolerance)
    {
        for (int i = 0; i < ts.length; ++i) {
            double t = ts[i];

            if (t >= max && t - max <= tolerance)
                ts[i] = max;
            else if (t <= min && min - t <= tolerance)
                ts[i] = min;

            if (ts[i] < min || ts[i] > max)
                return false;
        }
        return true;
    }

    public static Matrix4d rotMatZ(double angle)
    {
        Matrix4d mat = new Matrix4d();
        mat.rotZ(angle);
        return mat;
    }

    public static Matrix4d rotMat(double x, double y, double z, double angle)
    {
        AxisAngle4d axisAngle = new AxisAngle4d(x, y, z, angle);
        Matrix4d mat = new Matrix4d();
        mat.set(axisAngle);
        return mat;
    }

    public static Matrix4d scaleMat(double sx, double sy, double sz)
    {
        // A new vecmath Matrix4d is all zeros, so m33 must be set to 1 for the result to act on
        // points.
        Matrix4d mat = new Matrix4d();
        mat.m00 = sx;
        mat.m11 = sy;
        mat.m22 = sz;
        mat.m33 = 1;
        return mat;
    }

    public static Matrix4d translateMat(double x, double y, double z)
    {
        // Starts from the zero matrix, so the whole diagonal is set to 1 as well as the
        // translation column.
        Matrix4d mat = new Matrix4d();
        mat.m03 = x;
        mat.m13 = y;
        mat.m23 = z;
        mat.m33 = 1;
        mat.m22 = 1;
        mat.m11 = 1;
        mat.m00 = 1;
        return mat;
    }

    /**
     * Builds I - 2·n·nᵀ with translation -2·n·pw, which reflects across the plane px·x + py·y +
     * pz·z + pw = 0 when (px,py,pz) has length 1. For the plane (0,0,1,0) it gives diag(1,1,-1).
     */
    public static Matrix4d mirrorMat(double px, double py, double pz, double pw)
    {
        double px2 = 2 * px;
        double py2 = 2 * py;
        double pz2 = 2 * pz;

        return new Matrix4d(1 - px2 * px, -px2 * py, -px2 * pz, -px2 * pw, -py2 * px,
                1 - py2 * py, -py2 * pz, -py2 * pw, -pz2 * px, -pz2 * py, 1 - pz2 * pz,
                -pz2 * pw, 0, 0, 0, 1);
    }

    private static final Vector3d s_worldX = new Vector3d(1, 0, 0);
    private static final Vector3d s_worldY = new Vector3d(0, 1, 0);
    private static final Vector3d s_worldZ = new Vector3d(0, 0, 1);

    /**
     * Takes a vector and projects it along each of the 3 world axes, then returns whichever one is
     * most parallel (positive or negative) with the input vector.
     */
    public static int getClosestAxis(Vector3d vec)
    {
        Vector3d vecNorm = new Vector3d();
        vecNorm.normalize(vec);

        double xdot = vecNorm.dot(s_worldX);
        double ydot = vecNorm.dot(s_worldY);
        double zdot = vecNorm.dot(s_worldZ);

        // abs ignores the sign, so (0,0,-5) gives Z_AXIS.
        double xdotOneDiff = Math.abs(Math.abs(xdot) - 1);
        double ydotOneDiff = Math.abs(Math.abs(ydot) - 1);
        double zdotOneDiff = Math.abs(Math.abs(zdot) - 1);

        int closestAxis;
        double closestOneDiff;

        // On ties, Y wins over X and Z must be strictly closer to win. For example, (1,1,0)
        // returns Y_AXIS.
        if (xdotOneDiff < ydotOneDiff) {
            closestAxis = X_AXIS;
            closestOneDiff = xdotOneDiff;
        }
        else {
            closestAxis = Y_AXIS;
            closestOneDiff = ydotOneDiff;
        }

        if (zdotOneDiff < closestOneDiff) {
            closestAxis = Z_AXIS;
        }

        return closestAxis;
    }

    /**
     * Finds the point closest to point within toleranceScreen pixels of the view. Returns null if
     * no point is within range.
     */
    public static Point3d getClosestPoint(View view, Point3d point, double toleranceScreen,
            Point3d... testPoints)
    {
        return getClosestPoint(view, point, toleranceScreen, Arrays.asList(testPoints));
    }

    /**
     * Finds the point closest to point within toleranceScreen pixels of the view. Returns null if
     * no point is within range.
     */
    public static Point3d getClosestPoint(View view, Point3d point, double toleranceScreen,
            Collection<Point3d> testPoints)
    {
        // Compares screen x and y only. Starting the best distance at tolSq means only points
        // within tolerance can win. Because of <=, a point exactly at the tolerance counts, and on
        // ties the later point wins.
        Point3d pointSc = view.worldToScreen(point);

        double tolSq = toleranceScreen * toleranceScreen;
        Point3d closestPoint = null;
        double closestDistSq = tolSq;

        for (Point3d testPoint : testPoints) {
            if (testPoint == null)
                continue;

            Point3d testPointSc = view.worldToScreen(testPoint);

            double dx = testPointSc.x - pointSc.x;
            double dy = testPointSc.y - pointSc.y;
            double distSq = dx * dx + dy * dy;

            if (distSq <= closestDistSq) {
                closestDistSq = distSq;
                closestPoint = testPoint;
            }
        }
        return closestPoint;
    }

    /**
     * Outputs the 3 axes which best define the local plane. No guarantees are made about the
     * nature of the axes (direction, handedness, etc).
     */
    private static void getLocalAxes(Plane3d plane, Vector3d lx, Vector3d ly, Vector3d lz)
    {
        // When the normal is within 1/64 of world Z in x and y, crossing it with world Z would
        // give a near-zero vector, so world Y is used instead. ly = lz × lx is then perpendicular
        // to both.
        plane.getNormal(lz);

        // find LX
        if (Math.abs(lz.x) < 1.0f / 64 && Math.abs(lz.y) < 1.0f / 64)
            lx.cross(s_worldY, lz);
        else
            lx.cross(s_worldZ, lz);

        lx.normalize();

        // find LY
        ly.cross(lz, lx);
        ly.normalize();
    }

    /** Returns a transform which transforms point in world-space to points in local-space */
    public static Matrix4d getWorldToLocalXform(Plane3d localPlane)
    {
        Vector3d lx = new Vector3d();
        Vector3d lz = new Vector3d();
        Vector3d ly = new Vector3d();

        getLocalAxes(localPlane, lx, ly, lz);

        // Adds R·(w·lz), so local z = lz·p + w, which is 0 for points on the plane when lz is
        // unit. Example: plane (0,0,1,-5), i.e. z=5, gives lx=(1,0,0), ly=(0,1,0) and a z offset
        // of -5, so (0,0,5) maps to local z=0.
        double xmove = lz.x * localPlane.w;
        double ymove = lz.y * localPlane.w;
        double zmove = lz.z * localPlane.w;

        return new Matrix4d(lx.x, lx.y, lx.z, lx.x * xmove + lx.y * ymove + lx.z * zmove,

        ly.x, ly.y, ly.z, ly.x * xmove + ly.y * ymove + ly.z * zmove,

        lz.x, lz.y, lz.z, lz.x * xmove + lz.y * ymove + lz.z * zmove,

        0, 0, 0, 1);
    }

    /**
     * Returns a transform which transforms point in local-space using the specified local plane to
     * points in world-space
     */
    public static Matrix4d getLocalToWorldXform(Plane3d localPlane)
    {

        Vector3d lx = new Vector3d();
        Vector3d lz = new Vector3d();
        Vector3d ly = new Vector3d();

        getLocalAxes(localPlane, lx, ly, lz);

        // Uses the transposed axes, which invert the rotation for orthonormal axes, and
        // translation -w·lz, which puts the local origin at the plane point nearest the world
        // origin. For the z=5 plane, the translation is (0,0,5).
        double xmove = -lz.x * localPlane.w;
        double ymove = -lz.y * localPlane.w;
        double zmove = -lz.z * localPlane.w;

        return new Matrix4d(lx.x, ly.x, lz.x, xmove,

        lx.y, ly.y, lz.y, ymove,

        lx.z, ly.z, lz.z, zmove,

        0, 0, 0, 1);
    }

    /**
     * This is the local z=0 plane. getPlane carries it through a local-to-world transform to get
     * the matching world plane.
     */
    private static final Plane3d s_zPlane = new Plane3d(0, 0, 1, 0);

    public static Plane3d getPlane(Matrix4d localToWorldXform)
    {
        return s_zPlane.transformBy(localToWorldXform);
    }
}
