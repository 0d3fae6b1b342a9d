package eltabex.legacy_2012_1.thunderheadeng.geometry;

/**
 * 2D RTree intersection test for a ConvexHull.
 * 
 *
 */
@Deprecated
public class ConvexHullRTreeTest implements RTree.IRTreeTest {
    private final ConvexHull d_ch;
    
    /**
     * Create an inclusion test object for a ConvexHull.
     */
    public ConvexHullRTreeTest(ConvexHull ch) {
        d_ch = ch;
    }

    /**
     * Is the given bounding box contained within the hull?
     * @return the containment result reported by the hull for the box.
     */
    @Override
    public int testContainment(AABox bb) {
        // The hull decides the meaning of the returned code; this test only forwards the box, so
        // it shares the hull passed in at construction.
        return d_ch.contains(bb);
    }

}
