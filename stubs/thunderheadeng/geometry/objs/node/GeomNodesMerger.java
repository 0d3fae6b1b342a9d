// Stand-in for the maker's thunderheadeng geometry library (not available): joins several geometry trees into one, keeping their primitive order.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/**
 * Collects trees; finish() gives one tree whose primitives are those of the added trees in the
 * order added.
 */
public class GeomNodesMerger
{
	private final List<IGeomNode> d_nodes = new ArrayList<IGeomNode>();

	/** @param numPrims the number of the tree's primitives the caller's per-primitive data covers */
	public void add(IGeomNode node, int numPrims)
	{
		d_nodes.add(node);
	}

	public IGeomNode finish()
	{
		if (d_nodes.isEmpty())
			return GeomNodeUtil.EMPTY_NODE;
		if (d_nodes.size() == 1)
			return d_nodes.get(0);
		return GeomNodeUtil.newNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, d_nodes);
	}
}
