/*
 * Evaluates 3D Bezier curves in power-basis form: the public Cubic constructor turns four control
 * points into per-axis coefficients of a·t³ + b·t² + c·t + d, and get, getTangent and getIsects
 * work only from those coefficients. Length, reversal, transforms and projections work from the
 * stored control points and build a new curve instead. Quadratic reuses Cubic by passing its
 * single control point as both c1 and c2 together with zero cubic coefficients. It overrides every
 * method that rebuilds a curve from control points, so the results stay quadratic.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.util.theMath;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A 3D polynomial interpolated spline. Supported spline types are defined as static classes and
 * include Cubic and Quadratic splines.
 */
public interface Spline3D extends IParametric3D
{
    /** A cubic bezier polynomial spline. */
    public static class Cubic implements Spline3D, Serializable
    {
        static final long serialVersionUID = 1L;

        /** Creates a cubic spline with the specified control points. */
        public Cubic(Point3d p1, Point3d c1, Point3d c2, Point3d p2)
        {
            // Expands the Bernstein form into power-basis coefficients. For example, with x values
            // p1=0, c1=1, c2=2, p2=3: a = 3-6+3-0 = 0, b = 6-6+0 = 0, c = 3 and d = 0, so x(t) =
            // 3t, a straight line.
            this(p1, c1, c2, p2,

            p2.x - 3 * c2.x + 3 * c1.x - p1.x, p2.y - 3 * c2.y + 3 * c1.y - p1.y, p2.z - 3 * c2.z + 3
                    * c1.z - p1.z,

                    3 * c2.x - 6 * c1.x + 3 * p1.x, 3 * c2.y - 6 * c1.y + 3 * p1.y, 3 * c2.z - 6
                            * c1.z + 3 * p1.z,

                    3 * c1.x - 3 * p1.x, 3 * c1.y - 3 * p1.y, 3 * c1.z - 3 * p1.z,

                    p1.x, p1.y, p1.z);
        }

        /**
         * Stores the control points and the precomputed coefficients exactly as given, without
         * checking that they agree. This lets Quadratic supply its own coefficients while the two
         * representations still describe the same curve.
         */
        protected Cubic(Point3d p1, Point3d c1, Point3d c2, Point3d p2, double ax, double ay,
                double az, double bx, double by, double bz, double cx, double cy, double cz,
                double dx, double dy, double dz)
        {
            this.p1 = p1;
            this.c1 = c1;
            this.c2 = c2;
            this.p2 = p2;

            this.ax = ax;
            this.ay = ay;
            this.az = az;

            this.bx = bx;
            this.by = by;
            this.bz = bz;

            this.cx = cx;
            this.cy = cy;
            this.cz = cz;

            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        public boolean isLinear()
        {
            return false;
        }

        public IParametric3D reverse()
        {
            return new Cubic(p2, c2, c1, p1);
        }

        public Point3d get(double t)
        {
            // Returns a copy of p2 at exactly t == 1, so the end point matches p2 with no rounding
            // error from summing the coefficients. Every other t, including values outside [0,1],
            // evaluates the polynomial.
            if (t == 1)
                return new Point3d(p2);

            double t2 = t * t;
            double t3 = t2 * t;

            return new Point3d(ax * t3 + bx * t2 + cx * t + dx,
                    ay * t3 + by * t2 + cy * t + dy,
                    az * t3 + bz * t2 + cz * t + dz);
        }

        /**
         * Uses the derivative of the polynomial and does not normalize it, so its length follows
         * the parameter speed. At t=0 it equals c, which is 3·(c1 - p1).
         */
        public Vector3d getTangent(double t)
        {
            double t2 = t * t;

            return new Vector3d(3 * ax * t2 + 2 * bx * t + cx,
                    3 * ay * t2 + 2 * by * t + cy,
                    3 * az * t2 + 2 * bz * t + cz);
        }

        public Point3d getP1()
        {
            return p1;
        }

        public Point3d getP2()
        {
            return p2;
        }

        public Point3d getC1()
        {
            return c1;
        }

        public Point3d getC2()
        {
            return c2;
        }

        /**
         * For a Bezier curve the control polygon is never shorter than the arc. For Quadratic, c1
         * and c2 are the same point, so the middle term is 0.
         */
        public double length()
        {
            // approximated by the length of the control polygon
            return p1.distance(c1) + c1.distance(c2) + c2.distance(p2);
        }

        public double getClosestT(Point3d point)
        {
            // not supported for 3D splines
            return Double.NaN;
        }

        /**
         * Substitutes the polynomial into the plane equation x·px + y·py + z·pz + w = 0, which
         * gives one cubic in t whose roots are the crossing parameters.
         */
        public double[] getIsects(Plane3d plane, double tol)
        {
            double coefA = plane.x * ax + plane.y * ay + plane.z * az;
            double coefB = plane.x * bx + plane.y * by + plane.z * bz;
            double coefC = plane.x * cx + plane.y * cy + plane.z * cz;
            double coefD = plane.x * dx + plane.y * dy + plane.z * dz + plane.w;

            double[] roots = theMath.solveCubic(coefA, coefB, coefC, coefD);

            ArrayList<Double> validRoots = new ArrayList<Double>(roots.length);
            for (int i = 0; i < roots.length; ++i) {
                // Roots within tol outside [0,1] are snapped to the nearest end, and other outside
                // roots are dropped. With tol 1e-6, a root of 1.0000004 becomes 1.0 and a root of
                // 1.2 is removed.
                double clamp = Util.clampTIfValid(roots[i], 0.0, 1.0, tol);
                if (!Double.isNaN(clamp))
                    validRoots.add(clamp);
            }
            return theUtil.toDoubleArray(validRoots);
        }

        /**
         * Drops the point onto the plane, maps it with wlXform and keeps only x and y as the 2D
         * coordinates.
         */
        protected static Point2d project(Point3d p, Plane3d plane, Matrix4d wlXform)
        {
            p = plane.projectOntoPlane(p);
            wlXform.transform(p);
            return new Point2d(p.x, p.y);
        }

        /**
         * Projection onto a plane is affine, so for an affine wlXform the projected control points
         * define the projected Bezier curve directly.
         */
        public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform)
        {
            return new Spline2D.Cubic(
                    project(p1, plane, wlXform),
                    project(c1, plane, wlXform),
                    project(c2, plane, wlXform),
                    project(p2, plane, wlXform));
        }

