/*
 * Walks a collection and yields only the elements that are instances of the filter's type and for
 * which shouldFilter returns false. One matching element is always fetched ahead, so hasNext just
 * reports whether another match was found.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.Collection;
import java.util.Iterator;

public class FilteredIterator<T> implements Iterator<T>
{
    private final Iterator<?> d_it;
    private IObjectFilter<T> d_filter;
    private boolean d_hasNext = true;
    private T d_next;
    

    public FilteredIterator(Collection<?> objs, IObjectFilter<T> filter)
    {
        d_it = objs.iterator();
        d_filter = filter;
        // Fetching ahead in the constructor makes hasNext correct before the first next() call.
        prefetchNext();
    }
    
    private void prefetchNext()
    {
        if (!d_it.hasNext())
        {
            d_hasNext = false;
            d_next = null;
            return;
        }
        
        while (d_it.hasNext())
        {
            Object o = d_it.next();
            // The && stops early, so shouldFilter is never called for objects of another type; for
            // example, with type Integer a String is skipped directly.
            if (d_filter.getType().isInstance(o) && !d_filter.shouldFilter(o))
            {
                d_next = d_filter.getType().cast(o);
                return;
            }
        }

        d_hasNext = false;
        d_next = null;
    }
    
    
    public boolean hasNext()
    {
        return d_hasNext;
    }

    public T next()
    {
        // The current element is saved before fetching ahead, because fetching ahead overwrites
        // d_next.
        final T next = d_next;
        prefetchNext();
        return next;
    }

    public void remove()
    {
        // The backing iterator has already moved past the returned element, so remove cannot
        // target it.
        throw new UnsupportedOperationException();
    }
    
    
}
