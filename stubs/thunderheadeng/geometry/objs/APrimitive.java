// Stand-in for the maker's thunderheadeng geometry library (not available): shared behaviour of single primitives (one primitive, searched and collected as itself).
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * Base of the primitives: a primitive is its own single part.
 */
abstract class APrimitive implements IPrimitive
{
	private static final long serialVersionUID = 1L;

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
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
		return (types & getPrimType()) != 0 ? 1 : 0;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		return offset > 0 ? Collections.<Byte>emptyIterator()
			: Collections.singleton((byte) getPrimType()).iterator();
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		prims.add(this);
		return prims;
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		Containment c = test.test(getBoundingBox(new AABox()));
		if (c.positive)
			result.mark(new FoundPrimitive(this, 0), c);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		result.mark(this, Containment.INSIDE);
	}
}