        public IParametric3D transform(Matrix4d xform)
        {
            return new Cubic(Util3D.xform(xform, p1), Util3D.xform(xform, c1), Util3D.xform(xform, c2),
                    Util3D.xform(xform, p2));
        }

        /**
         * Transforms each control point and then discards its z coordinate.
         */
        public IParametric2D transform2D(Matrix4d xform)
        {
            return new Spline2D.Cubic(xform2d(xform, p1), xform2d(xform, c1), xform2d(xform, c2),
                    xform2d(xform, p2));
        }

        protected static Point2d xform2d(Matrix4d xform, Point3d p)
        {
            Point3d p3d = Util3D.xform(xform, p);
            return new Point2d(p3d.x, p3d.y);
        }

        /**
         * The endpoints and control points must stay consistent with the coefficients below,
         * because evaluation reads the coefficients while length, reverse and the transforms read
         * the points.
         */
        private final Point3d p1, p2, c1, c2;
        private final double ax, bx, cx, dx;
        private final double ay, by, cy, dy;
        private final double az, bz, cz, dz;
    }

    /** A quadratic bezier spline. */
    public static class Quadratic extends Cubic implements Spline3D
    {
        static final long serialVersionUID = 1L;

        /**
         * Example with x values p1=0, c=1, p2=4: b = 4-2+0 = 2, c = 2·1-0 = 2 and d = 0, so x(t) =
         * 2t² + 2t, which gives 4 at t=1.
         */
        public Quadratic(Point3d p1, Point3d c, Point3d p2)
        {
            super(p1, c, c, p2, 0, 0, 0,

            p2.x - 2 * c.x + p1.x, p2.y - 2 * c.y + p1.y, p2.z - 2 * c.z + p1.z,

            2 * c.x - 2 * p1.x, 2 * c.y - 2 * p1.y, 2 * c.z - 2 * p1.z, p1.x, p1.y, p1.z);
        }

        /**
         * These overrides are needed because the inherited versions would build a Cubic with both
         * controls at c, and that cubic is a different curve from this quadratic.
         */
        @Override
        public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform)
        {

            return new Spline2D.Quadratic(project(getP1(), plane, wlXform), project(getC1(), plane,
                    wlXform), project(getP2(), plane, wlXform));
        }

        @Override
        public IParametric3D transform(Matrix4d xform)
        {
            return new Quadratic(Util3D.xform(xform, getP1()), Util3D.xform(xform, getC1()),
                    Util3D.xform(xform, getP2()));
        }

        @Override
        public IParametric2D transform2D(Matrix4d xform)
        {
            return new Spline2D.Quadratic(xform2d(xform, getP1()), xform2d(xform, getC1()),
                    xform2d(xform, getP2()));
        }

        @Override
        public IParametric3D reverse()
        {
            return new Quadratic(getP2(), getC1(), getP1());
        }
    }
}
