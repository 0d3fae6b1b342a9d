/*
 * Walks several iterables one after another as one iteration, skipping any that are empty.
 * update() is called by each public method and moves on to the next iterable only once the current
 * iterator is used up, so the source iterables are opened lazily, in order.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Arrays;
import java.util.Iterator;

/**
 * This class is a compositing iterator.
 * 
 * @param <E> The base type of elements returned by this iterator
 */
public class CompositeIterator<E> implements Iterator<E>
{
	private Iterator<? extends Iterable<? extends E>> d_collIt;
	private Iterator<? extends E> d_currIt;

	public CompositeIterator(Iterable<? extends E>... collections)
	{
		this(Arrays.asList(collections));
	}
	
	public CompositeIterator(Iterable<? extends Iterable<? extends E>> collections)
	{
		d_collIt = collections.iterator();
		d_currIt = null;
	}

	protected void update()
	{
		if (d_currIt != null && d_currIt.hasNext())
			return;

		// Cleared first so that, when no later iterable has elements, hasNext reports false.
		d_currIt = null;
		while (d_collIt.hasNext())
		{
			Iterator<? extends E> it = d_collIt.next().iterator();
			if (it.hasNext())
			{
				d_currIt = it;
				break;
			}
		}
	}

	@Override
	public boolean hasNext()
	{
		update();
		return d_currIt != null;
	}

	@Override
	public E next()
	{
		update();
		// At the end this returns null rather than throwing NoSuchElementException.
		return d_currIt == null ? null : d_currIt.next();
	}

	@Override
	public void remove()
	{
		update();
		if (d_currIt != null)
			d_currIt.remove();
	}
}
