// Stand-in for the maker's thunderheadeng geometry library (not available): shared behaviour of geometry tree nodes (flattening, baking, element edits over primitive indices).
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementFlattened;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Base of the node classes: a local transform, local geometry and its elements.
 */
abstract class AGeomNode implements IGeomNode
{
	private static final long serialVersionUID = 1L;

	protected final ITransform d_xform;
	protected final IGeom d_geom;
	protected final IPropertySet d_elems;

	AGeomNode(ITransform xform, IGeom geom, IPropertySet elems)
	{
		d_xform = xform == null ? TransformUtil.IDENTITY : xform;
		d_geom = geom == null ? EmptyGeom.INSTANCE : geom;
		d_elems = elems == null ? Elements.NONE : elems;
	}

	/** A node of the right class for the parts. */
	static IGeomNode make(ITransform xform, IGeom geom, IPropertySet elems, List<IGeomNode> children)
	{
		return children == null || children.isEmpty() ? new GeomNodeLeaf(xform, geom, elems)
			: new GeomNodeBranch(xform, geom, elems, children);
	}

	private IGeomNode with(ITransform xform, IGeom geom, IPropertySet elems, List<IGeomNode> children)
	{
		return make(xform, geom, elems, children);
	}

	@Override
	public ITransform getLocalTransform()
	{
		return d_xform;
	}

	@Override
	public IGeom getLocalGeom()
	{
		return d_geom;
	}

	@Override
	public IPropertySet getLocalElements()
	{
		return d_elems;
	}

	@Override
	public boolean isLeaf()
	{
		return getChildren().isEmpty();
	}

	private int localCount()
	{
		return d_geom.getNumPrims(7);
	}

	@Override
	public int getNumPrims(int types)
	{
		int n = d_geom.getNumPrims(types);
		for (IGeomNode child : getChildren())
			n += child.getNumPrims(types);
		return n;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		for (GeomNodeUtil.QuickFlatten qf : parts())
			qf.ti.getBounds(qf.geom, aabb);
		return aabb;
	}

	@Override
	public boolean isShell()
	{
		boolean any = false;
		for (GeomNodeUtil.QuickFlatten qf : parts()) {
			any = true;
			if (qf.geom.isShell())
				return true;
		}
		return !any;
	}

	@Override
	public <T> IElemSource<T> getElements(Elements.ElemProp<T> prop)
	{
		return d_elems.get(prop);
	}

	@Override
	public IGeomNode flatten()
	{
		if (isLeaf() && d_xform.isIdentity())
			return this;
		List<GeomNodeUtil.QuickFlatten> parts = new ArrayList<GeomNodeUtil.QuickFlatten>();
		collect(TransformUtil.IDENTITY_INFO, 7, true, parts);
		List<IGeom> geoms = new ArrayList<IGeom>(parts.size());
		List<IPropertySet> elems = new ArrayList<IPropertySet>(parts.size());
		List<Integer> counts = new ArrayList<Integer>(parts.size());
		for (GeomNodeUtil.QuickFlatten qf : parts) {
			geoms.add(qf.ti.isIdentity() ? qf.geom : qf.geom.transform(qf.ti, 0));
			elems.add(Elements.transform(qf.elements, qf.ti));
			counts.add(qf.geom.getNumPrims(7));
		}
		return new GeomNodeLeaf(TransformUtil.IDENTITY, GeomUtil.group(geoms), join(elems, counts));
	}

	@Override
	public IGeomNode getPickable(Runnable validateProgress, boolean wireframe)
	{
		if (validateProgress != null)
			validateProgress.run();
		IGeomNode flat = flatten();
		if (!wireframe)
			return flat;
		List<IGeom> parts = new ArrayList<IGeom>();
		for (Pair<ICurve, Integer> outline : GeomUtil.getFaceOutlines(flat.getLocalGeom()))
			parts.add(outline.v1);
		parts.addAll(GeomUtil.explodeToTypes(flat.getLocalGeom(), 6));
		return new GeomNodeLeaf(TransformUtil.IDENTITY, GeomUtil.group(parts), Elements.NONE);
	}

	@Override
	public IGeomNode flatten(int options)
	{
		return flatten();
	}

