package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.util.FilteredCollection;

public class ShapeUtil
{
    public ShapeUtil(){}
    /*############################################
               MATRIX4D UTIL
            ############################################*/
    /**
     * gets the bounds of a shape using the specified transform.
     * returns an AABox instead of a Rectangle2D
     */
    public static AABox getBounds(
        Shape s, Matrix4d lwXform)
    {
        // Only the four corners of the 2D bounds are transformed. Under rotation the result
        // encloses the transformed bounds, not the exact shape.
        Rectangle2D bounds = s.getBounds2D();
        AABox box = new AABox();
        box.add(
            xform(lwXform, bounds.getMinX(), bounds.getMinY()),
            xform(lwXform, bounds.getMinX(), bounds.getMaxY()),
            xform(lwXform, bounds.getMaxX(), bounds.getMinY()),
            xform(lwXform, bounds.getMaxX(), bounds.getMaxY()));
        return box;
    }
    /**
     * returns true if the specified xform has a z-axis of (0,0,1), meaning that
     * the z-values of points transformed by the specified xform will not change.
     */
    public static boolean isZAligned(Matrix4d xform)
    {
        // Checks only the z row. The comparisons are exact, so a z row that is off by rounding
        // error counts as not aligned.
        return xform.m20 == 0 && xform.m21 == 0 && xform.m22 == 1; 
    }
    /**
     * gets the location z value of the specified xform.  This is only valid
     * for isZAligned(xform)
     */
    public static double getZLoc(Matrix4d xform)
    {
        // The assert runs only when assertions are enabled; otherwise m23 is returned for any
        // matrix.
        assert (isZAligned(xform));
        return xform.m23;
    }
    /**
     * sets the z-location of the transform to the specified z value
     */
    public static void setZLoc(Matrix4d xform, double z)
    {
        // Overwrites the whole third row, which also forces the matrix to be z-aligned, not just
        // moved to the new z.
        xform.setRow(2, 0, 0, 1, z);
    }
    /*############################################
               XFORM
            ############################################*/
    /**
     * transforms the point x,y by the specified xform (treating z as 0), returning a new 3d point 
     */
    public static Point3d xform(Matrix4d localToWorldXform, double x, double y)
    {
        Point3d p = new Point3d(x, y, 0);
        localToWorldXform.transform(p);
        return p;
    }
    /**
     * transforms a 2D point p (x,y,0) by the specified xform, returning a new 3D point 
     */
    public static Point3d xform(Matrix4d localToWorldXform, Point2d p)
    {
        Point3d p3d = new Point3d(p.x, p.y, 0);
        localToWorldXform.transform(p3d);
        return p3d;
    }
    /**
     * transforms a 2D vector v (x,y,0) by the specified xform, returning a new 3D vector 
     */
    public static Vector3d xform(Matrix4d localToWorldXform, Vector2d v)
    {
        Vector3d v3d = new Vector3d(v.x, v.y, 0);
        localToWorldXform.transform(v3d);
        return v3d;
    }
    /**
     * explicit way to do an inverse transform of a vector using a matrix4d.  
     */
    public static Vector3d invXform(Matrix4d worldToLocalXform, Vector3d v) 
    {
        // The input is copied so the caller's vector is left unchanged. As a Vector3d it is
        // transformed without the translation part.
        Vector3d v2 = new Vector3d(v);
        worldToLocalXform.transform(v2);
        return v2;
    }
    /**
     * explicit way to do an inverse transform on a point using a matrix4d
     */
    public static Point3d invXform(
        Matrix4d worldToLocalXform, Point3d p)
    {
        Point3d p2 = new Point3d(p);
        worldToLocalXform.transform(p2);
        return p2;
    }
    /**
     * explicit way to do a 3d-to-2d conversion on a point using a matrix4d
     */
    public static Point2d invXform2d(
        Matrix4d worldToLocalXform, Point3d p)
    {
        Point3d p2 = new Point3d(p);
        worldToLocalXform.transform(p2);
        // Drops z after the transform, so the result is only meaningful for points lying in the
        // local x-y plane.
        return new Point2d(p2.x, p2.y);
    }
    /*############################################
               EXTRACT
            ############################################*/
    /**
     * returns a new point3d that represents the point at the specified offset,offset+1 in the
     * coords array, transformed into world space by the specified xform.
     */
    public static Point3d extract3d(
        Matrix4d localToWorldXform, double[] coords, int offset)
    {
        return ShapeUtil.xform(
            localToWorldXform, coords[offset], coords[offset+1]);
    }
    /**
     * returns a new point2d that represents the point at the specified offset,offset+1
     * in the coords array, in local coordinates (z is ignored).
     */
    public static Point2d extract2d(
        double[] coords, int offset)
    {
        return new Point2d(coords[offset], coords[offset+1]);
    }
    /*############################################
               SUBCURVE
            ############################################*/
    /**
     * returns the section of src from t1 to t2 as a new CubicCurve2D.
     * valid t-range is from 0 to 1, inclusive
     */
    public static CubicCurve2D subcurve(CubicCurve2D src, double t1, double t2)
    {
        // The range is clamped before the end tests, so the exact comparisons with 0 and 1 below
        // see clamped values.
        double[] t = Util.clampTRange(t1, t2);
        t1 = t[0];
        t2 = t[1];
        if (t1 == 0 && t2 == 1) 
            return (CubicCurve2D) src.clone();
        else if (t1 == 0)
        {
            CubicCurve2D left = new CubicCurve2D.Double();
            ShapeUtil.split(src, left, null, t2);
            return left;
        }
        else if (t2 == 1)
        {
            CubicCurve2D right = new CubicCurve2D.Double();
            ShapeUtil.split(src, null, right, t1);
            return right;
        }
        else
        {
            //right side of left side
            CubicCurve2D left = new CubicCurve2D.Double();
            ShapeUtil.split(src, left, null, t2);
            CubicCurve2D middle = new CubicCurve2D.Double();
            // After cutting at t2, the left piece covers [0,t2] and is reparameterized to [0,1],
            // so t1 maps to t1/t2. Example: [0.2,0.6] cuts the left piece at 0.2/0.6 = 1/3. t2 is
            // not 0 here, because t1==0 was handled above.
            ShapeUtil.split(left, null, middle, t1/t2);
            return middle;
        }
    }
    /**
     * splits the src curve into the left curve and right curve.  the split is done at the specified
     * t value (valid t-range is from 0 to 1, inclusive).
     * left and/or right can be null if only one of the curves is wanted
     */
    public static void split(
        CubicCurve2D src, CubicCurve2D left, CubicCurve2D right, double t)
    {
        // t at or outside an end gives a degenerate single-point curve on one side and the whole
        // curve on the other, rather than extrapolating.
        if (t <= 0)
        {
            if (left != null)
            {
                Point2D p = src.getP1();
                left.setCurve(p, p, p, p);
            }
            if (right != null)
            {
                right.setCurve(src);
            }
        }
        else if (t >= 1)
        {
            // For t >= 1 the right piece collapses to P2 and the left piece is the whole curve.
            Point2D p = src.getP2();
            if (left != null)
            {
                left.setCurve(src);
            }
            if (right != null)
            {
                right.setCurve(p, p, p, p);
            }
        }
        else
        {
            double x1 = src.getX1();
            double y1 = src.getY1();
            double ctrlx1 = src.getCtrlX1();
            double ctrly1 = src.getCtrlY1();
            double ctrlx2 = src.getCtrlX2();
            double ctrly2 = src.getCtrlY2();
            double x2 = src.getX2();
            double y2 = src.getY2();

            // De Casteljau subdivision: interpolate each control polygon edge at t, then
            // interpolate the results again, until one point remains that lies on the curve at t.
            double centerx = ctrlx1 + (ctrlx2-ctrlx1)*t;
            double centery = ctrly1 + (ctrly2-ctrly1)*t;
            ctrlx1 = x1 + (ctrlx1-x1)*t;
            ctrly1 = y1 + (ctrly1-y1)*t;
            ctrlx2 = ctrlx2 + (x2-ctrlx2)*t;
            ctrly2 = ctrly2 + (y2-ctrly2)*t;

            double ctrlx12 = ctrlx1 + (centerx-ctrlx1)*t;
            double ctrly12 = ctrly1 + (centery-ctrly1)*t;
            double ctrlx21 = centerx + (ctrlx2-centerx)*t;
            double ctrly21 = centery + (ctrly2-centery)*t;

            // The final point is on the curve; it ends the left piece and starts the right piece.
            centerx = ctrlx12 + (ctrlx21-ctrlx12)*t;
            centery = ctrly12 + (ctrly21-ctrly12)*t;
            if (left != null)
            {
                left.setCurve(x1, y1, ctrlx1, ctrly1, ctrlx12, ctrly12, centerx, centery);
            }
            if (right != null)
            {
                right.setCurve(centerx, centery, ctrlx21, ctrly21, ctrlx2, ctrly2, x2, y2);                    
            }
        }
    }
    /**
     * returns the section of src from t1 to t2 as a new QuadCurve2D.
     * valid t-range is from 0 to 1, inclusive
     */
    public static QuadCurve2D subcurve(QuadCurve2D src, double t1, double t2)
    {
        double[] t = Util.clampTRange(t1, t2);
        t1 = t[0];
        t2 = t[1];
        if (t1 == 0 && t2 == 1) 
            return (QuadCurve2D) src.clone();
        else if (t1 == 0)
        {
            QuadCurve2D left = new QuadCurve2D.Double();
            ShapeUtil.split(src, left, null, t2);
            return left;
        }
        else if (t2 == 1)
        {
            QuadCurve2D right = new QuadCurve2D.Double();
            ShapeUtil.split(src, null, right, t1);
            return right;
        }
        else
        {
            //right side of left side
            QuadCurve2D left = new QuadCurve2D.Double();
            ShapeUtil.split(src, left, null, t2);
            QuadCurve2D middle = new QuadCurve2D.Double();
            // Same rescaling as the cubic case: t1 inside [0,t2] becomes t1/t2 on the left piece.
            ShapeUtil.split(left, null, middle, t1/t2);
            return middle;
        }
    }
    /**
     * splits the src curve into the left curve and right curve.  the split is done at the specified
     * t value (valid t-range is from 0 to 1, inclusive).
     * left and/or right can be null if only one of the curves is wanted
     */
    public static void split(
        QuadCurve2D src, QuadCurve2D left, QuadCurve2D right, double t)
    {
        if (t <= 0)
        {
            if (left != null)
            {
                Point2D p = src.getP1();
                left.setCurve(p, p, p);
            }
            if (right != null)
            {
                right.setCurve(src);
            }
        }
        else if (t >= 1)
        {
            Point2D p = src.getP2();
            if (left != null)
            {
                left.setCurve(src);
            }
            if (right != null)
            {
                right.setCurve(p, p, p);
            }
        }
        else
        {
            double x1 = src.getX1();
            double y1 = src.getY1();
            double ctrlx = src.getCtrlX();
            double ctrly = src.getCtrlY();
            double x2 = src.getX2();
            double y2 = src.getY2();

            // Quadratic De Casteljau step: the new controls lie on the two control-polygon edges,
            // and their interpolation lies on the curve at t.
            double ctrlx1 = x1 + (ctrlx-x1)*t;
            double ctrly1 = y1 + (ctrly-y1)*t;
            double ctrlx2 = ctrlx + (x2-ctrlx)*t;
            double ctrly2 = ctrly + (y2-ctrly)*t;

            ctrlx = ctrlx1 + (ctrlx2-ctrlx1)*t;
            ctrly = ctrly1 + (ctrly2-ctrly1)*t;

            if (left != null)
            {
                left.setCurve(x1, y1, ctrlx1, ctrly1, ctrlx, ctrly);
            }
            if (right != null)
            {
                right.setCurve(ctrlx, ctrly, ctrlx2, ctrly2, x2, y2);
            }
        }
    }
    /*############################################
               PATH ITERATOR
            ############################################*/
    /**
     * gets a flatness value proportional to the smaller dimension of the
     * shape's bounding box, scaled by the specified error. 
     */
    public static double getFlatness(Shape s, double error)
    {
        return getFlatness(s.getBounds2D(), error);
    }
    /**
     * gets a flatness value proportional to the smaller dimension of the
     * specified bounding box, scaled by the specified error. 
     */
    public static double getFlatness(
        Rectangle2D bounds, double error)
    {
        // Using the smaller side means a thin shape gets a fine tolerance. Example: a 10x2 box
        // with error 0.01 gives flatness 0.02. A zero-width bounding box gives 0.
        double minDim = Math.min(bounds.getWidth(), bounds.getHeight());
        return minDim*error;
    }
    /**
     * gets the path iterator for the specified shape.  if the curveError is positive, the
     * it is used to determine how flat the curve should be.  If it is 0 or negative, then the
     * curve will be kept as high order as possible.  See getFlatness description.  Keeping a high order
     * usually means that the path iterator will have smooth curves when translated to screen coords.
     */
    public static PathIterator getPathIterator(
        Shape s, AffineTransform xform, double curveError)
    {
        // With curveError <= 0 the iterator keeps QUADTO and CUBICTO segments. With a positive
        // value it flattens them to lines, using a tolerance that scales with the shape size.
        if (curveError > 0)
        {
            double flatness = ShapeUtil.getFlatness(s, curveError);
            return s.getPathIterator(xform, flatness);
        }
        else
        {
            return s.getPathIterator(xform);
        }
    }
    /**
     * returns the specified shape as a list of 2D parametrics (line segs, splines).  Only those 
     * parametrics of the specified type are returned in the collection.  If the curveError is positive,
     * it is used to determine how flat the curve should be.  If it is 0 or negative, then the
     * curve will be kept as high order as possible.  See getFlatness description.
     */
    public static <T extends IParametric2D> Collection<T> getBoundary2D(
        Shape s, AffineTransform xform, double curveError, final Class<T> type)
    {
        return new FilteredCollection<T>(
            ShapeUtil.getBoundary2D(s, xform, curveError), type);
    }
    /**
     * returns the specified shape as a list of 2D parametrics (line segs, splines).  If the curveError 
     * is positive, it is used to determine how flat the curve should be.  If it is 0 or negative, then the
     * curve will be kept as high order as possible.  See getFlatness description.
     * Segments of an Area are reversed.
     */
    public static List<IParametric2D> getBoundary2D(
        Shape s, AffineTransform xform, double curveError)
    {
        List<IParametric2D> parms = new ArrayList<IParametric2D>();
        
        double[] coords = new double[6];
        Point2d firstPoint = null;
        Point2d lastPoint = null;
        // Segments of an Area are reversed; presumably this is because Area paths wind the
        // opposite way from what callers expect. The same rule is used in getBoundary3D and
        // getBoundaryVerts.
        boolean reverse = (s instanceof Area);
        
        PathIterator path = getPathIterator(s, xform, curveError);
        // Each drawing segment starts at lastPoint, so a path must begin with MOVETO; a leading
        // segment of any other kind would get a null start point.
        while (!path.isDone())
        {
            int type = path.currentSegment(coords);
            IParametric2D parm = null;
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                {
                    firstPoint = ShapeUtil.extract2d(coords, 0);
                    lastPoint = firstPoint;
                }
                break;
                case PathIterator.SEG_LINETO:
                {
                    Point2d currPoint = ShapeUtil.extract2d(coords, 0);
                    parm = new LineSeg2D(lastPoint, currPoint);
                    lastPoint = currPoint;
                }
                break;
                case PathIterator.SEG_QUADTO:
                {
                    Point2d c = ShapeUtil.extract2d(coords, 0);
                    Point2d p2 = ShapeUtil.extract2d(coords, 2);
                    parm = new Spline2D.Quadratic(lastPoint, c, p2);
                    lastPoint = p2;
                }
                break;
                case PathIterator.SEG_CUBICTO:
                {
                    Point2d c1 = extract2d(coords, 0);
                    Point2d c2 = extract2d(coords, 2);
                    Point2d p2 = extract2d(coords, 4);
                    parm = new Spline2D.Cubic(lastPoint, c1, c2, p2);
                    lastPoint = p2;
                }
                break;
                // A CLOSE segment adds a closing line only when the subpath does not already end
                // at its start, so no zero-length segment is produced.
                case PathIterator.SEG_CLOSE:
                {
                    //make sure last is equal to first
                    if (!lastPoint.equals(firstPoint))
                    {
                        parm = new LineSeg2D(lastPoint, firstPoint);
                    }
                }
                break;
                default:
            }
            
            if (parm != null)
            {
                // Each segment is reversed on its own and the list order is kept, so the list for
                // an Area runs in forward order with reversed segments.
                if (reverse)
                {
                    parm = parm.reverse();
                }
                parms.add(parm);
            }
            
            path.next();
        }
        
