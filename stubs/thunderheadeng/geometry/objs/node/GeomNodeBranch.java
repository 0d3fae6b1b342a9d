// Stand-in for the maker's thunderheadeng geometry library (not available): a geometry tree node with child nodes.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

/**
 * A node with local geometry and child nodes, all placed by its local transform.
 */
public class GeomNodeBranch extends AGeomNode
{
	private static final long serialVersionUID = 1L;

	private final List<IGeomNode> d_children;

	public GeomNodeBranch(ITransform xform, IGeom geom, IPropertySet elements,
		Collection<? extends IGeomNode> children)
	{
		super(xform, geom, elements);
		d_children = Collections.unmodifiableList(new ArrayList<IGeomNode>(children));
	}

	@Override
	public List<IGeomNode> getChildren()
	{
		return d_children;
	}
}
