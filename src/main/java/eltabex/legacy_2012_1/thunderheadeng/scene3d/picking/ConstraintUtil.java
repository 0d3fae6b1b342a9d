package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

//notes:
//  * LineConstraint: line is infinite and assumed undirected (direction ignored except for intersection point calc's)
//  * PlanarConstraint: plane normal assumed undirected (normal direction ignored except for intersection point calc's)

public class ConstraintUtil{
	/**
	 * Thrown when two constraints share no point or the pair of types has no handling.
	 */
	public static class NoIntersectionException extends Exception{
		private static final long serialVersionUID = 7639806911259038116L;
	}

	/**
	 * Null never conflicts. After ordering, only line-line and line-plane pairs can return true:
	 * two perpendicular lines, or a line along the plane's normal.
	 */
	public static boolean conflict(ISnapConstraint sc1, ISnapConstraint sc2){
		if ((sc1 == null) || (sc2 == null)) return false;

		int rank1 = rank(sc1);
		int rank2 = rank(sc2);
		if (rank2 < rank1){//enforce order: lowest order constraint is first arg.
			ISnapConstraint temp = sc1;
			sc1 = sc2;
			sc2 = temp;
		}

		if (sc1 instanceof LineConstraint){
			LineConstraint lc1 = (LineConstraint)sc1;
			if (sc2 instanceof LineConstraint){
				LineConstraint lc2 = (LineConstraint)sc2;
				Vector3d dir1 = Util3D.normalize(lc1.dir);
				Vector3d dir2 = Util3D.normalize(lc2.dir);
				// Unit directions with dot near 0 are perpendicular; for example (1,0,0) and
				// (0,1,0) give 0, so the result is true.
				return theUtil.eq0(dir1.dot(dir2), 1.0e-9);
			}
			else if (sc2 instanceof PlanarConstraint){
				PlanarConstraint pc2 = (PlanarConstraint)sc2;
				Vector3d dir1 = Util3D.normalize(lc1.dir);
				Vector3d norm = pc2.plane.getNormal();
				double adot = Math.abs(dir1.dot(norm));
				// The absolute value treats the normal as undirected, so a line along +normal or
				// -normal both give 1.
				return theUtil.eq(adot, 1.0, 1.0e-9);
			}
			else return false;
		}
		return false;
	}

	public static ISnapConstraint intersect(ISnapConstraint sc1, ISnapConstraint sc2) throws NoIntersectionException{
		// A null constraint means no restriction, so the other one is returned unchanged.
		if (sc1 == null && sc2 == null) return null;
		if (sc1 == null) return sc2;
		if (sc2 == null) return sc1;

		int rank1 = rank(sc1);
		int rank2 = rank(sc2);
		if (rank2 < rank1){//enforce order: lowest order constraint is first arg.
			ISnapConstraint temp = sc1;
			sc1 = sc2;
			sc2 = temp;
		}

		if (sc1 instanceof PointConstraint){
			if (sc2 instanceof PointConstraint) return ConstraintUtil.intersect((PointConstraint)sc1, (PointConstraint)sc2);
			if (sc2 instanceof LineConstraint) return ConstraintUtil.intersect((PointConstraint)sc1, (LineConstraint)sc2);
			if (sc2 instanceof PlanarConstraint) return ConstraintUtil.intersect((PointConstraint)sc1, (PlanarConstraint)sc2);
		}
		else if (sc1 instanceof LineConstraint){
			if (sc2 instanceof LineConstraint) return ConstraintUtil.intersect((LineConstraint)sc1, (LineConstraint)sc2);
			if (sc2 instanceof PlanarConstraint) return ConstraintUtil.intersect((LineConstraint)sc1, (PlanarConstraint)sc2);
		}
		else if (sc1 instanceof PlanarConstraint){
			if (sc2 instanceof PlanarConstraint) return ConstraintUtil.intersect((PlanarConstraint)sc1, (PlanarConstraint)sc2);
		}
		// Reached when either constraint ranks 3, that is, when its type is not recognized.
		throw new NoIntersectionException();
	}

	private static int rank(ISnapConstraint constraint){
		if (constraint instanceof PointConstraint) return 0;
		if (constraint instanceof LineConstraint) return 1;
		if (constraint instanceof PlanarConstraint) return 2;
		// Unrecognized types rank last, so they land in the second argument.
		return 3;
	}

