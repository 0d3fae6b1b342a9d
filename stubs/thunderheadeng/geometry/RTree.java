// Stand-in for the maker's thunderheadeng geometry library (not available): r-tree of objects
// keyed by double precision axis aligned boxes.
package thunderheadeng.geometry;

/**
 * 3D bounding volume hierarchy of objects with {@link AABox} bounds.
 */
public class RTree<T> extends ARTree<T, AABox>
{
	private static final long serialVersionUID = -1731202112810510243L;

	public RTree()
	{
	}
}
