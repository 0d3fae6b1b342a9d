// Stand-in for the maker's thunderheadeng geometry library (not available): an object whose
// geometry can be read and replaced.
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * Source of editable geometry.
 */
public interface IMutableGeomSrc
{
	IGeomNode getGeom();

	void setGeom(IGeomNode geom);
}
