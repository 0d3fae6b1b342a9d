package eltabex.legacy_2012_1.thunderheadeng.geometry;

import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;

/**
 * Tests bounds against a box with both grown by a tolerance, see {@link AABox#test(AABox, double)}.
 */
public class AABoxTest implements ITest<AABox>
{
	private final AABox d_box;
	private final double d_tol;

	public AABoxTest(AABox box, double tol)
	{
		// The box is held by reference, so later changes to it change what test reports.
		d_box = box;
		d_tol = tol;
	}

	@Override
	public Containment test(AABox bb)
	{
		return d_box.test(bb, d_tol);
	}
}
