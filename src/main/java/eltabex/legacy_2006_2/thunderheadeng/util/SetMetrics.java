/*
 * Groups objects into HashSets keyed by each object's exact runtime class, stored in a Hashtable.
 * add, remove and contains use only obj.getClass(), so each one touches a single bucket. filter
 * and getNum gather the objects whose class is assignable to any of the given classes. isExclusive
 * reports whether every stored class falls under the given ones.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class SetMetrics
{
    /**
     * A key exists only while its set holds at least one object, because removeEntry drops a set
     * once it is empty.
     */
    private final Hashtable<Class, Set<Object>> d_hash = new Hashtable<Class, Set<Object>>();
    
    public SetMetrics(Collection s)
    {
        for (Object o : s)
        {
            add(o);
        }
    }
    
    public SetMetrics()
    {
        // Passing an empty set makes the no-argument instance start with no entries.
        this(Collections.EMPTY_SET);
    }
    
    public void add(Object obj)
    {
        // A null obj throws NullPointerException at getClass.
        addEntry(obj.getClass(), obj);
    }
    
    public boolean contains(Object obj)
    {
        // Only the exact-class bucket is searched, so a subclass instance is not found under its
        // superclass.
        Set<Object> vals = d_hash.get(obj.getClass());
        if (vals != null)
        {
            return vals.contains(obj);
        }
                
        return false;
    }
    
    public void remove(Object obj)
    {
        removeEntry(obj.getClass(), obj);
    }
    
    public void clear()
    {
        d_hash.clear();
    }
    
    private void removeEntry(Class clazz, Object obj)
    {
        Set<Object> vals = d_hash.get(clazz);
        if (vals == null)
        {
            return; // Already gone
        }
        
        // An emptied class entry is dropped so isExclusive no longer counts it.
        vals.remove(obj);
        if (vals.isEmpty())
        {
            d_hash.remove(clazz);
        }
    }
    
    private void addEntry(Class clazz, Object obj)
    {
        Set<Object> objs = d_hash.get(clazz);
        if (objs == null)
        {
            objs = new HashSet<Object>();
            d_hash.put(clazz, objs);
        }
        
        objs.add(obj);
    }
    
    @SuppressWarnings("unchecked")
    public <T> Set<T> filter(Class<? extends T>... clazzes)
    {
        // found is a HashSet, so an object that matches several given classes counts once; for
        // example, filter(Number.class, Integer.class) over a single Integer yields a set of size
        // 1.
        Set<T> found = new HashSet<T>();
        for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet())
        {
            for (Class<? extends T> clazz: clazzes)
            {
                if (clazz.isAssignableFrom(entry.getKey()))
                {
                    for (Object o : entry.getValue())
                    {
                        found.add(clazz.cast(o));
                    }
                }
            }
        }
        
        return found;
    }

	public int getNum(Class... clazzes) 
	{
		return filter(clazzes).size();
	}
    
    public boolean isExclusive(Class... clazzes)
    {
        // isPresent stays false for an empty map, so an empty SetMetrics is never exclusive.
        // Holding an Integer and a String, isExclusive(Number.class) returns false when it reaches
        // the String key.
        boolean isPresent = false;
        for (Class key : d_hash.keySet())
        {
            boolean keyIsPresent = false;
            for (Class clazz : clazzes)
            {
                if (clazz.isAssignableFrom(key))
                {
                    keyIsPresent = true;
                    break;
                }
            }
            
            if (!keyIsPresent)
            {
                return false;
            }
            
            isPresent = true;
        }
        
        return isPresent;
    }
}
