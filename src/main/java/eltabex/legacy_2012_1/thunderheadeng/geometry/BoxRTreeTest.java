package eltabex.legacy_2012_1.thunderheadeng.geometry;

/**
 * An R-Tree test using a non-AABox for searching.
 */
@Deprecated
public class BoxRTreeTest implements RTree.IRTreeTest
{
    private final Box3d d_box;
    public BoxRTreeTest(Box3d box)  { d_box = box; }
    /**
     * Forwards to the deprecated int result of Box3d.contains(AABox).
     */
    @Override public int testContainment(AABox bb) { return d_box.contains(bb); }
    public Box3d getBox() { return d_box; }
}
