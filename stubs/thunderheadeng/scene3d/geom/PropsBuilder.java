// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): builds the display properties of a geometry primitive by primitive, keeping runs of equal properties together.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Collects properties in primitive order as runs of equal properties; finalizeProps() gives the
 * most compact source.
 */
public class PropsBuilder implements IPropsSrc
{
	private static final long serialVersionUID = 1L;

	/** The properties of each run. */
	private final ArrayList<IPrimProps> d_props = new ArrayList<>();
	/** d_starts[i] is the first primitive of run i; d_starts[runs] is the primitive count. */
	private int[] d_starts = new int[] { 0 };

	/** Adds one primitive. */
	public void add(IPrimProps props)
	{
		add(props, 1);
	}

	/** Adds count primitives with the same properties. */
	public void add(IPrimProps props, int count)
	{
		if (count <= 0)
			return;
		int runs = d_props.size();
		if (runs > 0 && Objects.equals(d_props.get(runs - 1), props)) {
			d_starts[runs] += count;
			return;
		}
		if (d_starts.length < runs + 2)
			d_starts = Arrays.copyOf(d_starts, Math.max(4, 2 * (runs + 2)));
		d_props.add(props);
		d_starts[runs + 1] = d_starts[runs] + count;
	}

	/** Adds the first count primitives of src. */
	public void add(IPropsSrc src, int count)
	{
		for (int m = 0; m < count;) {
			int ucount = Math.max(1, src.getUniformCount(m, count - m));
			add(src.get(m), ucount);
			m += ucount;
		}
	}

	/** @return the number of primitives added. */
	public int size()
	{
		return d_starts[d_props.size()];
	}

	private int runOf(int ix)
	{
		if (ix < 0 || ix >= size())
			throw new IndexOutOfBoundsException("Primitive " + ix + " of " + size());
		int run = Arrays.binarySearch(d_starts, 0, d_props.size() + 1, ix);
		return run >= 0 ? run : -run - 2;
	}

	@Override
	public IPrimProps get(int ix)
	{
		return d_props.get(runOf(ix));
	}

	@Override
	public int getUniformCount(int start, int max)
	{
		if (start >= size())
			return 0;
		return Math.min(max, d_starts[runOf(start) + 1] - start);
	}

	@Override
	public IPropsSrc subset(int start, int count)
	{
		PropsBuilder builder = new PropsBuilder();
		for (int m = start, end = start + count; m < end;) {
			int ucount = getUniformCount(m, end - m);
			builder.add(get(m), ucount);
			m += ucount;
		}
		return builder.finalizeProps();
	}

	/** @return the properties: uniform for one run, flattened when no run is longer than one, else this builder. */
	public IPropsSrc finalizeProps()
	{
		int runs = d_props.size();
		if (runs == 1)
			return new UniformProps(d_props.get(0));
		if (runs == size())
			return new FlattenedProps(d_props.toArray(new IPrimProps[runs]));
		d_props.trimToSize();
		d_starts = Arrays.copyOf(d_starts, runs + 1);
		return this;
	}

	@Override
	public Iterator<IPrimProps> iterator()
	{
		return new Iterator<IPrimProps>() {
			private int d_ix = 0;
			private int d_run = 0;

			@Override
			public boolean hasNext()
			{
				return d_ix < size();
			}

			@Override
			public IPrimProps next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				while (d_starts[d_run + 1] <= d_ix)
					++d_run;
				++d_ix;
				return d_props.get(d_run);
			}
		};
	}
}
