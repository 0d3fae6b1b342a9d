// Stand-in for the maker's thunderheadeng geometry library (not available): the element properties of geometry nodes (orientation, creases, normals, texture coordinate sets) and helpers to build, slice, transform and generate them.
package thunderheadeng.geometry.objs.elem;

import java.io.ObjectStreamException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The element properties a geometry node holds in its element set (an IPropertySet): ORIENT,
 * CREASE and NORMAL (each an {@link IElemSource} over the node's primitives) and UV (texture
 * coordinate sources by set name). Normals are kept in the counter-clockwise sense of a
 * primitive's corner order; a clockwise (CW) primitive faces the other way.
 */
public final class Elements
{
	private Elements()
	{
	}

	/** Which side of a face is its front: that of the counter-clockwise normal or the other one. */
	public enum Orient
	{
		CCW, CW;

		public boolean isCCW()
		{
			return this == CCW;
		}

		public Orient flip()
		{
			return this == CCW ? CW : CCW;
		}
	}

	/** An element property: its values are sources of elements of type T. */
	public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>>
	{
		/** type of the elements */
		public final Class<T> type;

		public ElemProp(String key, Class<T> type, IElemSource<T> defVal)
		{
			super(key, defVal);
			this.type = type;
		}
	}

	/** Takes runs of primitives that are all polygons or all not. */
	public interface PolyRunConsumer<P>
	{
		/**
		 * @param prims    the run
		 * @param start    index of its first primitive in the whole list
		 * @param allPolys true if the run holds polygons, false if it holds none
		 */
		public void accept(List<P> prims, int start, boolean allPolys);
	}

	public static final IElemSource<Orient> CCW = new ElementConst<>("CCW", Orient.CCW);
	public static final IElemSource<Orient> CW = new ElementConst<>("CW", Orient.CW);
	/** every edge is a crease */
	public static final IElemSource<Boolean> ALL_CREASE = new ElementConst<>("ALL_CREASE", Boolean.TRUE);
	/** no edge is a crease */
	public static final IElemSource<Boolean> NO_CREASE = new ElementConst<>("NO_CREASE", Boolean.FALSE);
	/** no texture coordinates: (0, 0) at every corner */
	public static final IElemSource<Point2d> NO_UV = new ElementConst<>("NO_UV", new Point2d(0, 0));
	/** no stored normals: each primitive's own plane normal */
	public static final IElemSource<Vector3d> NO_NORMAL = FlatNormal.INSTANCE;

	public static final ElemProp<Orient> ORIENT = new ElemProp<>("orient", Orient.class, CCW);
	public static final ElemProp<Boolean> CREASE = new ElemProp<>("crease", Boolean.class, ALL_CREASE);
	public static final ElemProp<Vector3d> NORMAL = new ElemProp<>("normal", Vector3d.class, NO_NORMAL);
	/** the diffuse texture coordinate set; its key is the set's name in UV */
	public static final ElemProp<Point2d> UV_DIFFUSE = new ElemProp<>("teciuv0x193fa", Point2d.class, NO_UV);
	/** texture coordinate sources by set name */
	public static final IPropertySet.Prop<Map<String, IElemSource<Point2d>>> UV =
		new IPropertySet.Prop<>("uv", Collections.<String, IElemSource<Point2d>>emptyMap());

	/** The empty element set: all properties at their defaults. Must not be changed. */
	public static final IPropertySet NONE = new NoElements();

	private static final List<ElemProp<?>> ALL_ELEM_PROPS = Collections.unmodifiableList(
		Arrays.<ElemProp<?>>asList(ORIENT, CREASE, NORMAL));

	private static final double FACET_ANGLE = Math.toRadians(1.0);

	/** @return ORIENT, CREASE and NORMAL (not the texture coordinate sets). */
	public static List<ElemProp<?>> getAllElemProps()
	{
		return ALL_ELEM_PROPS;
	}

