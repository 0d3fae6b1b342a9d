/*
 * Gives a collection view of the elements of a backing collection that pass an IObjectFilter, or
 * that are instances of a given class. Each iteration is delegated to a new FilteredIterator.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public class FilteredCollection<T> extends AbstractCollection<T>
{
    /**
     * A value of -1 means not yet counted; the first size() call counts the elements and reuses
     * that count afterwards.
     */
    private int d_size = -1;
    private final Collection<?> d_objs;
    private IObjectFilter<T> d_filter;
    

    public FilteredCollection(Collection<?> objs, IObjectFilter<T> filter)
    {
        d_objs = objs;
        d_filter = filter;
    }
    
    public FilteredCollection(Collection<?> objs, Class<T> type)
    {
        d_objs = objs;
        // This constructor wraps the class in a TypeFilter, so elements are selected by type
        // alone.
        d_filter = new TypeFilter<T>(type);
    }
    
    
    public Iterator<T> iterator()
    {
        return new FilteredIterator<T>(d_objs, d_filter);
    }

    public int size()
    {
        if (d_size == -1)
        {
            d_size = 0;
            Iterator<T> it = iterator();
            while (it.hasNext())
            {
                d_size++;
                it.next();
            }
        }
        return d_size;
    }


}
