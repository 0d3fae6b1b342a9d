// Stand-in for the maker's thunderheadeng geometry library (not available): r-tree of objects
// keyed by float axis aligned boxes.
package thunderheadeng.geometry;

/**
 * 3D bounding volume hierarchy of objects with {@link AABoxf} bounds.
 */
public class RTreef<T> extends ARTree<T, AABoxf>
{
	private static final long serialVersionUID = -3303163840570523229L;

	public RTreef()
	{
	}

	public RTreef(int minFill, int maxFill)
	{
		super(minFill, maxFill);
	}
}
