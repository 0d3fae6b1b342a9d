/*
 * Adapts a BoundingSphere to RTree.IRTreeTest, answering each box query with the sphere's
 * deprecated int contains() result.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

@Deprecated
public
    class
BoundingSphereRTreeTest
implements
    RTree.IRTreeTest
{
    private final BoundingSphere d_sphere;

    public
        BoundingSphereRTreeTest(BoundingSphere sphere)
    {
        d_sphere = sphere;
    }

    @Override
    public int testContainment(AABox bb)
    {
        return d_sphere.contains(bb);
    }
}
