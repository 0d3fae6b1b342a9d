// Stand-in for the maker's thunderheadeng geometry library (not available): search test that
// finds the boxes touching a given box, within a tolerance.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Tests bounds against a box with both grown by a tolerance, see {@link AABox#test(AABox, double)}.
 */
public class AABoxTest implements ITest<AABox>
{
	private final AABox d_box;
	private final double d_tol;

	public AABoxTest(AABox box, double tol)
	{
		d_box = box;
		d_tol = tol;
	}

	@Override
	public Containment test(AABox bb)
	{
		return d_box.test(bb, d_tol);
	}
}