	/** The element sets of consecutive primitive runs as one set. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static IPropertySet join(List<IPropertySet> elems, List<Integer> counts)
	{
		if (elems.isEmpty())
			return Elements.NONE;
		if (elems.size() == 1)
			return elems.get(0);
		IPropertySet result = Elements.copyOf(Elements.NONE);
		List<IPropertySet.Prop> props = new ArrayList<IPropertySet.Prop>(Elements.getAllElemProps());
		props.add(Elements.UV_DIFFUSE);
		for (IPropertySet.Prop prop : props) {
			List<IElemSource> srcs = new ArrayList<IElemSource>();
			for (IPropertySet e : elems)
				srcs.add((IElemSource) e.get(prop));
			IElemSource joined = joinSources(srcs, counts);
			if (!Objects.equals(joined, prop.defVal))
				result.set(prop, joined);
		}
		Map<String, IElemSource<Point2d>> uvs = new LinkedHashMap<String, IElemSource<Point2d>>();
		for (IPropertySet e : elems)
			for (String set : e.get(Elements.UV).keySet())
				uvs.put(set, null);
		for (String set : new ArrayList<String>(uvs.keySet())) {
			List<IElemSource> srcs = new ArrayList<IElemSource>();
			for (IPropertySet e : elems) {
				IElemSource<Point2d> src = e.get(Elements.UV).get(set);
				srcs.add(src == null ? Elements.NO_UV : src);
			}
			uvs.put(set, joinSources(srcs, counts));
		}
		if (!uvs.isEmpty())
			result.set(Elements.UV, uvs);
		return Elements.finalizeElements(result);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static IElemSource joinSources(List<IElemSource> srcs, List<Integer> counts)
	{
		IElemSource first = srcs.get(0);
		boolean same = first.isUnbounded();
		for (IElemSource src : srcs)
			same &= src == first;
		if (same)
			return first;
		int total = 0;
		for (int n : counts)
			total += n;
		IElemSource[] prims = new IElemSource[total];
		int ix = 0;
		for (int k = 0; k < srcs.size(); k++)
			for (int i = 0; i < counts.get(k); i++)
				prims[ix++] = srcs.get(k).getPrimSource(i);
		return new ElementFlattened(prims);
	}

	/** Adds the local geometry of this tree's nodes (placed by parent then local transform). */
	void collect(TransformInfo parent, int types, boolean all, List<GeomNodeUtil.QuickFlatten> out)
	{
		TransformInfo ti = d_xform.isIdentity() ? parent : parent.concatenate(d_xform);
		if (all ? d_geom != EmptyGeom.INSTANCE : d_geom.getNumPrims(types) > 0)
			out.add(new GeomNodeUtil.QuickFlatten(d_geom, ti, d_elems));
		for (IGeomNode child : getChildren()) {
			if (child instanceof AGeomNode)
				((AGeomNode) child).collect(ti, types, all, out);
			else
				for (GeomNodeUtil.QuickFlatten qf : child.quickFlatten(types))
					out.add(new GeomNodeUtil.QuickFlatten(qf.geom, ti.concatenate(qf.ti), qf.elements));
		}
	}

	/** The local geometries of all nodes (with any geometry, even without primitives). */
	private List<GeomNodeUtil.QuickFlatten> parts()
	{
		List<GeomNodeUtil.QuickFlatten> out = new ArrayList<GeomNodeUtil.QuickFlatten>();
		collect(TransformUtil.IDENTITY_INFO, 7, true, out);
		return out;
	}

	@Override
	public List<GeomNodeUtil.QuickFlatten> quickFlatten(int types)
	{
		List<GeomNodeUtil.QuickFlatten> out = new ArrayList<GeomNodeUtil.QuickFlatten>();
		collect(TransformUtil.IDENTITY_INFO, types, false, out);
		return out;
	}

	@Override
	public int getTotalNodeCount()
	{
		int n = 1;
		for (IGeomNode child : getChildren())
			n += child.getTotalNodeCount();
		return n;
	}

	@Override
	public IGeomNode bakeIfRecommended()
	{
		List<IGeomNode> children = new ArrayList<IGeomNode>();
		boolean changed = false;
		for (IGeomNode child : getChildren()) {
			IGeomNode nchild = child.bakeIfRecommended();
			children.add(nchild);
			changed |= nchild != child;
		}
		if (!d_xform.isIdentity() && children.isEmpty()) {
			TransformInfo ti = d_xform.getInfo();
			if (d_geom.getBakeTransform() || d_geom.getRetainingDOF().accept(ti.getMatrix()))
				return new GeomNodeLeaf(TransformUtil.IDENTITY, d_geom.transform(ti, 0),
					Elements.transform(d_elems, ti));
		}
		if (d_xform.isIdentity() && d_geom == EmptyGeom.INSTANCE && children.size() == 1)
			return children.get(0);
		return changed ? with(d_xform, d_geom, d_elems, children) : this;
	}

