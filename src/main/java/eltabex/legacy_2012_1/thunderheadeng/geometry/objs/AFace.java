package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

/**
 * Base of the face primitives.
 */
public abstract class AFace extends APrimitive implements IFace
{
	private static final long serialVersionUID = 1L;

	@Override
	protected int getPrimType()
	{
		// Type bit 1; getNumPrims counts a face when the mask has 1.
		return 1;
	}
}
