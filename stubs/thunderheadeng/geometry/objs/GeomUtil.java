// Stand-in for the maker's thunderheadeng geometry library (not available): helpers over geometries (explosion into primitives, grouping, outlines, matrix decomposition).
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.util.Pair;

/**
 * Static geometry helpers.
 */
public class GeomUtil
{
	/** (i + 1) mod 3 for i = 0, 1, 2: the next corner of a triangle. */
	public static final int[] PLUS1MOD3 = { 1, 2, 0 };

	/** The primitives of the given types (bits 1 faces, 2 curves, 4 points), in index order. */
	public static List<IPrimitive> explodeToTypes(IGeom geom, int primTypes)
	{
		List<Class<? extends IPrimitive>> types = new ArrayList<Class<? extends IPrimitive>>();
		if ((primTypes & 1) != 0)
			types.add(IFace.class);
		if ((primTypes & 2) != 0)
			types.add(ICurve.class);
		if ((primTypes & 4) != 0)
			types.add(Point.class);
		List<IPrimitive> prims = new ArrayList<IPrimitive>(geom.getNumPrims(primTypes));
		explodeInto(Arrays.asList(geom), types, prims);
		return prims;
	}

	/**
	 * Explodes the geometry until its parts are of one of the given types; parts of no type
	 * that cannot explode are dropped.
	 */
	@SafeVarargs
	public static <T> List<T> explode(IGeom geom, Class<? extends T>... types)
	{
		return explode(Arrays.asList(geom), types);
	}

