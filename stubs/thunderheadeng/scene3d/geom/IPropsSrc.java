// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the display properties of the primitives of a geometry, by primitive index.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

/**
 * Display properties by primitive index (the geometry's getNumPrims(7) order). Iteration gives
 * the properties in index order (endless for a source that applies to any number of primitives).
 */
public interface IPropsSrc extends Serializable, Iterable<IPrimProps>
{
	public IPrimProps get(int ix);

	/**
	 * @return how many primitives from start on (at most max) have the properties of primitive
	 *   start
	 */
	public int getUniformCount(int start, int max);

	/** @return the properties of primitives start to start+count-1. */
	public IPropsSrc subset(int start, int count);
}
