package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.IHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.JavaHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.PtrHasher;

/**
 * A simple but slow Set implementation that wraps a list.
 * Really just an adapter pattern combined with a strategy
 * pattern, in order to allow customizable hashers.
 */
public class ListSet<T> extends AbstractSet<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Keeps insertion order. Every operation is a linear scan, so add, remove and contains take
     * O(n).
     */
    private final List<T> d_elements;
    private final IHasher<T> d_hasher;

    /**
     * Only used by serialization. Fields stay null until they are read back.
     */
    @SuppressWarnings("unused")
    private ListSet()
    {
        d_elements = null;
        d_hasher = null;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == this)
        {
            return true;
        }

        // Any Set can compare equal, but matching uses this set's hasher, so equality may not be
        // symmetric with the other set.
        if(!(o instanceof Set))
        {
            return false;
        }

        @SuppressWarnings("unchecked")
        Set<T> set = (Set<T>)o;

        if(this.size() != set.size())
        {
            return false;
        }
        else
        {
            // With equal sizes and no duplicates here, every element having a match means the sets
            // are equal. For example, {a,b} and {a,c} differ on b.
            for(T element : d_elements)
            {
                boolean foundEqual = false;

                for(Object otherElement : set)
                {
                    if(d_hasher.equal(element, otherElement))
                    {
                        foundEqual = true;
                        break;
                    }
                }

                if(!foundEqual)
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Summing makes the hash independent of order, so the same elements in any order hash the
        // same.
        int hash = 0;

        for(T element : d_elements)
        {
            hash += d_hasher.hash(element);
        }

        return hash;
    }

    @Override
    public boolean add(T o)
    {
        // Duplicates are judged by the hasher, so the list never holds two elements it considers
        // equal.
        if(!contains(o))
        {
            return d_elements.add(o);
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean remove(Object o)
    {
        for(int i = 0; i < d_elements.size(); i++)
        {
            T element = d_elements.get(i);

            if(d_hasher.equal(element, o))
            {
                // Removes only the first match; with no duplicates, that is the only one.
                d_elements.remove(i);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean contains(Object o)
    {
        for(T element : d_elements)
        {
            if(d_hasher.equal(element, o))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void clear()
    {
        d_elements.clear();
    }

    @Override
    public Object[] toArray()
    {
        return d_elements.toArray();
    }

    @Override
    public <T2> T2[] toArray(T2[] array)
    {
        return d_elements.toArray(array);
    }

    @Override
    public Iterator<T> iterator()
    {
        return d_elements.iterator();
    }

    @Override
    public int size()
    {
        return d_elements.size();
    }

	public eltabex.legacy_2012_1.thunderheadeng.util.ListSet convert()
	{
		// A pointer-based hasher becomes identity comparison, and every other hasher becomes
		// equals/hashCode comparison.
		@SuppressWarnings("unchecked")
		IHasher<T> hasher = 
			(d_hasher instanceof PtrHasher<?>) ? (IHasher<T>) IdentityHasher.INSTANCE : (IHasher<T>) JavaHasher.INSTANCE;
		return new eltabex.legacy_2012_1.thunderheadeng.util.ListSet<T>(hasher, d_elements);
	}
}
