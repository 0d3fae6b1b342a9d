// Stand-in for the maker's thunderheadeng geometry library (not available): a node of a geometry tree (local transform, local geometry with per-primitive elements, child nodes).
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IPropertySet;

/**
 * An immutable geometry tree node. The node's local transform places both its local geometry
 * and its children in the parent's space. Primitive indices of a node run over its local
 * geometry first, then over each child in order. The local elements (see {@link Elements}) hold
 * per-primitive data of the local geometry.
 */
public interface IGeomNode extends Serializable
{
	/** Maps the element source of one primitive to its new source. */
	public interface ElemMapper<T>
	{
		public IElemSource<T> apply(int primIx, IElemSource<T> oldElem);
	}

	/** Maps the texture coordinate source of one primitive in one set to its new source. */
	public interface UVMapper
	{
		public IElemSource<Point2d> apply(String uvSet, int primIx, IElemSource<Point2d> oldElem);
	}

	public ITransform getLocalTransform();

	public IGeom getLocalGeom();

	public IPropertySet getLocalElements();

	public List<IGeomNode> getChildren();

	/** @return true if the node has no children. */
	public boolean isLeaf();

	/** The number of primitives of the given types in the whole tree. */
	public int getNumPrims(int types);

	/** Grows aabb by the tree's bounds (in the parent's space) and returns it. */
	public AABox getBoundingBox(AABox aabb);

	/** @return true if any geometry of the tree is a shell. */
	public boolean isShell();

	/** The local element source of the property (of a flattened node: of the whole tree). */
	public <T> IElemSource<T> getElements(Elements.ElemProp<T> prop);

	/** The whole tree as one leaf: transforms applied, geometry grouped, elements joined. */
	public IGeomNode flatten();

	/** As flatten(); options are reserved. */
	public IGeomNode flatten(int options);

	/** The local geometries of the tree that have primitives of the types, with their transforms. */
	public List<GeomNodeUtil.QuickFlatten> quickFlatten(int types);

	/** The number of nodes in the tree. */
	public int getTotalNodeCount();

	/** The tree with transforms baked into geometry where the geometry keeps its kind. */
	public IGeomNode bakeIfRecommended();

	/** The tree without empty nodes and without element properties at their defaults. */
	public IGeomNode prune();

	/** The tree moved by the transform, baked into geometry where that keeps its kind. */
	public IGeomNode transform(TransformInfo ti);

	/** The transforms all geometry of the tree takes without changing kind. */
	public IDOF getDOF();

	/** Marks the primitives (placed in the parent's space) whose bounds pass the test. */
	public void find(ITest<AABox> test, IResult<? super IGeom.FoundPrimitive> result);

	/**
	 * The tree as one leaf for picking; in wireframe mode faces are replaced by their outlines.
	 *
	 * @param validateProgress run before the work (may throw to cancel), or null
	 */
	public IGeomNode getPickable(Runnable validateProgress, boolean wireframe);

	/** The tree placed by the extra transform (applied after the local one). */
	public IGeomNode quickTransform(TransformInfo ti);

	public IGeomNode applyLocalGeom(IGeom geom);

	public IGeomNode applyLocalTransform(ITransform xform);

	public IGeomNode applyLocalElements(IPropertySet elements);

	/** Changes the property's element of each primitive of the tree. */
	public <T> IGeomNode applyElements(Elements.ElemProp<T> prop, ElemMapper<T> mapper);

	/** Changes the sources of one texture coordinate set (created if missing). */
	public IGeomNode applyUVElements(String uvSet, ElemMapper<Point2d> mapper);

	/** Changes the sources of every texture coordinate set. */
	public IGeomNode applyUVElements(UVMapper mapper);

	/** Gives nodes without texture coordinate sets a default "uvset" from the supplier. */
	public IGeomNode applyDefaultUVElements(Supplier<IElemSource<Point2d>> mapper);

	/** Sets the property to the same value on every node of the tree. */
	public <T> IGeomNode applyUniformProp(IPropertySet.Prop<T> prop, T value);

	/** Sets every texture coordinate set (or "uvset" if there is none) to the generator. */
	public IGeomNode initUVElements(IElemSource<Point2d> texGen);

	/** The texture coordinate sources of each primitive of the tree, by set name. */
	public Iterator<Map<String, IElemSource<Point2d>>> flatUVIterator();
}
