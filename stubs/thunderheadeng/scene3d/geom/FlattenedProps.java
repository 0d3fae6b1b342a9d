// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): display properties stored one per primitive.
package thunderheadeng.scene3d.geom;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/** One properties entry per primitive, in order. The given array is kept, not copied. */
public class FlattenedProps implements IPropsSrc
{
	private static final long serialVersionUID = 1L;

	private final IPrimProps[] d_props;

	public FlattenedProps(IPrimProps... props)
	{
		d_props = props;
	}

	@Override
	public IPrimProps get(int ix)
	{
		return d_props[ix];
	}

	@Override
	public int getUniformCount(int start, int max)
	{
		int end = Math.min(d_props.length, start + max);
		int m = start + 1;
		while (m < end && Objects.equals(d_props[m], d_props[start]))
			++m;
		return Math.max(0, Math.min(m, end) - start);
	}

	@Override
	public IPropsSrc subset(int start, int count)
	{
		return new FlattenedProps(Arrays.copyOfRange(d_props, start, start + count));
	}

	@Override
	public Iterator<IPrimProps> iterator()
	{
		return Arrays.asList(d_props).iterator();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof FlattenedProps && Arrays.equals(d_props, ((FlattenedProps) obj).d_props));
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(d_props);
	}
}
