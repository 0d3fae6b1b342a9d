// Stand-in for the maker's thunderheadeng geometry library (not available): builds the element data of a run of primitives from pieces.
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts element sources together, primitive range after primitive range, into one source.
 * Primitives without data of their own get the default source.
 */
public class ElementBuilder<T>
{
	private final IElemSource<T> d_defVal;
	private final List<IElemSource<T>> d_srcs = new ArrayList<>();
	private final List<Integer> d_counts = new ArrayList<>();
	private int d_numPrims = 0;

	/** @param defVal the source of primitives not given any (finish's result when empty) */
	public ElementBuilder(IElemSource<T> defVal)
	{
		d_defVal = defVal;
	}

	/** Appends the first count primitives of src (src for each of them if unbounded). */
	public void add(IElemSource<T> src, int count)
	{
		if (count <= 0)
			return;
		d_srcs.add(src);
		d_counts.add(count);
		d_numPrims += count;
	}

	/** @return the number of primitives added so far. */
	public int getNumPrims()
	{
		return d_numPrims;
	}

	/**
	 * @return the source of all primitives added: a single piece as it is, one source repeated as
	 * that source (or uniform), else the primitives' sources side by side
	 */
	public IElemSource<T> finish()
	{
		if (d_srcs.isEmpty())
			return d_defVal;
		IElemSource<T> first = d_srcs.get(0);
		boolean same = true;
		for (IElemSource<T> src : d_srcs)
			same &= src == first;
		if (same && first.isUnbounded())
			return first;
		if (d_srcs.size() == 1 && first.getNumPrims() == d_numPrims)
			return first;

		@SuppressWarnings("unchecked")
		IElemSource<T>[] prims = new IElemSource[d_numPrims];
		int ix = 0;
		for (int m = 0; m < d_srcs.size(); m++) {
			IElemSource<T> src = d_srcs.get(m);
			int count = d_counts.get(m);
			for (int n = 0; n < count; n++)
				prims[ix++] = src.getPrimSource(n);
		}
		IElemSource<T> prim = prims[0];
		for (IElemSource<T> p : prims)
			if (p != prim)
				return new ElementFlattened<>(prims);
		return prim.isUnbounded() ? prim : new ElementUniform<>(prim);
	}
}
