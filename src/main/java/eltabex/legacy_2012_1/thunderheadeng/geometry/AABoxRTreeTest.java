/*
 * Wraps one AABox as an R-tree containment test, answering through the box's integer containment
 * check with a small tolerance.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

@Deprecated
public class AABoxRTreeTest implements RTree.IRTreeTest {
	
	private final AABox d_box;
	
	public AABoxRTreeTest( final AABox box ){
		d_box = box;
	}
	
	@Override
	public int testContainment( final AABox bb ){
		// Both boxes grow by 1.0e-6 first, so boxes separated by up to 2e-6 still overlap.
		return d_box.contains( bb, 1.0e-6 );
	}
}
