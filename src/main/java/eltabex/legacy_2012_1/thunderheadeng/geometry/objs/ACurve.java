package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

/**
 * Base of the curve primitives.
 */
public abstract class ACurve extends APrimitive implements ICurve
{
	private static final long serialVersionUID = 1L;

	@Override
	protected int getPrimType()
	{
		// Type bit 2; getNumPrims counts a curve when the mask has 2.
		return 2;
	}
}
