// Stand-in for the maker's thunderheadeng geometry library (not available): a geometry tree node without children.
package thunderheadeng.geometry.objs.node;

import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

/**
 * A node holding only its local geometry and elements.
 */
public class GeomNodeLeaf extends AGeomNode
{
	private static final long serialVersionUID = 1L;

	public GeomNodeLeaf(ITransform xform, IGeom geom, IPropertySet elements)
	{
		super(xform, geom, elements);
	}

	@Override
	public List<IGeomNode> getChildren()
	{
		return Collections.emptyList();
	}
}
