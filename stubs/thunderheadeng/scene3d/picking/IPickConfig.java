// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): one set of pickable objects with its clipping region.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * A set of pickable objects searched together, with the clipping region that limits its hits.
 */
public interface IPickConfig {

	/** The region hits must lie in; intersections outside it are dropped. */
	public ConvexHull getClippingRegion();

	/**
	 * Marks the pickables whose bounds pass the test. A quick search may leave out objects that
	 * are costly to find.
	 */
	public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick);
}
