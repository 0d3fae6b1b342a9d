/*
 * Adapts a native scene-graph node to the loader's node interface, exposing its local transform,
 * geometry, children and per-primitive element arrays. Element requests first transform the node's
 * exploded primitives by the parent transform combined with the local one and cache that list.
 * They then walk the list in step with a primitive-properties iterator and the node's orientation
 * source. Each primitive yields one array of converted values, either one per vertex or a single
 * value copied to every vertex, or null when it is skipped. Children are wrapped on demand, so
 * each wrapper keeps its own primitive cache.
 */
package eltabex.io.extloader;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroPrimProps;
import pyroloader.PyroPoint2d;
import pyroloader.PyroPoint3d;

import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.MappedIterator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class GeomNodeWrapper implements IPyroGeomNode {
	/**
	 * Chooses how values are read from a generated element mesh: one value per polygon vertex, or
	 * one value per primitive repeated across its vertices.
	 */
	public enum Mapping {
		FACE_VERT,
		PRIM
	}

	private final DataStore store;
	private final IGeomNode node;
	/**
	 * Null until the first element request fills it, then reused by every later request whatever
	 * parent transform that request passes.
	 */
	private List<IPrimitive> cachedPrims;

	public GeomNodeWrapper(DataStore store, IGeomNode node) {
		this.store = store;
		this.node = node;
	}

	@Override
	public double[] getTransform() {
		// For an identity local transform the shared constant array is returned instead of a fresh
		// one.
		if (node.getLocalTransform().isIdentity()) return DataStore.IDENTITY_XFORM;
		double[] result = new double[16];
		Matrix4d xform = node.getLocalTransform().toMatrix(false);
		// Copies the matrix in row-major order, so element (row, col) lands at index row * 4 + col
		// and the translation column ends up at indices 3, 7 and 11.
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				result[row * 4 + col] = xform.getElement(row, col);
			}
		}
		return result;
	}

	@Override
	public IPyroGeom getGeom() {
		return store.getGeom(node.getLocalGeom());
	}

	@Override
	public <T> T[][] getElements(double[] parentXform, Elem<T> elem, List<IPyroPrimProps> props) {
		IGeomNode fnode = node;
		// parentXform is read as 16 row-major values, but it only affects the result on the first
		// request, since the primitives are cached.
		List<IPrimitive> prims = getCachedPrims(new MatrixXform(new Matrix4d(parentXform)));
		return getElements(store, fnode, prims, elem, getPropIterator(props));
	}

	private Iterator<IPrimProps> getPropIterator(List<IPyroPrimProps> props) {
		// Each loader property object is converted to its native form only as the element walk
		// advances to it.
		return new MappedIterator<IPyroPrimProps, IPrimProps>(props.iterator(), p -> store.getNativeProps(p));
	}

	// The transformed primitives are computed once, with the first parent transform given
	protected List<IPrimitive> getCachedPrims(ITransform parentXform) {
		if (cachedPrims == null) {
			// The parent and local transforms are combined once and the same info is applied to
			// every exploded primitive.
			TransformInfo ti = parentXform.concatenate(node.getLocalTransform()).getInfo();
			cachedPrims = GeomUtil.explode(node.getLocalGeom(), IPrimitive.class);
			cachedPrims = new ArrayList<>(theUtil.map(cachedPrims, g -> g.transform(ti, 0)));
		}
		return cachedPrims;
	}

	@Override
	public Map<String, PyroPoint2d[][]> getUVElements(double[] parentXform, List<IPyroPrimProps> props) {
		Map<String, IElemSource<Point2d>> uvsets = node.getLocalElements().get(Elements.UV);
		// A node without UV sets returns an empty map without building the primitive cache.
		if (uvsets.isEmpty()) return Collections.emptyMap();
		Map<String, PyroPoint2d[][]> result = new HashMap<>();
		List<IPrimitive> prims = getCachedPrims(new MatrixXform(new Matrix4d(parentXform)));
		for (Map.Entry<String, IElemSource<Point2d>> entry : uvsets.entrySet()) {
			IElemSource<Point2d> uvset = entry.getValue();
			// Each UV set gets its own point map, so equal coordinates inside one set share one
			// PyroPoint2d while different sets never share instances.
			Map<Point2d, PyroPoint2d> map = new HashMap<>();
			Function<Point2d, PyroPoint2d> maker = (p) -> new PyroPoint2d(p.x, p.y);
			// Here the UV source is fixed by the set being exported rather than chosen from each
			// primitive's material; primitives whose material has no appearance get null rows.
			PyroPoint2d[][] uvsetElems = getElements(store, node, prims, PyroPoint2d.class, getPropIterator(props),
					Elements.UV_DIFFUSE,
					(i, p) -> uvset.getPrimSource(i),
					uv -> map.computeIfAbsent(uv, maker),
					Mapping.FACE_VERT, (p) -> {
				Surface surf = (Surface)p.getMaterial();
				return surf != null && surf.getAppearance() != null;
			});
			result.put(entry.getKey(), uvsetElems);
		}
		return result;
	}

	public static <T, NT> T[][] getElements(
			DataStore store, IGeomNode fnode, List<IPrimitive> prims,
			Elem<T> elem, Iterator<IPrimProps> props
	) {
		// Dispatches on the requested element kind; a kind not matched here gets an array with
		// zero rows, not one row per primitive.
		if (elem.equals(UV)) {
			Map<Point2d, PyroPoint2d> map = new HashMap<>();
			Function<Point2d, PyroPoint2d> maker = (p) -> new PyroPoint2d(p.x, p.y);
			Map<String, IElemSource<Point2d>> uvs = fnode.getLocalElements().get(Elements.UV);
			return (T[][])getElements(store, fnode, prims, PyroPoint2d.class, props, Elements.UV_DIFFUSE,
				(i, p) -> {
					// The material's UV set name picks the source; a name missing from the map
					// falls back to the first set in it, while no material or no name gives NO_UV.
					String uvSet = p.getMaterial() != null ? p.getMaterial().getAttributes().getUVSet() : null;
					if (uvSet != null) {
						IElemSource<Point2d> puv = uvs.get(uvSet);
						if (puv == null && !uvs.isEmpty()) puv = uvs.entrySet().iterator().next().getValue();
						if (puv == null) return Elements.NO_UV;
						else return puv.getPrimSource(i);
					} else {
						return Elements.NO_UV;
					}
				},
				uv -> map.computeIfAbsent(uv, maker),
				Mapping.FACE_VERT, (p) -> {
					Surface surf = (Surface)p.getMaterial();
					return surf != null && surf.getAppearance() != null;
				});
		} else if (elem.equals(CCW)) {
			// Orientation exists per primitive, so PRIM mapping repeats it: a four-vertex polygon
			// marked CCW gives TRUE four times, and any other orientation gives FALSE four times.
			return (T[][])getElements(store, fnode, prims, (Elem)elem, props, Elements.ORIENT,
				o -> o == Elements.Orient.CCW ? Boolean.TRUE : Boolean.FALSE, Mapping.PRIM,
				Predicates.<IPrimProps>alwaysTrue());
		} else if (elem.equals(NORMAL)) {
			// Equal normals map to one shared PyroPoint3d within this call.
			Map<Vector3d, PyroPoint3d> map = new HashMap<>();
			Function<Vector3d, PyroPoint3d> maker = (p) -> new PyroPoint3d(p.x, p.y, p.z);
			return (T[][])getElements(store, fnode, prims, (Elem)elem, props, Elements.NORMAL,
					n -> map.computeIfAbsent(n, maker), Mapping.FACE_VERT,
					Predicates.<IPrimProps>alwaysTrue());
		} else if (elem.equals(CREASE)) {
			return (T[][])getElements(store, fnode, prims, (Elem)elem, props, Elements.CREASE,
					c -> c, Mapping.FACE_VERT, Predicates.<IPrimProps>alwaysTrue());
		} else return (T[][])Array.newInstance(elem.type, 0, 0);
	}

	public static <T, NT> T[][] getElements(
			DataStore store, IGeomNode fnode, List<IPrimitive> prims,
			Elem<T> elem, Iterator<IPrimProps> props,
			Elements.ElemProp<NT> nelem, Function<NT, T> convert,
			Mapping mapping, Predicate<IPrimProps> requiresElems
	) {
		// The node-wide element source becomes the per-primitive lookup; the properties argument
		// is ignored on this path.
		IElemSource<NT> elems = fnode.getElements(nelem);
		return getElements(store, fnode, prims, elem.type, props, nelem,
				(i, p) -> elems.getPrimSource(i), convert, mapping, requiresElems);
	}

	private static <T, NT> T[][] getElements(
			DataStore store, IGeomNode fnode, List<IPrimitive> prims,
			Class<T> ttype, Iterator<IPrimProps> props,
			Elements.ElemProp<NT> nelem, BiFunction<Integer, IPrimProps, IElemSource<NT>> elems,
			Function<NT, T> convert, Mapping mapping,
			Predicate<IPrimProps> requiresElems
	) {
		// This iterator and the properties iterator are both advanced once per primitive, skipped
		// ones included, so they stay aligned with the index m; each must supply at least one
		// entry per primitive.
		Iterator<IElemSource<Elements.Orient>> orientit = fnode.getLocalElements()
				.get(Elements.ORIENT).getPrimIterator();
		Iterator<IPrimProps> propIt = props;

		// A null entry marks a primitive without elements
		T[][] resultElems = (T[][])Array.newInstance(ttype, prims.size(), 0);
		for (int m = 0; m < prims.size(); m++) {
			IPrimitive prim = prims.get(m);
			IPrimProps nprops = propIt.next();
			IElemSource<NT> elemPrim = elems.apply(m, nprops);
			IElemSource<Elements.Orient> oprim = orientit.next();

			// Non-polygons and primitives whose properties fail the predicate are skipped only
			// after both iterators have moved on.
			if (!(prim instanceof IPolygon) || !requiresElems.test(nprops)) {
				resultElems[m] = null;
				continue;
			}

			IPolygon poly = (IPolygon)prim;
			int numVerts = PolyUtil.getNumVerts(poly);

			// Reference comparison: a primitive whose source is the element's default value object
			// has no data of its own and gets a null row.
			if (elemPrim == nelem.defVal) {
				resultElems[m] = null;
				continue;
			}
			// The mesh is generated for this one polygon, so primitive index 0 below is always
			// that polygon and n runs over its vertices.
			ElementMesh<NT> elemMesh = elemPrim.generate(nelem.type,
					Collections.singletonList(poly), oprim,
					new UniformProps(nprops), numVerts, false);
			switch (mapping) {
			case PRIM:
				T[] faceElem = (T[])Array.newInstance(ttype, numVerts);
				T item = convert.apply(elemMesh.getPrimElement(0));
				Arrays.fill(faceElem, item);
				resultElems[m] = faceElem;
				break;
			case FACE_VERT:
				faceElem = (T[])Array.newInstance(ttype, numVerts);
				for (int n = 0; n < numVerts; n++) {
					NT elem = elemMesh.getPrimVertElement(0, n);
					faceElem[n] = convert.apply(elem);
				}
				resultElems[m] = faceElem;
				break;
			}
		}

		return resultElems;
	}

	@Override
	public IPyroGeomNode[] getChildren() {
		Collection<? extends IGeomNode> children = node.getChildren();
		IPyroGeomNode[] result = new IPyroGeomNode[children.size()];
		int ix = 0;
		// Every call builds new child wrappers, so cached primitives are not carried over between
		// calls.
		for (IGeomNode node : children) result[ix++] = new GeomNodeWrapper(store, node);
		return result;
	}
}
