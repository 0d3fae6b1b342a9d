// Stand-in for the maker's thunderheadeng geometry library (not available): element data kept as one source per primitive, so single primitives can be replaced.
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.geom.IPrimProps;

/** Element data as an array with the source of each primitive. */
public class ElementFlattened<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final IElemSource<T>[] d_prims;

	/** @param prims the source of each primitive (each used as its primitive 0); not copied */
	public ElementFlattened(IElemSource<T>[] prims)
	{
		d_prims = prims;
	}

	/** @return the live array of per-primitive sources. */
	public IElemSource<T>[] getArray()
	{
		return d_prims;
	}

	@Override
	public boolean isUnbounded()
	{
		return false;
	}

	@Override
	public int getNumPrims()
	{
		return d_prims.length;
	}

	@Override
	public IElemSource<T> getPrimSource(int ix)
	{
		return d_prims[ix];
	}

	@Override
	public T getPrimElement(int ix)
	{
		return d_prims[ix].getPrimElement(0);
	}

	@Override
	public void generatePrim(int ix, Point3d[] corners, Vector3d normal, Elements.Orient orient, IPrimProps props,
		List<? super T> result)
	{
		d_prims[ix].generatePrim(0, corners, normal, orient, props, result);
	}

	@Override
	public IElemSource<T> subset(int start, int count)
	{
		if (start == 0 && count == d_prims.length)
			return this;
		if (start < 0 || count < 0 || start + count > d_prims.length)
			throw new IndexOutOfBoundsException("primitives " + start + "+" + count + " of " + d_prims.length);
		return new ElementFlattened<>(Arrays.copyOfRange(d_prims, start, start + count));
	}

	@Override
	public IElemSource<T> mapElements(UnaryOperator<T> op)
	{
		IElemSource<T>[] prims = d_prims.clone();
		boolean changed = false;
		for (int m = 0; m < prims.length; m++) {
			prims[m] = d_prims[m].mapElements(op);
			changed |= prims[m] != d_prims[m];
		}
		return changed ? new ElementFlattened<>(prims) : this;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this
			|| (obj instanceof ElementFlattened && Arrays.equals(d_prims, ((ElementFlattened<?>) obj).d_prims));
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(d_prims);
	}
}
