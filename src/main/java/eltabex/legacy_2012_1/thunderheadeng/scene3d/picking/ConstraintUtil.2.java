package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class ConstraintUtil {
	
	/** 
	 * Thrown to indicate there is no intersection of two 
	 * constraints
	 */
    public static class NoIntersectionException extends Exception {
    	private static final long serialVersionUID = 7639806911259038116L;
    }
    
    /** 
     * Check if two constraints conflict with one another.
     */
    public static boolean conflict( 
	        final ISnapConstraint sc1, 
	        final ISnapConstraint sc2 )
	{
	    // A missing constraint never conflicts with anything.
	    if( sc1 == null || sc2 == null ) { return false; }

	    int rank1 = rank( sc1 );
	    int rank2 = rank( sc2 );
	    final ISnapConstraint c1;
	    final ISnapConstraint c2;
	    // Orders the pair by rank so only the lower-ranked type needs testing first, keeping the
	    // check symmetric in its arguments.
	    if( rank2 < rank1 ) {
	    		c1 = sc2;
	    		c2 = sc1;
	    }else {
	    		c1 = sc1;
	    		c2 = sc2;
	    }

	    if( c1 instanceof LineConstraint ) {
	    		if( c2 instanceof LineConstraint ) {
	    			LineConstraint lc1 = (LineConstraint) c1;
	    			LineConstraint lc2 = (LineConstraint) c2;
	    			Vector3d dir1 = Util3D.normalize( lc1.dir );
	    			Vector3d dir2 = Util3D.normalize( lc2.dir );
	    			// Two lines count as conflicting only when their directions are perpendicular,
	    			// with a dot product within 1e-9 of zero.
	    			return theUtil.eq0( dir1.dot( dir2 ), 1e-9 );
	    		} else if ( c2 instanceof PlanarConstraint ) {
	    			LineConstraint lc1 = (LineConstraint) c1;
	    			PlanarConstraint pc2 = (PlanarConstraint) c2;

	    			Vector3d dir1 = Util3D.normalize( lc1.dir );
	    			Vector3d norm = pc2.plane.getNormal();
	    			double adot = Math.abs(dir1.dot( norm ));
	    			// A line conflicts with a plane when it runs along the plane normal, with an
	    			// absolute dot product within 1e-9 of 1.
	    			return theUtil.eq( adot, 1.0, 1e-9 );
	    		}
	    }
	    // Pairs involving a point, two planes or an unknown type are never reported as
	    // conflicting.
	    return false;
    } 
    
    /** 
     * Compute the intersection of two constraints. The returned 
     * constraint indicates the snap limits beyond which the resulting
     * snap points should be limited.  The algorithm is designed
     * so that the intersection of two constraints is symmetrical.
     */
    public static ISnapConstraint intersect(
        final ISnapConstraint sc1, 
        final ISnapConstraint sc2 ) throws NoIntersectionException
    {
    		// A null constraint means unconstrained, so the other side is returned unchanged.
    		if( sc1 == null && sc2 == null ) { return null; }
    		if( sc1 == null ) { return sc2; }
    		if( sc2 == null ) { return sc1; }

    		int rank1 = rank( sc1 );
    		int rank2 = rank( sc2 );
    		final ISnapConstraint c1;
    		final ISnapConstraint c2;
    		// Ordering by rank lets each typed overload take the simpler type first, so
    		// intersect(a, b) and intersect(b, a) reach the same code.
    		if( rank2 < rank1 ) {
    			c1 = sc2;
    			c2 = sc1;
    		}else {
    			c1 = sc1;
    			c2 = sc2;
    		}

    		if( c1 instanceof PointConstraint ) {
    			if( c2 instanceof PointConstraint ) {
    				return intersect((PointConstraint) c1, (PointConstraint) c2 );
    			} else if ( c2 instanceof LineConstraint ) {
    				return intersect( (PointConstraint) c1, (LineConstraint) c2 );
    			} else if ( c2 instanceof PlanarConstraint ) {
    				return intersect( (PointConstraint) c1, (PlanarConstraint) c2 );
    			}
    		} else if( c1 instanceof LineConstraint ) {
    			if( c2 instanceof LineConstraint ) {
    				return intersect( (LineConstraint) c1, (LineConstraint) c2 );
    			} else if ( c2 instanceof PlanarConstraint ) {
    				return intersect( (LineConstraint) c1, (PlanarConstraint) c2 );
    			}
    		} else if ( c1 instanceof PlanarConstraint ) {
    			if( c2 instanceof PlanarConstraint ) {
    				return intersect( (PlanarConstraint) c1, (PlanarConstraint) c2 );
    			}
    		}
    		// unsupported combination of constraint types
    		throw new NoIntersectionException();
    }

    /**
     * Rank the complexity of a constraint for indicating which is more
     * complex.
     */
    private static int rank( final ISnapConstraint sc ) {
    		// The lower rank is the more constrained type. A point is 0, a line 1, a plane 2; any
    		// other type gets 3 and always ends in NoIntersectionException.
    		if( sc instanceof PointConstraint ) {
    			return 0;
    		} else if( sc instanceof LineConstraint ) {
    			return 1;
    		} else if( sc instanceof PlanarConstraint ) {
    			return 2;
    		} else {
    			// unknown constraint type
    			return 3;
    		}
    }
    
    public static ISnapConstraint intersect( 
    		final PointConstraint lc1,
    		final PointConstraint lc2 ) throws NoIntersectionException
    {
    		// Points within 1e-9 of each other are treated as equal and the first is kept.
    		if( theUtil.eq0( lc1.p.distance( lc2.p ), 1e-9 ) ) {
    			return lc1;
    		}
    		throw new NoIntersectionException();
    }
    
    public static ISnapConstraint intersect( 
    		final PointConstraint lc1,
    		final LineConstraint lc2 ) throws NoIntersectionException
    {
    		double dis = Inter3D.distSqToNearestPtOnLine( lc2.p, lc2.dir, lc1.p );
    		// This value is a squared distance, so 1e-12 matches the 1e-9 linear tolerance used
    		// elsewhere.
    		if( theUtil.eq0( dis, 1e-12 ) ) {
    			return lc1;
    		}
    		throw new NoIntersectionException();
    }
    
    public static ISnapConstraint intersect( 
    		final PointConstraint lc1,
    		final PlanarConstraint lc2 ) throws NoIntersectionException
    {
        double dis = lc2.plane.distance( lc1.p );
	    if( theUtil.eq0( dis, 1e-9 ) ) {
			return lc1;
		}
		throw new NoIntersectionException();
    }
    
    public static ISnapConstraint intersect( 
    		final LineConstraint lc1,
    		final LineConstraint lc2 ) throws NoIntersectionException
    {		
    		Vector3d dir1 = Util3D.normalize( lc1.dir );
    		Vector3d dir2 = Util3D.normalize( lc2.dir );
        // Absolute value catches antiparallel directions as well: a dot product of -1 is still
        // parallel.
        if ( theUtil.eq( Math.abs( dir1.dot( dir2 ) ), 1.0, 1e-9 ) ) {
        		// check for collinear lines
        		double dis = Inter3D.distSqToNearestPtOnLine( lc1.p, lc1.dir, lc2.p );
        		if( theUtil.eq0( dis, 1e-12 ) ) {
        			// Collinear lines return the first line, since the whole line is the
        			// intersection.
        			return lc1;
        		}
        		throw new NoIntersectionException();
        } else {
        		// check for point intersection
        		Point3d isect1 = new Point3d();
        		Point3d isect2 = new Point3d();
        		if( Inter3D.lineLineProximity( isect1, isect2, lc1.p, lc1.dir,  lc2.p, lc2.dir ) ) {
        			double dist = isect1.distance( isect2 );
        			// Skew lines whose closest points are farther apart than 1e-9 do not
        			// intersect.
        			if( theUtil.eq0( dist, 1e-9 ) ) {
        				// The point comes from the first line's side of the closest pair.
        				return new PointConstraint( isect1 );
        			}
        		}
        }
        throw new NoIntersectionException();
    }
    
    public static ISnapConstraint intersect( 
    		final LineConstraint lc1,
    		final PlanarConstraint lc2 ) throws NoIntersectionException
    {
        Vector3d normal = lc2.plane.getNormal();
        // The dot product is taken with the unnormalised direction, so this tolerance scales with
        // the length of dir.
        if( theUtil.eq0( normal.dot( lc1.dir ), 1e-9 ) ) {
            // line is parallel to plane
        		// check if it's in the plane
        		double dis = lc2.plane.distance( lc1.p );
        		if( theUtil.eq0( dis, 1e-9 ) ) {
        			return lc1;
        		}
        		throw new NoIntersectionException();
        }
        // need to get the ray intersection
        Point3d isect =
        	Inter3D.linePlaneIntersection( 
        			lc1.p, 
        			lc1.dir, 
        			lc2.plane,
        			1e-9 );
        if( isect != null ) {
        		return new PointConstraint( isect );
        }
        throw new NoIntersectionException();
    }

    public static ISnapConstraint intersect( 
    		final PlanarConstraint lc1,
    		final PlanarConstraint lc2 ) throws NoIntersectionException
    {
        Vector3d norm1 = lc1.plane.getNormal();
        Vector3d norm2 = lc2.plane.getNormal();
        // Parallel planes that are not coincident fall through to the exception.
        if ( theUtil.eq( Math.abs( norm1.dot( norm2 ) ), 1.0, 1e-9 ) ) {
        		// planes are parallel, check if they're the same
        		if( theUtil.eq0( lc1.plane.distance( lc2.plane.getPointOnPlane() ), 1e-9 ) ) {
        			return lc1;
        		}
        } else {
        		Tuple3d[] isect =
        			Inter3D.planePlaneIsect( lc1.plane, lc2.plane, 1e-9 );
        		if( isect != null ) {
        			// The first element is taken as the line's point and the second as its
        			// direction.
        			return new LineConstraint( (Point3d) isect[0], (Vector3d) isect[1] );
        		}
        }
        throw new NoIntersectionException();
    }
    
}