	static IElemSource<?> getNamedConst(String name)
	{
		switch (name) {
		case "CCW": return CCW;
		case "CW": return CW;
		case "ALL_CREASE": return ALL_CREASE;
		case "NO_CREASE": return NO_CREASE;
		case "NO_UV": return NO_UV;
		default: throw new IllegalArgumentException(name);
		}
	}

	/** @return the source with value at every corner (a shared constant where there is one). */
	@SuppressWarnings("unchecked")
	static <T> IElemSource<T> constant(T value)
	{
		if (value == Orient.CCW)
			return (IElemSource<T>) CCW;
		if (value == Orient.CW)
			return (IElemSource<T>) CW;
		if (Boolean.TRUE.equals(value))
			return (IElemSource<T>) ALL_CREASE;
		if (Boolean.FALSE.equals(value))
			return (IElemSource<T>) NO_CREASE;
		return new ElementConst<>(null, value);
	}

	/**
	 * @param keyVals pairs of key and value: a Prop and its value, or the name of a texture
	 *                coordinate set and its source
	 * @return a new, changeable element set
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet newElements(Object... keyVals)
	{
		IPropertySet result = new PropertySet();
		Map<String, IElemSource<Point2d>> uvs = null;
		for (int m = 0; m < keyVals.length; m += 2) {
			Object key = keyVals[m], val = keyVals[m + 1];
			if (key instanceof String) {
				if (uvs == null)
					uvs = new LinkedHashMap<>(result.get(UV));
				uvs.put((String) key, (IElemSource<Point2d>) val);
			} else if (key == UV) {
				uvs = new LinkedHashMap<>((Map<String, IElemSource<Point2d>>) val);
			} else {
				result.set((IPropertySet.Prop) key, val);
			}
		}
		if (uvs != null)
			result.set(UV, uvs);
		return result;
	}

	/** @return a changeable copy of the element set. */
	public static IPropertySet copyOf(IPropertySet elems)
	{
		if (elems instanceof PropertySet)
			return ((PropertySet) elems).clone();
		IPropertySet result = new PropertySet();
		copyDefined(elems, result);
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void copyDefined(IPropertySet from, IPropertySet to)
	{
		for (ElemProp prop : ALL_ELEM_PROPS)
			if (from.isDefined(prop))
				to.set(prop, from.get(prop));
		if (from.isDefined(UV_DIFFUSE))
			to.set(UV_DIFFUSE, from.get(UV_DIFFUSE));
		if (from.isDefined(UV))
			to.set(UV, from.get(UV));
	}

	/**
	 * @return the element set without properties at their default values, or NONE if nothing is
	 * left
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet finalizeElements(IPropertySet elems)
	{
		IPropertySet result = new PropertySet();
		boolean empty = true;
		for (ElemProp prop : ALL_ELEM_PROPS) {
			if (elems.isDefined(prop) && !Objects.equals(elems.get(prop), prop.defVal)) {
				result.set(prop, elems.get(prop));
				empty = false;
			}
		}
		if (elems.isDefined(UV_DIFFUSE) && !Objects.equals(elems.get(UV_DIFFUSE), NO_UV)) {
			result.set(UV_DIFFUSE, elems.get(UV_DIFFUSE));
			empty = false;
		}
		Map<String, IElemSource<Point2d>> uvs = elems.get(UV);
		if (!uvs.isEmpty()) {
			result.set(UV, new LinkedHashMap<>(uvs));
			empty = false;
		}
		return empty ? NONE : result;
	}

	/** @return a changeable element set for primitives start to start+count-1 of elems. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet subset(IPropertySet elems, int start, int count)
	{
		IPropertySet result = new PropertySet();
		for (ElemProp prop : ALL_ELEM_PROPS)
			if (elems.isDefined(prop))
				result.set(prop, ((IElemSource) elems.get(prop)).subset(start, count));
		if (elems.isDefined(UV_DIFFUSE))
			result.set(UV_DIFFUSE, elems.get(UV_DIFFUSE).subset(start, count));
		Map<String, IElemSource<Point2d>> uvs = elems.get(UV);
		if (!uvs.isEmpty()) {
			Map<String, IElemSource<Point2d>> suvs = new LinkedHashMap<>();
			for (Map.Entry<String, IElemSource<Point2d>> entry : uvs.entrySet())
				suvs.put(entry.getKey(), entry.getValue().subset(start, count));
			result.set(UV, suvs);
		}
		return result;
	}

	/** @return the element set of primitive ix alone. */
	public static IPropertySet getPrimElements(IPropertySet elems, int ix)
	{
		return finalizeElements(subset(elems, ix, 1));
	}

	/**
	 * @return the elements of geometry that was transformed by ti (normals turned, orientation
	 * flipped by mirroring transforms); elems itself if nothing changes
	 */
	public static IPropertySet transform(IPropertySet elems, TransformInfo ti)
	{
		if (ti.isIdentity())
			return elems;
		boolean mirror = ti.isMirror();
		if (!mirror && !(elems.isDefined(NORMAL) && elems.get(NORMAL) != NO_NORMAL))
			return elems;
		IPropertySet result = copyOf(elems);
		transformEq(result, ti);
		return finalizeElements(result);
	}

	/** Changes the (changeable) element set as {@link #transform} describes. */
	public static void transformEq(IPropertySet elems, TransformInfo ti)
	{
		if (ti.isIdentity())
			return;
		if (elems.isDefined(NORMAL) && elems.get(NORMAL) != NO_NORMAL) {
			// The counter-clockwise normal of transformed corners is the cofactor matrix times the
			// old one (this also holds the mirror's sign).
			Matrix3d mat = new Matrix3d();
			ti.getMatrix().getRotationScale(mat);
			Matrix3d cof = cofactor(mat);
			elems.set(NORMAL, elems.get(NORMAL).mapElements(n -> {
				Vector3d tn = new Vector3d(n);
				cof.transform(tn);
				double len = tn.length();
				if (len > 0)
					tn.scale(1 / len);
				return tn;
			}));
		}
		if (ti.isMirror())
			elems.set(ORIENT, elems.get(ORIENT).mapElements(Orient::flip));
	}

	private static Matrix3d cofactor(Matrix3d m)
	{
		return new Matrix3d(
			m.m11 * m.m22 - m.m12 * m.m21, m.m12 * m.m20 - m.m10 * m.m22, m.m10 * m.m21 - m.m11 * m.m20,
			m.m02 * m.m21 - m.m01 * m.m22, m.m00 * m.m22 - m.m02 * m.m20, m.m01 * m.m20 - m.m00 * m.m21,
			m.m01 * m.m12 - m.m02 * m.m11, m.m02 * m.m10 - m.m00 * m.m12, m.m00 * m.m11 - m.m01 * m.m10);
	}

	/**
	 * @param copy false to return src itself when it already is flattened over exactly that range
	 * @return one source per primitive for primitives start to start+count-1 of src
	 */
	public static <T> ElementFlattened<T> decompress(IElemSource<T> src, int start, int count, boolean copy)
	{
		if (!copy && src instanceof ElementFlattened && start == 0 && count == src.getNumPrims())
			return (ElementFlattened<T>) src;
		@SuppressWarnings("unchecked")
		IElemSource<T>[] prims = new IElemSource[count];
		for (int m = 0; m < count; m++)
			prims[m] = src.getPrimSource(start + m);
		return new ElementFlattened<>(prims);
	}

	/** Hands the list to the consumer in runs of polygons and of other primitives, in order. */
	public static <P> void processPolys(List<P> prims, PolyRunConsumer<P> consumer)
	{
		int start = 0;
		int num = prims.size();
		while (start < num) {
			boolean poly = prims.get(start) instanceof IPolygon;
			int end = start + 1;
			while (end < num && (prims.get(end) instanceof IPolygon) == poly)
				++end;
			consumer.accept(prims.subList(start, end), start, poly);
			start = end;
		}
	}

	/**
	 * @return the item of the material's texture coordinate set; the first item if the set is not
	 * there; null if the material names no set (or there is no item)
	 */
	public static <X> X chooseUVItem(Map<String, X> items, IMaterial material)
	{
		if (material == null || items.isEmpty())
			return null;
		String uvSet = material.getAttributes().getUVSet();
		if (uvSet == null)
			return null;
		X item = items.get(uvSet);
		return item != null ? item : items.values().iterator().next();
	}

	/**
	 * Moves texture coordinates that older files keep as a UV_DIFFUSE property into the UV sets.
	 *
	 * @return the fixed element set, or elems itself if there is nothing to fix
	 */
	public static IPropertySet fixLegacy(IPropertySet elems)
	{
		if (!elems.isDefined(UV_DIFFUSE))
			return elems;
		IPropertySet result = copyOf(elems);
		Map<String, IElemSource<Point2d>> uvs = new LinkedHashMap<>(elems.get(UV));
		uvs.putIfAbsent((String) UV_DIFFUSE.key, elems.get(UV_DIFFUSE));
		result.remove(UV_DIFFUSE);
		result.set(UV, uvs);
		return finalizeElements(result);
	}

	/**
	 * @param creaseAngle corners of neighbouring triangles whose faces differ by at most this angle
	 *                    (radians) share an averaged normal
	 * @return normals at the corners of the mesh's triangles (counter-clockwise sense)
	 */
	public static IElemSource<Vector3d> generateNormals(Mesh mesh, IElemSource<Orient> orients, double creaseAngle)
	{
		Topo topo = new Topo(mesh);
		int np = topo.nprims;
		// outward unit face normals
		Vector3d[] fu = new Vector3d[np];
		double[] sign = new double[np];
		for (int m = 0; m < np; m++) {
			sign[m] = orientAt(orients, m).isCCW() ? 1 : -1;
			fu[m] = new Vector3d(topo.normals[m]);
			fu[m].scale(sign[m]);
		}
		double cosLimit = Math.cos(creaseAngle);
		Vector3d[] result = new Vector3d[topo.pid.length];
		for (int m = 0; m < np; m++) {
			for (int s = topo.primStarts[m]; s < topo.primStarts[m + 1]; s++) {
				// faces within the angle, weighted by their angle at the corner
				Vector3d sum = new Vector3d();
				for (int j : topo.getPrims(topo.pid[s])) {
					if (j == m || fu[m].dot(fu[j]) >= cosLimit - 1e-12)
						sum.scaleAdd(topo.cornerAngle(topo.findSlot(j, topo.pid[s])), fu[j], sum);
				}
				Vector3d nrm = sum.lengthSquared() > 0 ? unit(sum) : new Vector3d(fu[m]);
				nrm.scale(sign[m]);
				result[s] = nrm;
			}
		}
		return new ElementMesh<>(result, topo.primStarts);
	}

	/**
	 * Marks an edge of a face as crease where it borders no other face or more than one, where the
	 * neighbour has other display properties, or where the normals on both sides differ.
	 *
	 * @return crease flags at the corners of the geometry's faces (corner n: edge n to n+1)
	 */
	public static IElemSource<Boolean> generateCreasesFromNormals(IGeom geom, IPropsSrc props,
		IElemSource<Vector3d> normals, IElemSource<Orient> orients)
	{
		Topo topo = geom instanceof Mesh ? new Topo((Mesh) geom) : new Topo(GeomUtil.explodeToTypes(geom, 7));
		int np = topo.nprims;
		double[] sign = new double[np];
		for (int m = 0; m < np; m++)
			sign[m] = orientAt(orients, m).isCCW() ? 1 : -1;
		// outward normals at the corners
		Vector3d[] nrm = new Vector3d[topo.pid.length];
		for (int m = 0; m < np; m++) {
			if (topo.primStarts[m] == topo.primStarts[m + 1])
				continue;
			List<Vector3d> pn = new ArrayList<>();
			normals.generatePrim(m, topo.corners(m), topo.normals[m], orientAt(orients, m), props.get(m), pn);
			for (int n = 0; n < pn.size(); n++) {
				nrm[topo.primStarts[m] + n] = unit(pn.get(n));
				nrm[topo.primStarts[m] + n].scale(sign[m]);
			}
		}

		Map<Long, List<Integer>> edges = topo.getEdges();
		Boolean[] result = new Boolean[topo.pid.length];
		boolean anyCrease = false, anySmooth = false;
		for (int m = 0; m < np; m++) {
			for (int s = topo.primStarts[m]; s < topo.primStarts[m + 1]; s++) {
				List<Integer> users = edges.get(topo.edgeKey(s));
				boolean crease = true;
				if (users.size() == 2) {
					int o = users.get(0) == s ? users.get(1) : users.get(0);
					int j = topo.primOf(o);
					if (j != m && Objects.equals(props.get(m), props.get(j))) {
						int next = topo.loopNext[s];
						crease = !(sameNormal(topo, nrm, s, j) && sameNormal(topo, nrm, next, j));
					}
				}
				result[s] = crease;
				anyCrease |= crease;
				anySmooth |= !crease;
			}
		}
		if (!anySmooth)
			return ALL_CREASE;
		if (!anyCrease)
			return NO_CREASE;
		return new ElementMesh<>(result, topo.primStarts);
	}

	/** @return true if face j's outward normal at the position of slot s equals that at s. */
	private static boolean sameNormal(Topo topo, Vector3d[] nrm, int s, int j)
	{
		int o = topo.findSlot(j, topo.pid[s]);
		return o >= 0 && nrm[s].dot(nrm[o]) >= 1 - 1e-9;
	}

	/**
	 * Marks polygon edges as creases except between two polygons that share the edge and face the
	 * same way (flat facets of one surface).
	 *
	 * @return crease flags for the geometry's primitives; ALL_CREASE if every edge is a crease
	 */
	public static IElemSource<Boolean> generateCreasesFromFacets(IGeom geom, IElemSource<Orient> orients)
	{
		Topo topo = new Topo(GeomUtil.explodeToTypes(geom, 7));
		int np = topo.nprims;
		Vector3d[] fu = new Vector3d[np];
		for (int m = 0; m < np; m++) {
			fu[m] = new Vector3d(topo.normals[m]);
			if (!orientAt(orients, m).isCCW())
				fu[m].negate();
		}
		Map<Long, List<Integer>> edges = topo.getEdges();
		double cosLimit = Math.cos(FACET_ANGLE);
		@SuppressWarnings("unchecked")
		IElemSource<Boolean>[] result = new IElemSource[np];
		boolean anySmooth = false;
		for (int m = 0; m < np; m++) {
			result[m] = ALL_CREASE;
			int first = topo.primStarts[m];
			Boolean[] flags = new Boolean[topo.primStarts[m + 1] - first];
			boolean smooth = false;
			for (int s = first; s < topo.primStarts[m + 1]; s++) {
				List<Integer> users = edges.get(topo.edgeKey(s));
				boolean crease = true;
				if (users.size() == 2) {
					int j = topo.primOf(users.get(0) == s ? users.get(1) : users.get(0));
					crease = j == m || fu[m].lengthSquared() == 0 || fu[m].dot(fu[j]) < cosLimit;
				}
				flags[s - first] = crease;
				smooth |= !crease;
			}
			if (smooth) {
				result[m] = new ElementPoly<>(flags);
				anySmooth = true;
			}
		}
		return anySmooth ? new ElementFlattened<>(result) : ALL_CREASE;
	}

	private static long pairKey(int a, int b)
	{
		return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
	}

	/** The orientation of primitive ix; CCW past the end of a shorter source. */
	private static Orient orientAt(IElemSource<Orient> orients, int ix)
	{
		return orients.isUnbounded() || ix < orients.getNumPrims() ? orients.getPrimElement(ix) : Orient.CCW;
	}

	/** @return the corners of all loops of the polygon, loop after loop. */
	static Point3d[] getCorners(IPolygon poly)
	{
		int num = 0;
		for (int l = 0; l < poly.getNumLoops(); l++)
			num += poly.getNumPoints(l);
		Point3d[] corners = new Point3d[num];
		int ix = 0;
		for (int l = 0; l < poly.getNumLoops(); l++)
			for (int n = 0; n < poly.getNumPoints(l); n++)
				corners[ix++] = poly.getPoint(l, n);
		return corners;
	}

	/** @return the unit counter-clockwise normal of the polygon's outer loop (zero if degenerate). */
	static Vector3d polyNormal(IPolygon poly)
	{
		Point3d[] loop = new Point3d[poly.getNumPoints(0)];
		for (int n = 0; n < loop.length; n++)
			loop[n] = poly.getPoint(0, n);
		return normal(loop);
	}

	/** @return the unit counter-clockwise normal of the closed loop (zero if degenerate). */
	static Vector3d normal(Point3d[] loop)
	{
		return unit(newell(loop));
	}

	/** Newell's normal of a closed loop: counter-clockwise sense, length twice the area. */
	private static Vector3d newell(Point3d[] loop)
	{
		Vector3d n = new Vector3d();
		for (int m = 0; m < loop.length; m++) {
			Point3d a = loop[m], b = loop[(m + 1) % loop.length];
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	private static Vector3d unit(Vector3d v)
	{
		Vector3d u = new Vector3d(v);
		double len = u.length();
		if (len > 0)
			u.scale(1 / len);
		return u;
	}

	@SuppressWarnings("unchecked")
	static <T> T[] toArray(Class<T> type, List<T> list)
	{
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}

	/**
	 * The corners of a run of primitives (faces of a mesh, or a geometry's primitives), loop by
	 * loop, with corners at the same position matched. Primitives other than polygons have no
	 * corners.
	 */
	private static class Topo
	{
		final int nprims;
		/** corner slots of primitive m: primStarts[m] to primStarts[m+1]-1 */
		final int[] primStarts;
		/** per slot: its point, position id, and the next and previous slots of its loop */
		final Point3d[] pts;
		final int[] pid, loopNext, loopPrev;
		/** unit counter-clockwise normal of each primitive (zero if none) */
		final Vector3d[] normals;
		private final List<List<Integer>> d_prims = new ArrayList<>();

		/** The faces of the mesh. */
		Topo(Mesh mesh)
		{
			this(meshLoops(mesh));
		}

		/** The primitives, in order. */
		Topo(List<? extends IPrimitive> prims)
		{
			this(primLoops(prims));
		}

		/** @param loops per primitive, its loops of corners */
		private Topo(Point3d[][][] loops)
		{
			nprims = loops.length;
			primStarts = new int[nprims + 1];
			for (int m = 0; m < nprims; m++) {
				int num = 0;
				for (Point3d[] loop : loops[m])
					num += loop.length;
				primStarts[m + 1] = primStarts[m] + num;
			}
			int nslots = primStarts[nprims];
			pts = new Point3d[nslots];
			pid = new int[nslots];
			loopNext = new int[nslots];
			loopPrev = new int[nslots];
			normals = new Vector3d[nprims];
			Map<Point3d, Integer> pids = new HashMap<>();
			int s = 0;
			for (int m = 0; m < nprims; m++) {
				normals[m] = loops[m].length > 0 ? normal(loops[m][0]) : new Vector3d();
				for (Point3d[] loop : loops[m]) {
					int first = s;
					for (int n = 0; n < loop.length; n++, s++) {
						pts[s] = loop[n];
						loopNext[s] = n + 1 < loop.length ? s + 1 : first;
						loopPrev[s] = n > 0 ? s - 1 : first + loop.length - 1;
						Integer id = pids.get(loop[n]);
						if (id == null) {
							id = pids.size();
							pids.put(loop[n], id);
							d_prims.add(new ArrayList<>(6));
						}
						pid[s] = id;
						List<Integer> users = d_prims.get(id);
						if (users.isEmpty() || users.get(users.size() - 1) != m)
							users.add(m);
					}
				}
			}
		}

		private static Point3d[][][] meshLoops(Mesh mesh)
		{
			int np = mesh.getNumPrims(1);
			int k = np == 0 ? 3 : mesh.indices.length / np;
			Point3d[][][] loops = new Point3d[np][1][k];
			for (int m = 0; m < np; m++)
				for (int n = 0; n < k; n++)
					loops[m][0][n] = mesh.vertices[mesh.indices[m * k + n]];
			return loops;
		}

		private static Point3d[][][] primLoops(List<? extends IPrimitive> prims)
		{
			Point3d[][][] loops = new Point3d[prims.size()][][];
			for (int m = 0; m < loops.length; m++) {
				if (!(prims.get(m) instanceof IPolygon)) {
					loops[m] = new Point3d[0][];
					continue;
				}
				IPolygon poly = (IPolygon) prims.get(m);
				loops[m] = new Point3d[poly.getNumLoops()][];
				for (int l = 0; l < loops[m].length; l++) {
					loops[m][l] = new Point3d[poly.getNumPoints(l)];
					for (int n = 0; n < loops[m][l].length; n++)
						loops[m][l][n] = poly.getPoint(l, n);
				}
			}
			return loops;
		}

		Point3d[] corners(int m)
		{
			return Arrays.copyOfRange(pts, primStarts[m], primStarts[m + 1]);
		}

		/** @return the primitives with a corner at position id p. */
		List<Integer> getPrims(int p)
		{
			return d_prims.get(p);
		}

		int primOf(int s)
		{
			int m = Arrays.binarySearch(primStarts, s);
			if (m < 0)
				return -m - 2;
			// primitives without corners share their start with the next one
			while (primStarts[m + 1] == s)
				++m;
			return m;
		}

		/** @return the slot of primitive m at position id p, or -1. */
		int findSlot(int m, int p)
		{
			for (int s = primStarts[m]; s < primStarts[m + 1]; s++)
				if (pid[s] == p)
					return s;
			return -1;
		}

		/** @return the angle of the loop at slot s. */
		double cornerAngle(int s)
		{
			Vector3d e1 = new Vector3d(), e2 = new Vector3d();
			e1.sub(pts[loopNext[s]], pts[s]);
			e2.sub(pts[loopPrev[s]], pts[s]);
			return e1.lengthSquared() > 0 && e2.lengthSquared() > 0 ? e1.angle(e2) : 0;
		}

		long edgeKey(int s)
		{
			return pairKey(pid[s], pid[loopNext[s]]);
		}

		/** @return the slots by the edge (pair of position ids) from them to the next corner. */
		Map<Long, List<Integer>> getEdges()
		{
			Map<Long, List<Integer>> edges = new HashMap<>();
			for (int s = 0; s < pid.length; s++)
				edges.computeIfAbsent(edgeKey(s), e -> new ArrayList<>(2)).add(s);
			return edges;
		}
	}

	/** NO_NORMAL: each primitive's own plane normal at all its corners. */
	private static final class FlatNormal implements IElemSource<Vector3d>
	{
		private static final long serialVersionUID = 1L;

		static final FlatNormal INSTANCE = new FlatNormal();

		private Object readResolve() throws ObjectStreamException
		{
			return INSTANCE;
		}

		@Override
		public void generatePrim(int ix, Point3d[] corners, Vector3d normal, Orient orient, IPrimProps props,
			List<? super Vector3d> result)
		{
			for (int n = 0; n < corners.length; n++)
				result.add(new Vector3d(normal));
		}

		@Override
		public String toString()
		{
			return "NO_NORMAL";
		}
	}

	/** NONE: an element set with nothing defined that refuses changes. */
	private static final class NoElements extends PropertySet
	{
		private static final long serialVersionUID = 1L;

		private Object readResolve() throws ObjectStreamException
		{
			return NONE;
		}

		@Override
		public <T> void set(Prop<T> prop, T val)
		{
			throw new UnsupportedOperationException("Elements.NONE can not be changed");
		}

		@Override
		public <T> void remove(Prop<T> prop)
		{
			throw new UnsupportedOperationException("Elements.NONE can not be changed");
		}

		@Override
		public PropertySet clone()
		{
			return new PropertySet();
		}
	}
}
