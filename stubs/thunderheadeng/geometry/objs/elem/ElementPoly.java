// Stand-in for the maker's thunderheadeng geometry library (not available): stored element values for the corners of one polygon.
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.geom.IPrimProps;

/** The elements of the corners of a single polygon primitive, loop by loop. */
public class ElementPoly<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final T[] d_elems;

	public ElementPoly(T[] elems)
	{
		d_elems = elems;
	}

	@Override
	public boolean isUnbounded()
	{
		return false;
	}

	@Override
	public int getNumPrims()
	{
		return 1;
	}

	@Override
	public IElemSource<T> getPrimSource(int ix)
	{
		if (ix != 0)
			throw new IndexOutOfBoundsException("primitive " + ix + " of 1");
		return this;
	}

	/** @return the first corner's element. */
	@Override
	public T getPrimElement(int ix)
	{
		getPrimSource(ix);
		return d_elems[0];
	}

	/** Corners beyond the stored ones (a triangulated face) repeat the last element. */
	@Override
	public void generatePrim(int ix, Point3d[] corners, Vector3d normal, Elements.Orient orient, IPrimProps props,
		List<? super T> result)
	{
		for (int n = 0; n < corners.length; n++)
			result.add(d_elems[Math.min(n, d_elems.length - 1)]);
	}

	@Override
	public IElemSource<T> mapElements(UnaryOperator<T> op)
	{
		T[] elems = d_elems.clone();
		boolean changed = false;
		for (int m = 0; m < elems.length; m++) {
			elems[m] = op.apply(d_elems[m]);
			changed |= elems[m] != d_elems[m];
		}
		return changed ? new ElementPoly<>(elems) : this;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof ElementPoly && Arrays.equals(d_elems, ((ElementPoly<?>) obj).d_elems));
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(d_elems);
	}
}
