// Stand-in for the maker's thunderheadeng library (not available): an iterator that converts each element of another iterator with a function.
package thunderheadeng.util;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Iterates over the source iterator's elements converted by a function; remove goes to the source.
 */
public class MappedIterator<S, T> implements Iterator<T>
{
	private final Iterator<? extends S> d_source;
	private final Function<? super S, ? extends T> d_map;

	public MappedIterator( Iterator<? extends S> source, Function<? super S, ? extends T> map )
	{
		d_source = source;
		d_map = map;
	}

	@Override
	public boolean hasNext()
	{
		return d_source.hasNext();
	}

	@Override
	public T next()
	{
		return d_map.apply( d_source.next() );
	}

	@Override
	public void remove()
	{
		d_source.remove();
	}
}