        return parms;
    }
    /**
     * returns the specified shape as a list of 3D parametrics (line segs, splines).  Only those 
     * parametrics of type T are returned in the collection.  If the curveError is positive,
     * it is used to determine how flat the curve should be.  If it is 0 or negative, then the
     * curve will be kept as high order as possible.  See getFlatness description.
     *
     */
    public static <T extends IParametric3D> Collection<T> getBoundary3D(
        Shape s, Matrix4d lwXform, double curveError, final Class<T> type)
    {
        return new FilteredCollection<T>(
            ShapeUtil.getBoundary3D(s, lwXform, curveError), type);
    }
    /**
     * returns the specified shape as a list of 3D parametrics (line segs, splines).  If the curveError 
     * is positive, it is used to determine how flat the curve should be.  If it is 0 or negative, then the
     * curve will be kept as high order as possible.  See getFlatness description.
     * 
     */
    public static List<IParametric3D> getBoundary3D(
        Shape s, Matrix4d lwXform, double curveError)
    {
        List<IParametric3D> parms = new ArrayList<IParametric3D>();
        
        double[] coords = new double[6];
        Point3d firstPoint = null;
        Point3d lastPoint = null;
        boolean reverse = (s instanceof Area);
        
        // The path stays in local 2D coordinates; each point is transformed into 3D by lwXform as
        // it is extracted.
        PathIterator path = getPathIterator(s, null, curveError);
        while(!path.isDone())
        {
            IParametric3D parm = null;

            int type = path.currentSegment(coords);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                {
                    firstPoint = ShapeUtil.extract3d(lwXform, coords, 0);
                    lastPoint = firstPoint;
                }
                break;
                case PathIterator.SEG_LINETO:
                {
                    Point3d currPoint = ShapeUtil.extract3d(lwXform, coords, 0);
                    parm = new LineSeg3D(lastPoint, currPoint);
                    lastPoint = currPoint;
                }
                break;
                case PathIterator.SEG_QUADTO:
                {
                    Point3d c = ShapeUtil.extract3d(lwXform, coords, 0);
                    Point3d p2 = ShapeUtil.extract3d(lwXform, coords, 2);
                    parm = new Spline3D.Quadratic(lastPoint, c, p2);
                    lastPoint = p2;
                }
                break;
                case PathIterator.SEG_CUBICTO:
                {
                    Point3d c1 = extract3d(lwXform, coords, 0);
                    Point3d c2 = extract3d(lwXform, coords, 2);
                    Point3d p2 = extract3d(lwXform, coords, 4);
                    parm = new Spline3D.Cubic(lastPoint, c1, c2, p2);
                    lastPoint = p2;
                }
                break;
                case PathIterator.SEG_CLOSE:
                {
                    //make sure last is equal to first
                    if (!lastPoint.equals(firstPoint))
                    {
                        parm = new LineSeg3D(lastPoint, firstPoint);
                    }
                }
                break;
                default:
            }

            if (parm != null)
            {
                if (reverse)
                {
                    parm = parm.reverse();
                }
                parms.add(parm);
            }
            
            path.next();
        }
        
        return parms;
    }
    /**
     * returns the end points of each segment of the shape in world space.
     * The order is reversed for an Area.
     */
    public static Point3d[] getBoundaryVerts(
        Shape s, Matrix4d lwXform, double error)
    {
        List<Point3d> verts = new ArrayList<Point3d>();
        double[] coords = new double[6];
        Point3d firstPoint = null;
        boolean reverse = (s instanceof Area);

        // Only end points are collected. Control points are skipped, so curves are represented
        // only by their endpoints unless error > 0 flattens them.
        PathIterator path = getPathIterator(s, null, error);
        while(!path.isDone())
        {
            int type = path.currentSegment(coords);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                {
                    firstPoint = ShapeUtil.extract3d(lwXform, coords, 0);
                    verts.add(firstPoint);
                }
                break;
                case PathIterator.SEG_LINETO:
                {
                    Point3d currPoint = ShapeUtil.extract3d(lwXform, coords, 0);
                    verts.add(currPoint);
                }
                break;
                case PathIterator.SEG_QUADTO:
                {
                    Point3d p2 = ShapeUtil.extract3d(lwXform, coords, 2);
                    verts.add(p2);
                }
                break;
                case PathIterator.SEG_CUBICTO:
                {
                    Point3d p2 = ShapeUtil.extract3d(lwXform, coords, 4);
                    verts.add(p2);
                }
                break;
                // CLOSE adds no vertex; the first point is not repeated at the end.
                case PathIterator.SEG_CLOSE:
                break;
                default:
            }
            
            path.next();
        }
        
        Point3d[] varr = new Point3d[verts.size()];
        if (reverse)
        {
            // Copies the list back to front, so varr[0] is the last vertex collected.
            for (int m=verts.size()-1; m >= 0; m--)
            {
                varr[verts.size()-1-m] = verts.get(m);
            }
        }
        else
        {
            verts.toArray(varr);
        }
        
        return varr;
    }
    /*############################################
               POLYGONS
            ############################################*/
    /**
     * converts the specified 3d points into a Path2D.  The 2D path is in the plane defined by the
     * points.  all the points are required to be co-planar.
     */
    public static Path2D.Double toPolygon(Point3d... points)
    {
        // The first points define the plane, so they must not be collinear.
        assert (points.length >= 3);
        Plane3d plane = new Plane3d(points);
        Matrix4d wlXform = Util.getWorldToLocalXform(plane);
        return toPolygon(wlXform, points);
    }
    /**
     * converts the specified 3d points into a Path2D.  The 2D path is in the x-y plane. 
     */
    public static Path2D.Double toPolygon(Matrix4d wlXform, Point3d... points)
    {
        assert (points.length >= 3);
        Path2D.Double path = toPath(wlXform, points);
        // closePath adds the edge from the last point back to the first; the points should not
        // repeat the first point.
        path.closePath();
        return path;
    }
    /**
     * converts a set of points into a closed polygon
     */
    public static Path2D.Double toPolygon(Point2d... points)
    {
        assert (points.length >= 3);
        Path2D.Double path = toPath(points);
        path.closePath();
        return path;
    }
    /*############################################
               PATH
            ############################################*/
    /**
     * appends the parametrics as a sub-path to the existing path.  Notice that moveTo()
     * is called, which means a new sub-path is started
     */
    public static void appendAsSubPath(
        Path2D.Double path, List<? extends IParametric2D> segments)
    {
        if (!segments.isEmpty())
        {
            // The subpath starts at the first segment's start point; each segment then appends
            // from the current point, so the segments must be contiguous.
            Point2d p1 = segments.get(0).get(0.0);
            path.moveTo(p1.x, p1.y);
            for (IParametric2D segment : segments)
            {
                segment.append(path);
            }
        }
    }
    /**
     * converts a sequence of segments to a path
     */
    public static Path2D.Double toPath(
        List<? extends IParametric2D> segments)
    {
        Path2D.Double path = new Path2D.Double();
        appendAsSubPath(path, segments);
        return path;
    }
    /**
     * transforms the points into 2D and converts them to a path
     */
    public static Path2D.Double toPath(
        Matrix4d wlXform, Point3d... points)
    {
        Point2d[] points2d = new Point2d[points.length];
        for (int m=0; m < points.length; m++)
        {
            points2d[m] = ShapeUtil.invXform2d(wlXform, points[m]);
        }
        return toPath(points2d);
    }
    /**
     * converts a set of points to an open path. It is assumed that moveTo can be called with the
     * first point.
     */
    public static Path2D.Double toPath(Point2d... points)
    {
        Path2D.Double path = new Path2D.Double();
        // Throws when points is empty, since points[0] is required.
        path.moveTo(points[0].x, points[0].y);
        for (int m=1; m < points.length; m++)
        {
            Point2d p = points[m];
            path.lineTo(p.x, p.y);
        }
        return path;
    }
    /*############################################
               SERIALIZATION
            ############################################*/
    /**
     * writes the shape to the ostream
     */
    public static void writeShape(
        ObjectOutputStream oos, Shape shape) throws IOException
    {
        SerShape serShape = new SerShape(shape);
        oos.writeObject(serShape);
    }
    /**
     * reads a shape written by writeShape from the stream
     */
    public static Shape readShape(
        ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Reads only what writeShape wrote: the next object in the stream must be a SerShape.
        SerShape serShape = (SerShape) ois.readObject();
        return serShape.getShape();
    }
    /*############################################
               NESTED: POLY-LINE BUILDER
            ############################################*/ 
    public static class PolyLineBuilder
    {
        private final Path2D.Double d_path;
        public PolyLineBuilder()
        {
            d_path = new Path2D.Double();
        }
        public Path2D.Double getPath(){return d_path;}
        public void moveTo(Point2d p)
        {
            getPath().moveTo(p.x, p.y);
        }
        public void lineTo(Point2d p)
        {
            getPath().lineTo(p.x, p.y);
        }
        public void bulgeTo(Point2d p, double bulge)
        {
            Path2D.Double path = getPath();
            // getCurrentPoint is null before the first moveTo, so bulgeTo must follow moveTo or
            // lineTo.
            Point2D currPoint = path.getCurrentPoint();
            Arc2D.Double arc = ShapeUtil.newCircularArc(
                new Point2d(currPoint.getX(), currPoint.getY()), p, bulge);
            // connect=true joins the arc to the current point instead of starting a new subpath.
            path.append(arc, true);
        }
        public void close()
        {
            getPath().closePath();
        }
        public void clear()
        {
            getPath().reset();
        }
    }
    /*############################################
               ARC
            ############################################*/
    /**
     * returns a new arc that spans from p1 to p2, bulging by the specified bulge value.
     * 
     * The magnitude of a bulge value is the ratio of the sagitta (the height of the
     * circular segment) to half of the chord (the distance between p1 and p2).  A bulge
     * of +1 or -1 means that the sagitta is equal to half of the chord, therefore the arc
     * will form a semicircle.
     * 
     */
    public static Arc2D.Double newCircularArc(
        Point2d p1, Point2d p2, double bulge)
    {
        double bulgeMag = Math.abs(bulge);

        //bulge >= 0 translates to ccw
        //the distance from point1 to the bisection point
        double distTobx = (p2.x-p1.x)*0.5;
        double distToby = (p2.y-p1.y)*0.5;
        //direction to center
        //note that (x,y) is a quarter turn from (-y,x) and (y,-x)
        double dirbx, dirby;
        // The direction vector is the half-chord turned a quarter turn; its sign picks which side
        // of the chord the center lies on, and with it the bulge side.
        if (bulge > 0) //ccw
        {
            dirbx = distToby;
            dirby = -distTobx;
        }
        else //cw
        {
            dirbx = -distToby;
            dirby = distTobx;
        }
        //b=bisection point
        //notice that b's position doesn't require any
        //knowledge of cw or ccw
        double bx = p1.x+distTobx;
        double by = p1.y+distToby;
        //db is the side of right triangle that is between p1 and b
        double db = Math.sqrt(distTobx*distTobx+distToby*distToby); 
        double h = db*bulgeMag;
        //r^2 = (h-r)^2 + db^2    ->   r = (1/2)*(h + (db/bulgeMag))
        double radius = Math.abs(0.5*(h + (db/bulgeMag)));
        //(dist from bisect point to center) = h-radius
        double bisectCenterDist = h-radius;
        Vector2d centerVec = new Vector2d(dirbx, dirby);
        // Normalizing fails to give a direction when p1 equals p2, because the half-chord is zero
        // length.
        centerVec.normalize();
        centerVec.scale(bisectCenterDist);
        //cx,cy is the center of the circle
        double cx = bx + centerVec.x;
        double cy = by + centerVec.y;
        //angles relative to cx,cy
        double angle1 = Util2D.sAngle(
            1,0, p1.x-cx, p1.y-cy);
        double angle2 = Util2D.sAngle(
            1,0, p2.x-cx, p2.y-cy);
        // bulge == 0 is passed as ccw even though the center direction above was taken from the cw
        // branch.
        return newCircularArc(
            cx, cy, radius, angle1, angle2, (bulge >= 0));
    }
    /**
     * calls ShapeUtil.newArc() with a width and height of twice the radius
     */
    public static Arc2D.Double newCircularArc(
        double cx, double cy, double radius, double startAngle, double endAngle, boolean ccw)
    {
        double size = radius+radius;
        return newArc(cx, cy, size, size, startAngle, endAngle, ccw);
    }
    /**
     * the Arc2D class is tricky to use.  This method is an easier way of
     * constructing an arc.  the startAngle, endAngle is computed ccw starting from the
     * x-axis.  A ccw arc will have some positive angle.
     * this method essentially defines the normal x-y angle orientation where a point at the right
     * angle (ie 45 deg) will be up and to the right, and a ccw arc from 0 to 90 will be a sector
     * of the ellipse up and to the right of the center
     */
    public static Arc2D.Double newArc(
        double cx, double cy, double width, double height, double startAngle, double endAngle, boolean ccw)
    {
        //adjust endAngle so that ccw property can be converted to extent (negative for cw, positive for ccw)
        endAngle = adjustAngle2(startAngle, endAngle, ccw);
        //calculation is done on the opposite orientation where angles are measured cw from the x-axis
        startAngle = -Math.toDegrees(startAngle);
        endAngle = -Math.toDegrees(endAngle);
        // Arc2D wants the bounding-box corner rather than the center, and an extent rather than an
        // end angle; a negative extent draws clockwise.
        return new Arc2D.Double(
            cx-0.5*width, cy-0.5*height, width, height,
            startAngle, (endAngle-startAngle), Arc2D.OPEN);
    }
    /**
     * Returns angle2 shifted by one full turn where needed so that (result - angle1) is positive
     * for ccw and negative for cw. Example: angle1=0, angle2=pi/2, cw gives -3pi/2. Equal angles
     * give a zero extent in either direction.
     */
    private static double adjustAngle2(double angle1, double angle2, boolean ccw)
    {
        //adjust angle2 so that it is consistent with ccw
        double extent = angle2-angle1;
        if (angle1 < angle2 && !ccw)
        {
            extent = extent - (Math.PI*2);
        }
        else if (angle1 > angle2 && ccw)
        {
            extent = extent + (Math.PI*2);
        }
        return angle1+extent;
    }
    /*############################################
         ELLIPSE
        ############################################*/
    /**
     * convenience method that makes a circle of the specified radius centered at 0,0.
     * 
     * this is the same as newEllipse(radius*2, radius*2)
     */
    public static Ellipse2D.Double newCircle(double radius)
    {
        double diam = radius+radius;
        return newEllipse(diam, diam);
    }
    /**
     * creates an ellipse centered at 0,0 given the specified diameters
     */
    public static Ellipse2D.Double newEllipse(double width, double height)
    {
        // Shifting the corner by half the size centers the ellipse on the origin.
        return new Ellipse2D.Double(-width*0.5, -height*0.5, width, height);
    }
}
