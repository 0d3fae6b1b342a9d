// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the same display properties for every primitive.
package thunderheadeng.scene3d.geom;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;

/** One set of properties for any number of primitives. */
public class UniformProps implements IPropsSrc
{
	private static final long serialVersionUID = 1L;

	private final IPrimProps d_props;
	/** Number of primitives, or -1 for any number. */
	private final int d_count;

	public UniformProps(IPrimProps props)
	{
		this(props, -1);
	}

	private UniformProps(IPrimProps props, int count)
	{
		d_props = props;
		d_count = count;
	}

	@Override
	public IPrimProps get(int ix)
	{
		return d_props;
	}

	@Override
	public int getUniformCount(int start, int max)
	{
		return d_count < 0 ? max : Math.max(0, Math.min(max, d_count - start));
	}

	@Override
	public IPropsSrc subset(int start, int count)
	{
		return new UniformProps(d_props, count);
	}

	@Override
	public Iterator<IPrimProps> iterator()
	{
		return d_count < 0 ? Stream.generate(() -> d_props).iterator() : Collections.nCopies(d_count, d_props).iterator();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof UniformProps && Objects.equals(d_props, ((UniformProps) obj).d_props)
			&& d_count == ((UniformProps) obj).d_count);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_props) + d_count;
	}
}
