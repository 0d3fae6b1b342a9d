package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;

/**
 * Base of the primitives: a primitive is its own single part.
 */
public abstract class APrimitive implements IPrimitive
{
	private static final long serialVersionUID = 1L;

	/** The type bit of this primitive: 1 face, 2 curve, 4 point. */
	protected abstract int getPrimType();

	/** A primitive takes any transform as itself. */
	@Override
	public IGeom transform(Matrix4d xform, XformOp op)
	{
		// The op is ignored; a primitive is always transformed as a whole.
		return transform(xform);
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform)
	{
		return false;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	@Override
	public int getNumPrims(int types)
	{
		// The types value is a bit mask. Example: a curve (2) with types 3 gives 3 & 2 = 2, so it
		// counts as 1.
		return (types & getPrimType()) != 0 ? 1 : 0;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		prims.add(this);
		return prims;
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
		// The bounds are computed into a new box, and only a positive containment marks this
		// primitive.
		Containment c = test.test(getBoundingBox(new AABox()));
		if (c.positive)
			result.mark(this, c);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		// Asking for all means every primitive is wholly included, so it is marked INSIDE.
		result.mark(this, Containment.INSIDE);
	}
}
