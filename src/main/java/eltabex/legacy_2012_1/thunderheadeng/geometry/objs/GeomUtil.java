package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Contains a number of utility/helper methods for geometry.
 */
public class GeomUtil {
	public static List<IPrimitive> explodeToTypes(IGeom geom, int primTypes) {
		return explodeToTypes(Arrays.asList(geom), primTypes);
	}
	
	/** Explode geom's into their components lists, including all primTypes.
	 * The resulting list is consistent, and modifications to the resulting
	 * primitives modifies the corresponding primitives in the geom
	 */
	public static List<IPrimitive> explodeToTypes(Collection<? extends IGeom> geomList, int primTypes) {
		// Bit 1 picks faces, bit 2 curves, bit 4 points; higher bits are dropped.
		Class<? extends IPrimitive>[] types = getPrimClasses(primTypes);
		
		//Estimate likely size
		int primCount = 0;
		for (IGeom geom : geomList)
			primCount += geom.getNumPrims(primTypes);
		List<IPrimitive> prims = new ArrayList<IPrimitive>(primCount);
		explodeToTypes(geomList, types, prims);
		// Holds only when every getNumPrims count agrees with what explode really gives back for
		// the same mask.
		assert prims.size() == primCount;
		return prims;
	}
	
	public static <T extends IPrimitive> List<T> explode(IGeom geom, Class<? extends T>... primTypes) {
		return explode(Arrays.asList(geom), primTypes);
	}
	
	public static <T extends IPrimitive> List<T> explode(Collection<? extends IGeom> geomList, Class<? extends T>... primTypes) {
		List<T> prims = new ArrayList<T>();
		explodeToTypes(geomList, primTypes, prims);
		return prims;
	}
	
	/**
	 * Anything that matches a type is kept whole and not split further; geometry that fits no type
	 * and cannot explode is dropped without notice.
	 */
	private static <T extends IPrimitive> void explodeToTypes(Collection<? extends IGeom> geomList, Class<? extends T>[] types, List<T> prims) {
		for (IGeom geom : geomList) {
			//Means we get primitives
			if (isType(geom, types)) {
				prims.add((T)geom);
			} else if (geom.canExplode()) {
				Collection<IGeom> subGeom = geom.explode(new ArrayList<IGeom>());
				explodeToTypes(subGeom, types, prims);
			}
		}
	}
	
	public static boolean isEmpty(IGeom geom) {
		// Mask 7 asks for faces, curves and points together, so a geometry is empty only when it
		// has none of the three.
		return geom == EmptyGeom.INSTANCE || geom.getNumPrims(7) == 0;
	}
	
	private static Class<? extends IPrimitive>[] getPrimClasses(int primTypes) {
		primTypes &= 7;
		int numTypes = Integer.bitCount(primTypes);
		//Only the requested types: 1 = faces, 2 = curves, 4 = points
		Class<? extends IPrimitive>[] types = new Class[numTypes];
		int ix = 0;
		if ((primTypes & 1) != 0)
			types[ix++] = IFace.class;
		if ((primTypes & 2) != 0)
			types[ix++] = ICurve.class;
		if ((primTypes & 4) != 0)
			types[ix++] = Point.class;
		return types;
	}
	
	/** True if the object is one of the types. */
	public static boolean isType(Object o, Class... types) {
		for (int i=0; i<types.length; i++) {
			if (types[i].isInstance(o))
				return true;
		}
		return false;
	}
	
	/** @deprecated PolyUtil.newPoly(Point3d[]), see for method documentation.*/
	@Deprecated
	public static IPolygon newPoly(Point3d[] points) {
		return PolyUtil.newPoly(points);
	}
	
	/** @deprecated PolyUtil.newPoly(Point3d[], int[]), see for method documentation.*/
	@Deprecated
	public static IPolygon newPoly(Point3d[] points, int[] loopOffsets) {
		return PolyUtil.newPoly(points, loopOffsets);
	}
	