	@Override
	public IGeomNode prune()
	{
		List<IGeomNode> children = new ArrayList<IGeomNode>();
		for (IGeomNode child : getChildren()) {
			IGeomNode nchild = child.prune();
			if (!(nchild.isLeaf() && nchild.getLocalGeom() == EmptyGeom.INSTANCE))
				children.add(nchild);
		}
		IPropertySet elems = Elements.finalizeElements(d_elems);
		if (d_geom == EmptyGeom.INSTANCE && d_xform.isIdentity() && children.size() == 1)
			return children.get(0);
		if (children.equals(getChildren()) && elems.equals(d_elems))
			return this;
		return with(d_xform, d_geom, elems, children);
	}

	@Override
	public IGeomNode transform(TransformInfo ti)
	{
		return quickTransform(ti).bakeIfRecommended();
	}

	@Override
	public IDOF getDOF()
	{
		Set<IDOF> dofs = new LinkedHashSet<IDOF>();
		for (GeomNodeUtil.QuickFlatten qf : parts())
			dofs.add(qf.geom.getDOF());
		return IDOF.group(dofs);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IGeom.FoundPrimitive> result)
	{
		int offset = 0;
		for (GeomNodeUtil.QuickFlatten qf : parts()) {
			final int off = offset;
			IGeom geom = qf.ti.isIdentity() ? qf.geom : qf.geom.transform(qf.ti, 0);
			geom.find(test, (fp, c) -> result.mark(new IGeom.FoundPrimitive(fp.prim, fp.primIx + off), c));
			offset += qf.geom.getNumPrims(7);
		}
	}

	@Override
	public IGeomNode quickTransform(TransformInfo ti)
	{
		if (ti.isIdentity())
			return this;
		return with(ti.xform.concatenate(d_xform), d_geom, d_elems, getChildren());
	}

	@Override
	public IGeomNode applyLocalGeom(IGeom geom)
	{
		return with(d_xform, geom, d_elems, getChildren());
	}

	@Override
	public IGeomNode applyLocalTransform(ITransform xform)
	{
		return with(xform, d_geom, d_elems, getChildren());
	}

	@Override
	public IGeomNode applyLocalElements(IPropertySet elements)
	{
		return with(d_xform, d_geom, elements, getChildren());
	}

	/** New per-primitive sources of the local primitives, or null if none changed. */
	@SuppressWarnings("unchecked")
	private <T> IElemSource<T> mapLocal(IElemSource<T> src, ElemMapper<T> mapper)
	{
		int n = localCount();
		IElemSource<T>[] prims = new IElemSource[n];
		boolean changed = false;
		for (int i = 0; i < n; i++) {
			IElemSource<T> old = src.getPrimSource(i);
			prims[i] = mapper.apply(i, old);
			changed |= prims[i] != old;
		}
		return changed ? new ElementFlattened<T>(prims) : null;
	}

	/** The children with the mapping applied, their primitive indices following the local ones. */
	private interface ChildOp
	{
		IGeomNode apply(IGeomNode child, int offset);
	}

	private List<IGeomNode> mapChildren(ChildOp op, boolean[] changed)
	{
		List<IGeomNode> children = new ArrayList<IGeomNode>();
		int offset = localCount();
		for (IGeomNode child : getChildren()) {
			IGeomNode nchild = op.apply(child, offset);
			children.add(nchild);
			changed[0] |= nchild != child;
			offset += child.getNumPrims(7);
		}
		return children;
	}

	@Override
	public <T> IGeomNode applyElements(Elements.ElemProp<T> prop, ElemMapper<T> mapper)
	{
		boolean[] changed = { false };
		IPropertySet elems = d_elems;
		IElemSource<T> nsrc = mapLocal(d_elems.get(prop), mapper);
		if (nsrc != null) {
			elems = Elements.copyOf(d_elems);
			elems.set(prop, nsrc);
			changed[0] = true;
		}
		List<IGeomNode> children = mapChildren((child, off) -> child.applyElements(prop,
			(i, old) -> mapper.apply(i + off, old)), changed);
		return changed[0] ? with(d_xform, d_geom, elems, children) : this;
	}

	@Override
	public IGeomNode applyUVElements(String uvSet, ElemMapper<Point2d> mapper)
	{
		boolean[] changed = { false };
		IPropertySet elems = d_elems;
		Map<String, IElemSource<Point2d>> uvs = d_elems.get(Elements.UV);
		IElemSource<Point2d> src = uvs.get(uvSet);
		IElemSource<Point2d> nsrc = mapLocal(src == null ? Elements.NO_UV : src, mapper);
		if (nsrc != null) {
			Map<String, IElemSource<Point2d>> nuvs = new LinkedHashMap<String, IElemSource<Point2d>>(uvs);
			nuvs.put(uvSet, nsrc);
			elems = Elements.copyOf(d_elems);
			elems.set(Elements.UV, nuvs);
			changed[0] = true;
		}
		List<IGeomNode> children = mapChildren((child, off) -> child.applyUVElements(uvSet,
			(i, old) -> mapper.apply(i + off, old)), changed);
		return changed[0] ? with(d_xform, d_geom, elems, children) : this;
	}