	@SafeVarargs
	public static <T> List<T> explode(Collection<? extends IGeom> geoms, Class<? extends T>... types)
	{
		List<T> result = new ArrayList<T>();
		explodeInto(geoms, Arrays.asList(types), result);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> void explodeInto(Collection<? extends IGeom> geoms, List<? extends Class<? extends T>> types,
		List<? super T> result)
	{
		for (IGeom geom : geoms) {
			boolean match = false;
			for (Class<? extends T> type : types)
				if (type.isInstance(geom)) {
					match = true;
					break;
				}
			if (match)
				result.add((T) geom);
			else if (geom.canExplode())
				explodeInto(geom.explode(new ArrayList<IGeom>()), types, result);
		}
	}

	/** The faces as triangles (within errorTol for curved faces). */
	public static List<Triangle> getTriangles(double errorTol, IFace... faces)
	{
		List<Triangle> tris = new ArrayList<Triangle>();
		for (IFace face : faces) {
			Mesh m = face.triangulate(errorTol);
			for (int i = 0; i + 2 < m.indices.length; i += 3)
				tris.add(new Triangle(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]],
					m.vertices[m.indices[i + 2]]));
		}
		return tris;
	}

	/** The geometry marked as a closed solid (itself if it already is one). */
	public static IGeom solidify(IGeom geom)
	{
		if (!geom.isShell())
			return geom;
		if (geom instanceof Mesh)
			return ((Mesh) geom).toSolid();
		return new SolidGeom(geom);
	}

	/** No geometry gives EmptyGeom, one gives itself, more a GeomGroup. */
	public static IGeom group(Collection<? extends IGeom> geoms)
	{
		if (geoms.isEmpty())
			return EmptyGeom.INSTANCE;
		if (geoms.size() == 1)
			return geoms.iterator().next();
		return new GeomGroup(geoms);
	}

	public static IGeom group(IGeom... geoms)
	{
		return group(Arrays.asList(geoms));
	}

	/** The geometry without GeomGroup levels: the leaves of nested groups, in order. */
	public static List<IGeom> flatten(IGeom geom)
	{
		List<IGeom> geoms = new ArrayList<IGeom>();
		flatten(geom, geoms);
		return geoms;
	}

	private static void flatten(IGeom geom, List<IGeom> geoms)
	{
		if (geom instanceof GeomGroup)
			for (IGeom child : ((GeomGroup) geom).children)
				flatten(child, geoms);
		else
			geoms.add(geom);
	}

	/** The boundary curves of each face, with the face's index among the faces. */
	public static List<Pair<ICurve, Integer>> getFaceOutlines(IGeom geom)
	{
		List<Pair<ICurve, Integer>> lines = new ArrayList<Pair<ICurve, Integer>>();
		List<IPrimitive> faces = explodeToTypes(geom, 1);
		List<ICurve> curves = new ArrayList<ICurve>();
		for (int i = 0; i < faces.size(); i++) {
			curves.clear();
			((IFace) faces.get(i)).getBoundary(curves);
			for (ICurve curve : curves)
				lines.add(new Pair<ICurve, Integer>(curve, i));
		}
		return lines;
	}

	/**
	 * The faces of the geometry as one triangle mesh (within errorTol for curved faces). v2 holds,
	 * for each triangle, the index of the face it came from.
	 */
	public static Pair<IGeom, int[]> convertToMesh(double errorTol, IGeom geom,
		IElemSource<Elements.Orient> orients)
	{
		List<Point3d> verts = new ArrayList<Point3d>();
		List<Integer> ixes = new ArrayList<Integer>();
		List<Integer> faceOf = new ArrayList<Integer>();
		List<IPrimitive> faces = explodeToTypes(geom, 1);
		for (int f = 0; f < faces.size(); f++) {
			Mesh m = ((IFace) faces.get(f)).triangulate(errorTol);
			int base = verts.size();
			verts.addAll(Arrays.asList(m.vertices));
			for (int i = 0; i + 2 < m.indices.length; i += 3) {
				ixes.add(base + m.indices[i]);
				ixes.add(base + m.indices[i + 1]);
				ixes.add(base + m.indices[i + 2]);
				faceOf.add(f);
			}
		}
		int[] ix = new int[ixes.size()];
		for (int i = 0; i < ix.length; i++)
			ix[i] = ixes.get(i);
		int[] src = new int[faceOf.size()];
		for (int i = 0; i < src.length; i++)
			src[i] = faceOf.get(i);
		Mesh mesh = new Mesh(verts.toArray(new Point3d[verts.size()]), ix, Mesh.PT_TRIANGLES,
			geom.isShell() ? 0 : Mesh.FLAG_SOLID);
		return new Pair<IGeom, int[]>(mesh, src);
	}

	/**
	 * The signed axis closest to the vector, as one of the GeomConstants axis vectors (negative
	 * X for a zero vector). Ties go to the earlier axis.
	 */
	public static Vector3d getClosestAxis(Vector3d vec)
	{
		double best = 0;
		int axis = -1;
		double[] c = { vec.x, vec.y, vec.z };
		for (int i = 0; i < 3; i++)
			if (Math.abs(c[i]) > Math.abs(best)) {
				best = c[i];
				axis = i;
			}
		switch (axis) {
		case 0: return best < 0 ? GeomConstants.VEC3D_XNEG : GeomConstants.VEC3D_XPOS;
		case 1: return best < 0 ? GeomConstants.VEC3D_YNEG : GeomConstants.VEC3D_YPOS;
		case 2: return best < 0 ? GeomConstants.VEC3D_ZNEG : GeomConstants.VEC3D_ZPOS;
		default: return GeomConstants.VEC3D_XNEG;
		}
	}

	/**
	 * Splits an affine matrix into scale, then rotation, then translation (M = T R S). The
	 * translation is always reported; rotation and scale only when the linear part is a rotation
	 * times an axis scaling (within tol). A mirror shows as a negative x scale.
	 */
	public static void decompose(Matrix4d xform, double tol, Consumer<Vector3d> translation,
		Consumer<AxisAngle4d> rotation, Consumer<Vector3d> scale)
	{
		translation.accept(new Vector3d(xform.m03, xform.m13, xform.m23));
		Matrix3d lin = new Matrix3d();
		xform.getRotationScale(lin);
		Vector3d[] cols = new Vector3d[3];
		double[] s = new double[3];
		for (int i = 0; i < 3; i++) {
			cols[i] = new Vector3d();
			lin.getColumn(i, cols[i]);
			s[i] = cols[i].length();
			if (s[i] < tol)
				return;
			cols[i].scale(1 / s[i]);
		}
		if (Math.abs(cols[0].dot(cols[1])) > tol || Math.abs(cols[0].dot(cols[2])) > tol
			|| Math.abs(cols[1].dot(cols[2])) > tol)
			return;
		Vector3d cr = new Vector3d();
		cr.cross(cols[0], cols[1]);
		if (cr.dot(cols[2]) < 0) {
			s[0] = -s[0];
			cols[0].negate();
		}
		Matrix3d rot = new Matrix3d();
		for (int i = 0; i < 3; i++)
			rot.setColumn(i, cols[i]);
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(rot);
		if (Double.isNaN(aa.angle) || (Math.abs(aa.angle) < tol && !isIdentity(rot, tol)))
			aa = halfTurn(rot, tol);
		rotation.accept(aa);
		scale.accept(new Vector3d(s[0], s[1], s[2]));
	}

	private static boolean isIdentity(Matrix3d m, double tol)
	{
		Matrix3d id = new Matrix3d();
		id.setIdentity();
		return m.epsilonEquals(id, tol);
	}

	/** The half turn whose matrix is m (AxisAngle4d.set can miss these). */
	private static AxisAngle4d halfTurn(Matrix3d m, double tol)
	{
		// R = 2 a a^T - I for a half turn about unit axis a
		double ax = Math.sqrt(Math.max(0, (m.m00 + 1) / 2));
		double ay = Math.sqrt(Math.max(0, (m.m11 + 1) / 2));
		double az = Math.sqrt(Math.max(0, (m.m22 + 1) / 2));
		if (ax > tol) {
			ay = Math.copySign(ay, m.m01);
			az = Math.copySign(az, m.m02);
		} else if (ay > tol) {
			az = Math.copySign(az, m.m12);
		}
		return new AxisAngle4d(ax, ay, az, Math.PI);
	}
}