	/** @deprecated PolyUtil.newPoly(Point3d[][]), see for method documentation.*/
	@Deprecated
	public static IPolygon newPoly(Point3d[][] points) {
		return PolyUtil.newPoly(points);
	}
	
	/** @deprecated PolyUtil.polysEqual(IPolygon, IPolygon), see for method documentation.*/
	@Deprecated
	public static boolean polysEqual(IPolygon poly1, IPolygon poly2) {
		return PolyUtil.polysEqual(poly1, poly2);
	}
	
	//BEGIN MATRIX4D UTIL FUNCTIONS
	
	public static boolean test(int flags, int flag) {
		// True only if every bit of flag is set; test(0b110, 0b010) is true and test(0b010, 0b110)
		// is false.
		return (flags & flag) == flag;
	}
	
	/**
	 * Tests if the transform creates an axis aligned object
	 */
	public static boolean isAxisAlignedTransform(Matrix4d xform) {
		//Possible optimization, if determinant is negative, add 
		//an axis flipping component and check for only
		//axis-permutation transforms
		
		//Trivially, if any axis scale is 0, it is axis aligned
		if (xform.m00 == 0 || xform.m11 == 0 || xform.m22 == 0)
			return true;
		
		AxisAngle4d angle = getRotation(xform); //Null if not a valid aabox axis transform
		if (angle == null)
			return false;
		if (angle.angle == 0)
			return true; //identity
		Vector3d axis = new Vector3d(angle.x, angle.y, angle.z);
		axis.normalize();
		if (!axis.epsilonEquals(GeomConstants.VEC3D_XPOS, 1e-6) && !axis.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-6) &&
			!axis.epsilonEquals(GeomConstants.VEC3D_YPOS, 1e-6) && !axis.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-6) &&
			!axis.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6) && !axis.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6))
			return false;
		//Rotation must be a whole number of 90 degree turns
		final double num90s = Math.abs(angle.angle / (Math.PI / 2));
		return theUtil.eq0(num90s - Math.rint(num90s), 1e-6);
	}
	
	//END MATRIX4D UTIL FUNCTIONS
	
	/** Gets the edges of geom. Returns a list of pairs, 
	 * each entry is a curve and the face index
	 * that the curve is from. Use explodeToTypes() to
	 * get the face index again (explodeToTypes returns a list consistent
	 * with the face array indices)
	 * @param geom the geometry whose face outlines are collected
	 */
	public static List<Pair<ICurve, Integer>> getFaceOutlines(IGeom geom) {
		List<ICurve> curves = new ArrayList<ICurve>();
		// The capacity is a guess only; faces with several boundary curves add more entries than
		// this.
		List<Pair<ICurve, Integer>> lines = new ArrayList<Pair<ICurve, Integer>>(geom.getNumPrims(1)); //May be too small, not really a worry
		List<IPrimitive> polys = GeomUtil.explodeToTypes(geom, 1);
		
		for (int i=0; i<polys.size(); i++) {
			IFace face = (IFace)polys.get(i);
			// The index i is kept even when a face is skipped, so pair indices still match the
			// explodeToTypes order.
			if (face == null) continue; //Skip
			curves.clear();
			face.getBoundary(curves);
			for (ICurve curve : curves) {
				lines.add(new Pair<ICurve, Integer>(curve, i));
			}
		}
		return lines;
	}
	
	/**
	 * Outputs the boundary for polygon to boundary
	 * 
	 * @param boundary the boundary written out to
	 * @param poly the polygon from which to get the boundary
	 * @deprecated PolyUtil.getBoundary(List, IPolygon), see for method documentation.
	 */
	@Deprecated
	public static void getBoundary(List<ICurve> boundary, IPolygon poly) {
		PolyUtil.getBoundary(boundary, poly);
	}
	
	/** @deprecated PolyUtil.getAllVerts(IPolygon), see for method documentation.*/
	@Deprecated
	public static Point3d[] getAllVerts(IPolygon poly) {
		return PolyUtil.getAllVerts(poly, false);
	}
	
	/** @deprecated PolyUtil.getLoops(IPolygon), see for method documentation.*/
	@Deprecated
	public static Point3d[][] getLoops(IPolygon poly) {
		return PolyUtil.getLoops(poly, false);
	}
	
	/** @deprecated PolyUtil.getLoopOffsets(IPolygon), see for method documentation.*/
	@Deprecated
	public static int[] getLoopOffsets(IPolygon poly) {
		return PolyUtil.getLoopOffsets(poly, false);
	}
	
	/** Recurse down flattening geoms and store in geoms */
	public static void flatten(IGeom geom, List<IGeom> geoms) {
		if (geom instanceof GeomGroup) {
			for (IGeom child : ((GeomGroup)geom).children)
				flatten(child, geoms);
		} else {
			geoms.add(geom);
		}
	}
	
	/** Flatten list of geom's removing all GeomGroup levels */
	public static List<IGeom> flatten(IGeom geom) {
		List<IGeom> geoms = new ArrayList<IGeom>();
		flatten(geom, geoms);
		return geoms;
	}
	
	public static boolean isZRotation(Matrix4d xform) {
		//Possible optimization, if determinant is negative, add 
		//an axis flipping component and check for only
		//axis-permutation transforms
		AxisAngle4d rot = GeomUtil.getRotation(xform);
		if (rot == null)
			return false;
		// Passes with no rotation at all, or when the axis points along Z alone.
		return theUtil.eq0(rot.angle, 1e-9) || (theUtil.eq0(rot.x, 1e-9) && theUtil.eq0(rot.y, 1e-9) && !theUtil.eq0(rot.z, 1e-9));
	}
	
	/** Gets the raw rotation vector. May not be valid on axis aligned transforms, USUALLY
	 * it is valid in all quadrants only if the matrix is not a full matrix comprising
	 * of +/- 45 degree rotations.
	 * @param xform the transform to read the rotation from
	 * @return the rotation, or null if it cannot be determined
	 */
	public static AxisAngle4d getRotation(Matrix4d xform) {
		//AxisAngle4d.set may report identity for 180 degree rotations,
		//so that case is resolved manually from the diagonal signs
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(xform);
		// The tested result is axis (0,1,0) with angle 0, which set() can also give for a half
		// turn; the diagonal signs settle which case it is.
		if (aa.x == 0 && aa.y == 1 && aa.z == 0 && aa.angle == 0) {
			double sig0 = Math.signum(xform.m00);
			double sig1 = Math.signum(xform.m11);
			double sig2 = Math.signum(xform.m22);
			
			if (sig0 == 0 || sig1 == 0 || sig2 == 0)
				return null;
			// Any off-diagonal term means the matrix is not a plain sign flip of the axes, so no
			// half turn can be read from it.
			if (!(theUtil.eq0(xform.m01, 1e-12) && theUtil.eq0(xform.m10, 1e-12) && theUtil.eq0(xform.m20, 1e-12)
					&& theUtil.eq0(xform.m02, 1e-12) && theUtil.eq0(xform.m21, 1e-12) && theUtil.eq0(xform.m12, 1e-12)))
				return null;
			
			// The axis whose diagonal sign differs from the other two is not the turn axis. With
			// signs (+,-,-) it is a half turn about X; with all three the same there is no
			// rotation.
			if (sig0 != sig1 && sig1 == sig2)
				aa.set(1, 0, 0, Math.PI);
			else if (sig0 != sig1 && sig0 == sig2)
				aa.set(0, 1, 0, Math.PI);
			else if (sig0 == sig1 && sig1 != sig2)
				aa.set(0, 0, 1, Math.PI);
			else
				aa.set(0, 0, 1, 0);
		}
		return aa;
	}
	
	/**
	 * Calls Util3D.xform on all points and returns the new list.. does not modify vertices
	 * 
	 * @param vertices input array of points
	 * @param xform the transformation aplied to all points
	 * @return a new array of the transformed Point3d's
	 */
	public static Point3d[] xformVerts(Point3d[] vertices, Matrix4d xform) {
		Point3d[] newVerts = new Point3d[vertices.length];
		for (int i=0; i<vertices.length; i++)
			newVerts[i] = Util3D.xform(xform, vertices[i]);
		return newVerts;
	}
	
	/**
	 * Finds the closest signed axis to the vector vec (the negative X axis if none is closer)
	 * 
	 * @param vec the vector to compare with the axes
	 * @return closest axis
	 */
	public static Vector3d getClosestAxis(Vector3d vec) {
		// Starting at 0 makes the zero vector, or a NaN one, fall through to the negative X axis.
		double largestDot = 0d;
		int bestVec = -1;
		Vector3d[] axes = new Vector3d[] {
			GeomConstants.VEC3D_XPOS,
			GeomConstants.VEC3D_YPOS,
			GeomConstants.VEC3D_ZPOS
		};
		
		for (int i=0; i<axes.length; i++) {
			double dot = vec.dot(axes[i]);
			// Strict greater-than means ties go to the earlier axis; (1,1,0) gives +X.
			if (Math.abs(dot) > Math.abs(largestDot)) {
				largestDot = dot;
				bestVec = i;
			}
		}
		
		if (bestVec == -1)
			return GeomConstants.VEC3D_XNEG;
		if (largestDot < 0) {
			switch (bestVec) {
			case 0: return GeomConstants.VEC3D_XNEG;
			case 1: return GeomConstants.VEC3D_YNEG;
			case 2: return GeomConstants.VEC3D_ZNEG;
			}
		}
		return axes[bestVec];
	}
	
	public static final Vector3d[] AXIS_VECS = new Vector3d[] {
		new Vector3d(-1, 0, 0), new Vector3d(+1, 0, 0), new Vector3d( 0,-1, 0),
		new Vector3d( 0,+1, 0), new Vector3d( 0, 0,-1), new Vector3d( 0, 0,+1)
	};
	
	/**
	 * Converts curves to a set of LineSegs
	 * 
	 * @param curves the list of curves to convert to linesegs
	 * @return the converted list of curves
	 */
	public static List<LineSeg> getLineSegs(double errorTol, ICurve... curves) {
		return getLineSegs(errorTol, Arrays.asList(curves));
	}
	
	/**
	 * Converts curves to a set of LineSegs
	 * 
	 * @param curves the list of curves to convert to linesegs
	 * @return the converted list of curves
	 */
	public static List<LineSeg> getLineSegs(double errorTol, Collection<? extends ICurve> curves) {
		List<LineSeg> lineSegs = new ArrayList<LineSeg>();
		for (ICurve curve : curves) {
			//To lines
			final Mesh mesh = curve.getSegments(errorTol);
			//Generate a list of linesegs from index pairs
			int i = 0;
			// Segment meshes hold index pairs, two indices per line segment.
			while (i < mesh.indices.length) {
				final Point3d p1 = mesh.vertices[mesh.indices[i++]];
				final Point3d p2 = mesh.vertices[mesh.indices[i++]];
				lineSegs.add(new LineSeg(p1, p2));
			}
		}
		return lineSegs;
	}
	
	/**
	 * Converts curves in the model to a set of LineSegs
	 * 
	 * @param geom -- source model with curves in it, they
	 * will be converted to linesegs
	 * @return the converted list of curves.
	 */
	public static List<LineSeg> convertToLineSegs(double errorTol, IGeom geom) {
		return convertToLineSegs(errorTol, Arrays.asList(geom));
	}
	
	/**
	 * Converts curves in the model to a set of LineSegs
	 * 
	 * @param geoms -- source models with curves in it, they
	 * will be converted to linesegs
	 * @return the converted list of curves
	 */
	public static List<LineSeg> convertToLineSegs(double errorTol, Collection<? extends IGeom> geoms) {
		//Collect curves and convert to linesegs
		List<IPrimitive> curves = GeomUtil.explodeToTypes(geoms, 2);
		return getLineSegs(errorTol, new FilteredCollection<ICurve>(curves, ICurve.class));
	}
	
	/**
	 * Converts faces in the model to a set of Triangles
	 * 
	 * @param errorTol the real valued error threshold
	 * @param geom the model to convert to triangles
	 * @return the converted list of faces
	 */
	public static List<Triangle> convertToTriangles(double errorTol, IGeom geom) {
		return convertToTriangles(errorTol, Arrays.asList(geom));
	}
	
	/**
	 * Converts faces in the model to a set of Triangles
	 * 
	 * @param errorTol the real valued error threshold
	 * @param geoms the models to convert
	 * @return the converted list of faces
	 */
	public static List<Triangle> convertToTriangles(double errorTol, Collection<? extends IGeom> geoms) {
		//Collect all the faces
		final List<IPrimitive> faces = GeomUtil.explodeToTypes(geoms, 1);
		//Convert each polygon to triangles
		return getTriangles(errorTol, new FilteredCollection<IFace>(faces, IFace.class));
	}
	
	/** Triangulates all of the faces in the list and returns the resulting new list
	 * of triangles
	 */
	public static List<Triangle> getTriangles(double errorTol, IFace... faces) {
		return getTriangles(errorTol, Arrays.asList(faces));
	}
	
	/** Converts all the faces in the list to triangles and returns the new list */
	public static List<Triangle> getTriangles(double errorTol, Collection<? extends IFace> faces) {
		final List<Triangle> tris = new ArrayList<Triangle>();
		//Triangulate every face and turn into triangles
		for (IFace face : faces) {
			final Mesh mesh = face.triangulate(errorTol);
			int i=0;
			// Triangulated meshes hold index triples, three per triangle.
			while (i < mesh.indices.length) {
				Point3d p1 = mesh.vertices[mesh.indices[i++]];
				Point3d p2 = mesh.vertices[mesh.indices[i++]];
				Point3d p3 = mesh.vertices[mesh.indices[i++]];
				tris.add(new Triangle(p1, p2, p3));
			}
		}
		return tris;
	}
	
	public static IGeom group(IGeom... geoms) {
		// No input gives the shared empty instance and a single input is returned as is, so no
		// group wraps a lone geometry.
		if (geoms.length == 0)
			return EmptyGeom.INSTANCE;
		if (geoms.length == 1)
			return geoms[0];
		return new GeomGroup(Arrays.asList(geoms));
	}
	
	public static IGeom group(Collection<? extends IGeom> geoms) {
		if (geoms.isEmpty())
			return EmptyGeom.INSTANCE;
		if (geoms.size() == 1)
			return geoms.iterator().next();
		return new GeomGroup(geoms);
	}
	
	/** Filters the geom returning a geom with only the types */
	public static IGeom filter(IGeom geom, int primTypes) {
		List<IPrimitive> geoms = GeomUtil.explodeToTypes(geom, primTypes);
		return group(geoms);
	}
	
	/** Combines the distinct dofs into a single IDOF */
	public static IDOF groupDOFs(Collection<? extends IDOF> dofs) {
		// A Set that is passed in is used directly and not copied; any other collection is
		// deduplicated first.
		Set<IDOF> dofSet = dofs instanceof Set ? (Set<IDOF>)dofs : new HashSet<IDOF>(dofs);
		if (dofSet.isEmpty()) {
			// With no DOFs there is nothing to restrict, so the result is FREE.
			return IDOF.FREE;
		} else if (dofSet.size() == 1) {
			return dofSet.iterator().next();
		} else {
			return new IDOF.CompositeDOF(dofSet);
		}
	}
}