	public static ISnapConstraint intersect(PointConstraint lc1, PointConstraint lc2) throws NoIntersectionException{
		// Points closer than 1e-9 count as the same point, and the first one is returned.
		if (theUtil.eq0(lc1.p.distance(lc2.p), 1.0e-9)) return lc1;
		else throw new NoIntersectionException();
	}

	public static ISnapConstraint intersect(PointConstraint lc1, LineConstraint lc2) throws NoIntersectionException{
		// The squared-distance tolerance of 1e-12 matches a plain distance of 1e-9.
		if (theUtil.eq0(Inter3D.distSqToNearestPtOnLine(lc2.p, lc2.dir, lc1.p), 1.0e-12)) return lc1;
		else throw new NoIntersectionException();
	}

	public static ISnapConstraint intersect(PointConstraint lc1, PlanarConstraint lc2) throws NoIntersectionException{
		if (theUtil.eq0(lc2.plane.distance(lc1.p), 1.0e-9)) return lc1;
		else throw new NoIntersectionException();
	}

	public static ISnapConstraint intersect(LineConstraint lc1, LineConstraint lc2) throws NoIntersectionException{
		Vector3d dir1 = Util3D.normalize(lc1.dir);
		Vector3d dir2 = Util3D.normalize(lc2.dir);
		// Parallel or anti-parallel lines either coincide, in which case the first line is
		// returned, or never meet.
		if (theUtil.eq(Math.abs(dir1.dot(dir2)), 1.0, 1.0e-9)){//vectors (anti) parallel
			if (theUtil.eq0(Inter3D.distSqToNearestPtOnLine(lc1.p, lc1.dir, lc2.p), 1.0e-12)) return lc1; 
			else throw new NoIntersectionException();
		}
		Point3d isect1 = new Point3d(), isect2 = new Point3d();
		// Non-parallel lines meet only if their closest points lie within 1e-9 of each other; skew
		// lines throw.
		if (Inter3D.lineLineProximity(isect1, isect2, lc1.p, lc1.dir, lc2.p, lc2.dir)){
			double dist = isect1.distance(isect2);
			if (theUtil.eq0(dist, 1.0e-9)) return new PointConstraint(isect1);
		}
		throw new NoIntersectionException();
	}

	public static ISnapConstraint intersect(LineConstraint lc1, PlanarConstraint lc2) throws NoIntersectionException{
		Vector3d normal = lc2.plane.getNormal();
		// The direction is not normalized here. A line parallel to the plane yields the line
		// itself if it lies in the plane, and throws otherwise.
		if (theUtil.eq0(normal.dot(lc1.dir), 1.0e-9)){//line and plane parallel
			if (theUtil.eq0(lc2.plane.distance(lc1.p), 1.0e-9)) return lc1; 
			else throw new NoIntersectionException();
		}
		// A null result from the intersection routine is treated as a miss.
		Point3d isect = Inter3D.linePlaneIntersection(lc1.p, lc1.dir, lc2.plane, 1.0e-9);
		if (isect != null) return new PointConstraint(isect);
		else throw new NoIntersectionException();
	}

	public static ISnapConstraint intersect(PlanarConstraint lc1, PlanarConstraint lc2) throws NoIntersectionException{
		Vector3d norm1 = lc1.plane.getNormal();
		Vector3d norm2 = lc2.plane.getNormal();
		if (theUtil.eq(Math.abs(norm1.dot(norm2)), 1.0, 1.0e-9)){//normals (anti) parallel
			// For parallel planes, a point from the second plane is tested against the first, and
			// coincident planes yield the first plane.
			if (theUtil.eq0(lc1.plane.distance(lc2.plane.getPointOnPlane()), 1.0e-9)) return lc1; 
			else throw new NoIntersectionException();
		}
		Tuple3d[] isect = Inter3D.planePlaneIsect(lc1.plane, lc2.plane, 1.0e-9);
		// By the casts, element 0 is a point on the line and element 1 is its direction.
		if (isect != null) return new LineConstraint((Point3d)isect[0], (Vector3d)isect[1]);
		else throw new NoIntersectionException();
	}
}
