package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;

import eltabex.legacy_2012_1.thunderheadeng.util.theMath;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Static 2D geometry helpers on javax.vecmath types; every method returns a new object except
 * rectify, which swaps coordinates in place.
 */
public class Util2D
{
	// t == 1 returns an exact copy of p2
    public static Point2d linePoint(final Point2d p1, final Point2d p2, final double t) {
        // The exact-equality shortcut avoids rounding drift, so the end point matches p2 bit for
        // bit and later equals() checks against p2 still hold.
        if (t == 1d) {
            return new Point2d(p2);
        }
        return new Point2d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t);
    }
    
    /**
     * vec is not normalized here, so t is measured in multiples of vec's length, not in distance
     * units.
     */
    public static Point2d linePoint(final Point2d p1, final Vector2d vec, final double t) {
        return new Point2d(p1.x + vec.x * t, p1.y + vec.y * t);
    }
    
	/**
     * Test to see if two directions are the same.
     * @param vec1 A vector
     * @param vec2 A vector
     * @param tol Length tolerance to determine if either of vectors are zero vectors
     * @return dot product of normalized vec1 with normalized vec2 if neither vector is zero
     * Otherwise Double.NaN
     */
    private static double dirDotTest(final Vector2d vec1, final Vector2d vec2, final double tol)
    {
        double v1lenSq = vec1.lengthSquared();
        // tol is compared against the squared length, so a tol of 1e-6 rejects vectors shorter
        // than 1e-3.
        if (v1lenSq <= tol)
        {
            return Double.NaN;
        }

        double v2lenSq = vec2.lengthSquared();

        if (v2lenSq <= tol)
        {
            return Double.NaN;
        }
        // Both vectors are unit length after this, so the dot product is the cosine of the angle
        // between them, in [-1, 1] up to rounding.
        Vector2d vec1n = scale(vec1, 1d / Math.sqrt(v1lenSq));
        Vector2d vec2n = scale(vec2, 1d / Math.sqrt(v2lenSq));

        return vec1n.dot(vec2n);
    }
    
    private static double randomVecComp(final Random rand) {
        // Maps [0, 1) onto [-1, 1); the pair is drawn in a square, so the normalized directions
        // are not uniform in angle.
        return rand.nextDouble() * 2 - 1;
    }
    
    public static Vector2d newRandomVec2D(final Random rand) {
        final Vector2d v = new Vector2d(randomVecComp(rand), randomVecComp(rand));
        // Normalizing a zero vector gives NaN components; this happens only if both draws are
        // exactly zero.
        v.normalize();
        return v;
    }
    
    /**
     * Test to see if two direction vectors are parallel.<br/>
     * This function tests with the <b>angular distance</b> metric, NOT with the <b>perpendicular distance</b> metric.
     * For other intersection tests see the {@link Inter2D} class.
     * @param vec1 A vector that represents euclidian direction.
     * @param vec2 A vector that represents euclidian direction.
     * @param tol Length tolerance to determine if either of vectors are zero vectors
     * @return true if either vector is a zero vector, otherwise whether |dot(unit(vec1), unit(vec2))| is within tol of 1
     */
    public static boolean areLinesParallel(final Vector2d vec1, final Vector2d vec2, final double tol) {
    	final double dotTest = dirDotTest(vec1, vec2, tol);
    	if (Double.isNaN(dotTest))
    	{
    		// A zero vector has no direction, so it counts as parallel to everything.
    		return true;
    	}
        // Opposite directions count as parallel. For example, dot = -0.9999 gives |0.9999 - 1| =
        // 1e-4, which passes for tol >= 1e-4.
        return Math.abs(Math.abs(dotTest) - 1) <= tol;    	        
    }
    
    public static boolean areLinesAligned(
    	final Point2d p1, 
    	final Vector2d v1, 
    	final Point2d p2, 
    	final Vector2d v2, 
    	final double tol)
    {
    	// The lines are collinear only if both directions are parallel and the offset from p1 to
    	// p2 also runs along v1. If p1 == p2, the second test sees a zero vector and passes.
    	return areLinesParallel(v1, v2, tol) && areLinesParallel(v1, vector(p1, p2), tol);
    }
    
    /**
     * This function tests just for segments (not lines) whether one segment is contained in/exactly coincident with the other
     * @param p1a star point of line a
     * @param p2a end point of line a
     * @param p1b start point of line b
     * @param p2b end point of line b
     * @return true if <pre>max(DistLine(p1a, p2a, p1b), DistLine(p1a, p2a, p2b), DistLine(p1b, p2b, p1a), DistLine(p1b, p2b, p2a)) <= distTol</pre>
     */
    public static boolean areLineSegsAligned(
    	final Point2d p1a, 
    	final Point2d p2a, 
    	final Point2d p1b, 
    	final Point2d p2b,
    	final double distTol)
    {
    	final Vector2d dira = vector(p1a, p2a);
    	final Vector2d dirb = vector(p1b, p2b);
    	
    	// The distances use the L-infinity norm (the largest axis difference), not Euclidean
    	// distance, so distTol is a per-axis bound.
    	final double d1 = Inter2D.nearestPtOnLine(p1a, dira, p1b).distanceLinf(p1b);
    	final double d2 = Inter2D.nearestPtOnLine(p1a, dira, p2b).distanceLinf(p2b);
    	final double d3 = Inter2D.nearestPtOnLine(p1b, dirb, p1a).distanceLinf(p1a);
    	final double d4 = Inter2D.nearestPtOnLine(p1b, dirb, p2a).distanceLinf(p2a);
    	
    	double maxd = Math.max(d1,d2);
    	
    	if (d3 > maxd)
    	{
    		maxd = d3;
    	}
    	if (d4 > maxd)
    	{
    		maxd = d4;
    	}
    	
    	return maxd <= distTol;
    }
    
    public static Point2d add(final Point2d p1, final Tuple2d p2) {
        return new Point2d(p1.x + p2.x, p1.y + p2.y);
    }

    /**
    * The vector from p1 to p2.
    * @param p1 the beginning point
    * @param p2 the ending point
    * @return the vector
    */
    public static Vector2d vector( final Point2d p1, final Point2d p2 ) {
        Vector2d vec = new Vector2d();
        vec.sub( p2, p1 );
        return vec;
    }

    
    /**
    * The vector from p1 to p2 (normalized).
    * @param p1 the beginning point
    * @param p2 the ending point
    * @return the vector
    */
    public static Vector2d vectorN( final Point2d p1, final Point2d p2 ) {
        Vector2d vec = new Vector2d();
        vec.sub( p2, p1 );
        vec.normalize();
        return vec;
    }

    /**
    * Normalizes the vector.
    * @param vec
    * @return A new normalized vector2d.
    */
    public static Vector2d normalize(final Vector2d vec) {
    	final Vector2d vec1 = new Vector2d();
        vec1.normalize(vec);
        return vec1;
    }
    
    public static Vector2d scale(final Vector2d vec, final double scale) {
    	return new Vector2d(vec.x * scale, vec.y * scale);
    }
    
    public static double cross(final Vector2d v1, final Vector2d v2)
    {
    	return (v1.x * v2.y) - (v1.y * v2.x);
    }
    
    public static double cross(final double v1x, final double v1y, final double v2x, final double v2y) {
    	return (v1x * v2y) - (v1y * v2x);
    }

    
    /**
     * For line L(t) = lp + tldir, find the parameter t such that L(t) is the orthogonal projection of point p onto the line
     * @param lp
     * @param ldir
     * @param p
     * @return parameter t such that L(t) = lp + tldir is the orthogonal projection of point p onto the line
     */
    public static double tOnLine(final Point2d lp, final Vector2d ldir, final Point2d p)
    {
        final Vector2d lpp = vector(lp, p);
        final double dot = ldir.dot(lpp);
        // ldir need not be unit length. For example, ldir = (2,0), lp = origin, p = (3,5) gives t
        // = 6/4 = 1.5. A zero ldir divides by zero and gives NaN or infinity.
        return dot / ldir.lengthSquared();
    }
    
    public static Vector2d negate(final Vector2d vec)
    {
        return new Vector2d(-vec.x, -vec.y);
    }
    
    // Signed angle from v1 to v2, positive when counter-clockwise
    public static double angle(final Vector2d v1, final Vector2d v2)
    {
    	final double absAngle = v1.angle(v2);
    	final double cross = cross(v1, v2);
    	
    	// The sign of the cross product decides the direction. Parallel or antiparallel vectors
    	// (cross = 0) always get the positive angle.
    	return cross >= 0 ? absAngle : -absAngle;
    }
    
    /**
     * Returns the unsigned angle between two vectors.
     */
	public static double angle(final double ax, final double ay, final double bx, final double by)
	{
		final double dot = ax * bx + ay * by;
		final double maga = Math.sqrt(ax * ax + ay * ay);
		final double magb = Math.sqrt(bx * bx + by * by); 

		// A zero-length vector divides by zero and gives NaN. Rounding can also push the ratio
		// just past ±1, which also makes acos return NaN.
		return Math.acos(dot / (maga * magb));
	}
	
	/**
     * Returns the signed angle between two vectors.
     * counter-clockwise angle from (ax,ay) to (bx,by)
	 */
	public static double sAngle(final double ax, final double ay, final double bx, final double by)
	{
		final double cross = ax * by - ay * bx;
		final double maga = Math.sqrt(ax * ax + ay * ay);
		final double magb = Math.sqrt(bx * bx + by * by);
		
		final double sin = cross / (maga * magb); 
		
		double angle;
		
		// Clamp rounding overshoot before asin
		if (sin > 1)
		{
			angle = Math.PI/2;
		}
		else if (sin < -1)
		{
			angle = -Math.PI/2;
		}
		else
		{
			angle = Math.asin(sin);	
		}
		
		// asin alone only covers [-pi/2, pi/2]; a negative dot product means the angle is obtuse
		// and must be reflected into the range (-pi, pi].
		final double dot = ax * bx + ay * by;
		
		if (dot < 0)
		{
			if (angle < 0)
			{
				// For example, asin gives -pi/6 but the true angle is -5pi/6: -(-pi/6) - pi =
				// -5pi/6.
				angle = -angle - Math.PI;	
			}			
		   	else	
			{
				angle = Math.PI - angle;	
			}
		}
		return angle;
	}
		
	public static Point2d round(final Point2d p, final int numDecimals) {		
		return new Point2d(theMath.round(p.x, numDecimals), theMath.round(p.y, numDecimals)); 
	}
			
	public static Point2d round(final Point2d p, final double tol) {		
		return new Point2d(theMath.round(p.x, tol), theMath.round(p.y, tol)); 
	}

    /**
     * Returns the area of a polygon. If the polygon is orientated counter clockwise (ccw), then the area is positive, 
     * if it is clockwise (cw), the area is negative.
     * @param points an array of points which describes a polygon.
     * @return the area. If the area is negative, the polygon is oriented cw.
     */
	public static double simplePolygonArea(final Point2d... points) {
		// Fewer than three points have no area. Even with three points, a closed input (last ==
		// first) leaves only two distinct points and the loop adds nothing.
		if (points.length < 3) {
			return 0;
		}

		// The user may pass in a closed or open polygon
		final Point2d first = points[0];
		final int end;		
		// A repeated closing point is dropped so the last fan triangle is not counted twice.
		if (first.equals(points[points.length - 1])) {
			end = points.length - 1;
		}
		else {
			end = points.length;
		}
		
		// Sum of (p(i)-p0) x (p(i+1)-p0) over the fan from the first point, halved
		double area = 0d;
		// Coordinates are taken relative to the first point, which reduces cancellation error when
		// the polygon lies far from the origin.
		double p1x = points[1].x - first.x;
		double p1y = points[1].y - first.y;
		
        for (int m = 2; m < end; m++) {  
           final Point2d p2 = points[m];
           final double p2x = p2.x - first.x;
           final double p2y = p2.y - first.y;           

           area += p1x * p2y - p1y * p2x;

           p1x = p2x;
           p1y = p2y;
        }
                
        return 0.5 * area;
    }

    /**
     * Returns the centroid of a polygon. If the polygon's area is zero the method returns null.
     * @param points an array of points which describes a polygon.
     * @return the centroid, or null
      */
    public static Point2d simplePolygonCentroid( final Point2d... points )
    {
        final double area = simplePolygonArea( points );
        // Exact zero only. A nearly degenerate polygon still goes on and can give a centroid far
        // off from a tiny area.
        if ( ( area == 0 ) ) return null;

        assert points.length >= 3;
        
        // The user may pass in a closed or open polygon
        final Point2d first = points[0];
        final int end;		
		if (first.equals(points[points.length - 1])) {
			end = points.length - 1;
		}
		else {
			end = points.length;
		}
        
        // (sum of (p_i + p_(i+1)) * cross(p_i, p_(i+1))) / (6*area), relative to the first point
        double cx = 0d;
        double cy = 0d;
        double p1x = points[1].x - first.x;
		double p1y = points[1].y - first.y;
        double temp;

        for ( int m = 2; m < end; m++ )
        {
            final Point2d p2 = points[m];
            final double p2x = p2.x - first.x;
            final double p2y = p2.y - first.y;
                       
            temp = p1x * p2y - p2x * p1y;

            cx += ( p1x + p2x ) * temp;
            cy += ( p1y + p2y ) * temp;
            
            p1x = p2x;
            p1y = p2y;
        }
        
        // For example, the unit square gives area 1 and cx = cy = 3, so mult = 1/6 and the
        // centroid is (0.5, 0.5).
        final double mult = 1 / ( 6 * area ); // 3 * ( 2 * area )
        return new Point2d( first.x + mult * cx, first.y + mult * cy);
    }
	
    /**
     * Make sure that the min is less than the max in each dimension, swapping them if necessary.
     * @param min the min point
     * @param max the max point
     * @return whether or not a corection was made
     */
    public static boolean rectify( final Point2d min, final Point2d max )
    {    	
    	boolean rectified = false;
    	
		// The coordinates are swapped in place, so the caller's min and max objects are modified.
		if ( max.x < min.x )
		{
			final double temp = max.x;
			max.x = min.x;
			min.x = temp;
			rectified = true;
		}
		if ( max.y < min.y )
		{
			final double temp = max.y;
			max.y = min.y;
			min.y = temp;
			rectified = true;
		}
		return rectified;
    }

