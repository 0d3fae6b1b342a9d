// Stand-in for the maker's thunderheadeng geometry library (not available): factories and helpers for geometry tree nodes.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.SolidGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

/**
 * Node factories.
 */
public class GeomNodeUtil
{
	/** The node without geometry. */
	public static final GeomNodeLeaf EMPTY_NODE = new GeomNodeLeaf(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE);

	/** A local geometry of a tree with its full transform and its elements. */
	public static class QuickFlatten
	{
		public final IGeom geom;
		public final TransformInfo ti;
		public final IPropertySet elements;

		public QuickFlatten(IGeom geom, TransformInfo ti, IPropertySet elements)
		{
			this.geom = geom;
			this.ti = ti;
			this.elements = elements;
		}
	}

	public static GeomNodeLeaf newNode(IGeom geom)
	{
		return new GeomNodeLeaf(TransformUtil.IDENTITY, geom, Elements.NONE);
	}

	/** @param elements null for none */
	public static GeomNodeLeaf newNode(IGeom geom, IPropertySet elements)
	{
		return new GeomNodeLeaf(TransformUtil.IDENTITY, geom, elements);
	}

	public static GeomNodeLeaf newNode(ITransform xform, IGeom geom)
	{
		return new GeomNodeLeaf(xform, geom, Elements.NONE);
	}

	public static GeomNodeLeaf newNode(ITransform xform, IGeom geom, IPropertySet elements)
	{
		return new GeomNodeLeaf(xform, geom, elements);
	}

	public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements,
		Collection<? extends IGeomNode> children)
	{
		return AGeomNode.make(xform, geom, elements, children == null ? null : new ArrayList<IGeomNode>(children));
	}

	/** A node holding the given nodes as children. */
	public static IGeomNode newNode(Collection<? extends IGeomNode> children)
	{
		return newNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, children);
	}

	/** The tree with every shell geometry marked as a solid. */
	public static IGeomNode solidify(IGeomNode node)
	{
		IGeom geom = node.getLocalGeom();
		IGeom ngeom = geom.isShell() && geom.getNumPrims(1) > 0 ? new SolidGeom(geom) : geom;
		List<IGeomNode> children = new ArrayList<IGeomNode>();
		boolean changed = ngeom != geom;
		for (IGeomNode child : node.getChildren()) {
			IGeomNode nchild = solidify(child);
			children.add(nchild);
			changed |= nchild != child;
		}
		return changed ? newNode(node.getLocalTransform(), ngeom, node.getLocalElements(), children) : node;
	}
}
