/*
 * Gives a Set view, through AbstractSet, of the backing elements that pass an IObjectFilter or
 * match a class. FilteredIterator does the selection, and the size is counted once and then
 * reused.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class FilteredSet<T> extends AbstractSet<T>
{
    /**
     * A value of -1 means not yet counted; size() fills this in by walking a fresh iterator.
     */
    private int d_size = -1;
    private final Collection<?> d_objs;
    private IObjectFilter<T> d_filter;
    

    public FilteredSet(Collection<?> objs, IObjectFilter<T> filter)
    {
        d_objs = objs;
        d_filter = filter;
    }
    
    public FilteredSet(Collection<?> objs, Class<T> type)
    {
        d_objs = objs;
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