	@Override
	public IGeomNode applyUVElements(UVMapper mapper)
	{
		boolean[] changed = { false };
		IPropertySet elems = d_elems;
		Map<String, IElemSource<Point2d>> uvs = d_elems.get(Elements.UV);
		Map<String, IElemSource<Point2d>> nuvs = new LinkedHashMap<String, IElemSource<Point2d>>(uvs);
		boolean local = false;
		for (Map.Entry<String, IElemSource<Point2d>> e : uvs.entrySet()) {
			String set = e.getKey();
			IElemSource<Point2d> nsrc = mapLocal(e.getValue(), (i, old) -> mapper.apply(set, i, old));
			if (nsrc != null) {
				nuvs.put(set, nsrc);
				local = true;
			}
		}
		if (local) {
			elems = Elements.copyOf(d_elems);
			elems.set(Elements.UV, nuvs);
			changed[0] = true;
		}
		List<IGeomNode> children = mapChildren((child, off) -> child.applyUVElements(
			(set, i, old) -> mapper.apply(set, i + off, old)), changed);
		return changed[0] ? with(d_xform, d_geom, elems, children) : this;
	}

	@Override
	public IGeomNode applyDefaultUVElements(Supplier<IElemSource<Point2d>> mapper)
	{
		boolean[] changed = { false };
		IPropertySet elems = d_elems;
		if (d_elems.get(Elements.UV).isEmpty() && localCount() > 0) {
			Map<String, IElemSource<Point2d>> nuvs = new LinkedHashMap<String, IElemSource<Point2d>>();
			nuvs.put("uvset", mapper.get());
			elems = Elements.copyOf(d_elems);
			elems.set(Elements.UV, nuvs);
			changed[0] = true;
		}
		List<IGeomNode> children = mapChildren((child, off) -> child.applyDefaultUVElements(mapper), changed);
		return changed[0] ? with(d_xform, d_geom, elems, children) : this;
	}

	@Override
	public <T> IGeomNode applyUniformProp(IPropertySet.Prop<T> prop, T value)
	{
		IPropertySet elems = Elements.copyOf(d_elems);
		elems.set(prop, value);
		boolean[] changed = { true };
		List<IGeomNode> children = mapChildren((child, off) -> child.applyUniformProp(prop, value), changed);
		return with(d_xform, d_geom, Elements.finalizeElements(elems), children);
	}

	@Override
	public IGeomNode initUVElements(IElemSource<Point2d> texGen)
	{
		Map<String, IElemSource<Point2d>> uvs = d_elems.get(Elements.UV);
		Map<String, IElemSource<Point2d>> nuvs = new LinkedHashMap<String, IElemSource<Point2d>>();
		for (String set : uvs.keySet())
			nuvs.put(set, texGen);
		if (nuvs.isEmpty())
			nuvs.put("uvset", texGen);
		IPropertySet elems = Elements.copyOf(d_elems);
		elems.set(Elements.UV, nuvs);
		boolean[] changed = { true };
		List<IGeomNode> children = mapChildren((child, off) -> child.initUVElements(texGen), changed);
		return with(d_xform, d_geom, elems, children);
	}

	@Override
	public Iterator<Map<String, IElemSource<Point2d>>> flatUVIterator()
	{
		List<Map<String, IElemSource<Point2d>>> result = new ArrayList<Map<String, IElemSource<Point2d>>>();
		Map<String, IElemSource<Point2d>> uvs = d_elems.get(Elements.UV);
		for (int i = 0, n = localCount(); i < n; i++) {
			Map<String, IElemSource<Point2d>> prim = new LinkedHashMap<String, IElemSource<Point2d>>();
			for (Map.Entry<String, IElemSource<Point2d>> e : uvs.entrySet())
				prim.put(e.getKey(), e.getValue().getPrimSource(i));
			result.add(Collections.unmodifiableMap(prim));
		}
		for (IGeomNode child : getChildren())
			child.flatUVIterator().forEachRemaining(result::add);
		return result.iterator();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof AGeomNode))
			return false;
		AGeomNode n = (AGeomNode) obj;
		return n.d_xform.equals(d_xform) && n.d_geom.equals(d_geom) && n.d_elems.equals(d_elems)
			&& n.getChildren().equals(getChildren());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_xform, d_geom, d_elems, getChildren());
	}
}