/**
 * @param p1 a point
 * @param p2 a point
 * @param t the ratio from p1 to p2
 * @return the lerped point
 */
    public static Point2d lerp( final Point2d p1, final Point2d p2, final double t )
    {
        return new Point2d( theUtil.lerp( p1.x, p2.x, t ), theUtil.lerp( p1.y, p2.y, t ) );
    }
    
    /**
	 * @param points
	 * @return the bounds of the passed in points
	 */
    public static Rectangle2D getBounds( final Point2d... points )
    {
        if ( points.length == 0 )
        {
            // An empty input gives a zero-size rectangle at the origin, which cannot be told apart
            // from a single point at (0,0).
            return new Rectangle2D.Double();
        }

        final Point2d p1 = points[0];
        // The rectangle is seeded with zero size at the first point; add() then grows it to cover
        // the others.
        final Rectangle2D.Double rect = new Rectangle2D.Double( p1.x, p1.y, 0d, 0d );

        for ( int m = 1; m < points.length; ++m )
        {
            final Point2d p = points[m];
            rect.add( p.x, p.y );
        }

        return rect;
    }

    public static Rectangle2D getBounds( final List<Point2d> points )
    {
        if ( points.size() == 0 )
        {
            return new Rectangle2D.Double();
        }

        final Point2d p1 = points.get(0);
        final Rectangle2D.Double rect = new Rectangle2D.Double( p1.x, p1.y, 0d, 0d );

        for ( int m = 1; m < points.size(); ++m )
        {
            final Point2d p = points.get(m);
            rect.add( p.x, p.y );
        }

        return rect;
    }
    
	/**
	 * Returns the parameters t and u such that p = p1 + t(p2 - p1) + u(p3 - p1) <br/><br/> 
	 *      p3 <br/> 
	 *      *<br/>
	 *     / \<br/>
	 *    /   \<br/>
	 *  p1-----p2<br/>
	 * @param p1
	 * @param p2
	 * @param p3
	 * @param p
	 * @return the array {t, u}
	 */
    public static double[] getInterpolateParams( final Point2d p1, final Point2d p2, final Point2d p3, final Point2d p )
    {
        final double[] params = new double[2];
        getInterpolateParams( p1, p2, p3, p, params );
        return params;
    }

    public static void getInterpolateParams( final Point2d p1, final Point2d p2, final Point2d p3, final Point2d p, final double[] params )
    {
        final double v1x = p2.x - p1.x;
        final double v1y = p2.y - p1.y;

        final double v2x = p3.x - p1.x;
        final double v2y = p3.y - p1.y;

        final double v3x = p.x - p1.x;
        final double v3y = p.y - p1.y;

        // Uses Cramer's rule. Collinear p1, p2, p3 make the cross product zero, so s is infinite
        // and t, u come out infinite or NaN.
        final double s = 1 / cross( v1x, v1y, v2x, v2y );

        final double t = s * cross( v3x, v3y, v2x, v2y );
        final double u = s * cross( v1x, v1y, v3x, v3y );

        // p1 + (p2 - p1)t + (p3 - p1)u 
        params[0] = t;
        params[1] = u;
    }

    public static double interpolate( final double v1, final double v2, final double v3, final double[] params )
    {
    	
        // params must hold {t, u} from getInterpolateParams computed for the same triangle.
        return v1 + ( v2 - v1 ) * params[0] + ( v3 - v1  ) * params[1];
    }
    
    /**
     * True if <pre>|cross( points[0], points[1], points[2] )| > tol <b>for any triplet</b> 
     * and forall i in [1..points.length): sign(cross( points[i], points[i], points[i+1] )) is the same</pre>
     *
     * @param tol Length tolerance to determine if cross product produced by any points in the array is zero.
     * @param points a polygon whose convexity is to be determined
     * @return true if polygon is convex, false otherwise
     */
    public static boolean isConvex(final double tol, final Point2d... points) {
    	if (points.length < 3) {
    		return false;
    	}

    	// Both the cross-product and the tolerance are compared as squared values, so tol acts
    	// like a length.
    	final double tolSq = tol * tol;
    	
    	final Vector2d prevVec = new Vector2d();
    	double prevCross = Double.NaN;
    	
    	final Vector2d nextVec = new Vector2d();
    	double nextCross = Double.NaN;

    	// First, iterate until to find the cross product of at least one pair 
    	// of adjacent edges vectors whose length exceeds the given tolerance
    	
    	int m;
    	
    	prevVec.sub(points[1], points[0]);
        for (m = 1; m < points.length; m++) {
            final Point2d p1 = points[m];     
            final Point2d p2 = points[(m+1) % points.length];
            
            nextVec.sub(p2, p1);
            // This first loop finds the first non-collinear corner so the reference sign is set.
            // The while-collinear edges must not fold back on themselves.
            prevCross = cross(prevVec, nextVec);
 
            if (!theUtil.eq0(prevCross, tolSq)) { // if (|cross( points[m], points[m+1], points[m+2] )| > tol)                
            	prevVec.set(nextVec);
            	break;
            }

        	// Degenerate case -- two concurrent edges meet at a point
            if (prevVec.dot(nextVec) < 0) { // if cross product is zero, these will be parallel and positive
            	return false;
            }
        }
        
        // Entire polygon is zero cross product AND no degenerate config. of two concurrent edges
        if (m == points.length) {
        	return false;
        }
        
        // We only get here if we found some nonzero cross products. All products must therefore be the same sign for convex, or
        // else we would encounter some concave vertex (or a bowtie/twisted polygon which in any case is not simple)
        
        // Start at m as the start of the edge pair which has a non-zero cross product determined above
        for (m++; m <= points.length; m++) {
        	final Point2d p1 = points[m % points.length];     
            final Point2d p2 = points[(m+1) % points.length];
            
            nextVec.sub(p2, p1);
            nextCross = cross(prevVec, nextVec); 

            if (!theUtil.eq0(nextCross, tolSq)) { // if (|cross( points[m], points[m+1], points[m+2] )| > tol)
            	// Opposite sign cross products implies non-convex
            	if ((prevCross < 0 && nextCross > 0) || (prevCross > 0 && nextCross < 0)) {            		
            		return false;
            	}
            	
            	prevVec.set(nextVec);  
        	}
            else if (prevVec.dot(nextVec) < 0) { // if cross product is zero, these will be parallel and positive
            	return false;
            }
        }
        
        return true;
    }

	public static double triArea(final Point2d p1, final Point2d p2, final Point2d p3)
	{
		return 0.5d * Math.abs( cross( p1, p2, p3 ) );
	}
	
	public static double cross(final Point2d origin, final Point2d p1, final Point2d p2)
	{
		// This is twice the signed area of the triangle origin, p1, p2 in the shoelace form. It is
		// positive when the points run clockwise in a y-up frame, opposite to cross(Vector2d,
		// Vector2d).
		return (p1.x * origin.y - origin.x * p1.y)
	      + (p2.x * p1.y - p1.x * p2.y)
	      + (origin.x * p2.y - p2.x * origin.y);
	}


}
