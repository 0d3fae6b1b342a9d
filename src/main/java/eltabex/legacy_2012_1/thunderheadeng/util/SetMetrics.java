package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Keeps track of a set of objects and their types, and provides convenient
  * analysis and iteration methods.
  */
public class SetMetrics implements Serializable
{
		public static final long serialVersionUID = 1L;

	public interface IFilter<T>
	{	boolean objectPasses(T obj);
		Class<? extends T>[] getClazzes();
		/** Returns true if these filters were modified at all */
		boolean reset();
	} //end of sub-class IFilter
	public static abstract class AFilter<T> implements IFilter<T>
	{	
        private final Class<? extends T>[] d_clazzes;

		public AFilter(Class<? extends T>... clazzes) { d_clazzes = clazzes; }
		@Override public Class<? extends T>[] getClazzes() { return d_clazzes; }
	} //end of sub-class AFilter
	public static final class DefFilter<T> extends AFilter<T>
	{	
        public DefFilter(Class<? extends T>... clazzes) {super(clazzes);} 
        @Override public final boolean objectPasses(T obj) {return true;} 
        @Override public boolean reset() {return false;}
    } //end of sub-class DefFilter
	
	/**
	 * Objects are grouped by their exact runtime class, so a subclass instance lands under its own
	 * key and is never stored under a superclass key.
	 */
	private final Hashtable<Class,Set<Object>> d_hash;
	private final boolean d_identityHashes;
	
	public SetMetrics()
	{	this(Collections.EMPTY_SET);
	} //end of Constructor
	
	public SetMetrics(Collection s)
	{	this(s, true);
	} //end of Constructor
	
	public SetMetrics(boolean identityHashes)
	{	this(Collections.EMPTY_SET, identityHashes);
	} //end of Constructor
	
	public SetMetrics(Collection s, boolean identityHashes)
	{	d_hash = new Hashtable<Class,Set<Object>>();
		d_identityHashes = identityHashes;
		// Each element goes through add(), so a null element throws from getClass() and duplicates
		// are kept once per the chosen set semantics.
		for(Object o : s) add(o);
	} //end of Constructor
	
	/**
	 * With identityHashes true, two equal but distinct objects are both kept; with false, only the
	 * first of a group of equal objects is kept.
	 */
	protected <T> Set<T> newSet() {return d_identityHashes ? new LinkedIdentityHashSet<T>() : new LinkedHashSet<T>();} 
	
	public boolean add(Object obj) { return addEntry(obj.getClass(), obj); }
	
	public boolean contains(Object obj)
	{	Set<Object> vals = d_hash.get(obj.getClass());
		if (vals!=null) return vals.contains(obj);
		return false;
	} //end of contains()
	
	public boolean remove(Object obj)
	{	return removeEntry(obj.getClass(), obj); 
	} //end of remove()
	
	public void clear() {d_hash.clear();}
	
	private boolean removeEntry(Class clazz, Object obj)
	{	Set<Object> vals = d_hash.get(clazz); //find out all values with same key
		if (vals==null) return false;
		boolean removed = vals.remove(obj);
		// An emptied bucket is dropped so that isExclusive() never sees a class key with no
		// objects behind it.
		if (vals.isEmpty()) d_hash.remove(clazz);
		return removed;
	} //end of removeEntry()
	
	private boolean addEntry(Class clazz, Object obj)
	{	//add object to hash
		Set<Object> objs = d_hash.get(clazz); //find out all values with same key
		if (objs==null)
		{	objs = newSet();
			d_hash.put(clazz, objs);
		}
		return objs.add(obj);
	} //end of addEntry()
	
	public <T> Set<T> filter(Class<? extends T>... clazzes)
	{	return filter(new DefFilter<T>(clazzes));
	} //end of filter()
	
	/**
	 * An object is tested once for every listed class it is assignable to; found is a set, so it
	 * is returned once, but objectPasses may run more than once on it.
	 */
	public <T> Set<T> filter(IFilter<T> c)
	{	Set<T> found = newSet();
		for(Map.Entry<Class, Set<Object>> entry : d_hash.entrySet())
		{	for(Class<? extends T> clazz : c.getClazzes())
				if (clazz.isAssignableFrom(entry.getKey())) 
					for(Object o : entry.getValue())
					{	T obj = clazz.cast(o); 
						if (c.objectPasses(obj)) found.add(obj);
					} //end of for() each object
		} //end of for() each key-value pair
		return found;
	} //end of filter()
	
	public <T> boolean isEmpty(IFilter<T> c)
	{	for(Map.Entry<Class, Set<Object>> entry : d_hash.entrySet())
		{	for(Class<? extends T> clazz : c.getClazzes())
				if (clazz.isAssignableFrom(entry.getKey())) 
					for(Object o : entry.getValue())
						if (c.objectPasses(clazz.cast(o))) return false;
		} //end of for() each key-value pair
		return true;
	} //end of isEmpty()
	
	/**
	 * Unlike filter(), overlapping classes count an object once per matching class, so
	 * getNum(Number.class, Integer.class) with one Integer stored returns 2.
	 */
	public <T> int count(IFilter<T> c)
	{	int count = 0;
		for(Map.Entry<Class, Set<Object>> entry : d_hash.entrySet())
		{	for(Class<? extends T> clazz : c.getClazzes())
				if (clazz.isAssignableFrom(entry.getKey())) 
					for(Object o : entry.getValue())
						if (c.objectPasses(clazz.cast(o))) ++count;
		} //end of for() each key-value pair
		return count;
	} //end of count()
	
	public int getNum(Class... clazzes) {return count(new DefFilter(clazzes));}
	
	public boolean isEmpty()
	{	for(Collection coll : d_hash.values())
			if (!coll.isEmpty()) return false;
		return true;
	} //end of isEmpty()
	
	/**
	 * Object.class matches every key, so the first test means exactly one object is stored in
	 * total.
	 */
	public boolean isExclusiveSingle(Class clazz) {return getNum(Object.class) == 1 && getNum(clazz) == 1;} 
	
	/**
	 * Returns false when nothing is stored, because isPresent only turns true after at least one
	 * key has been checked.
	 */
	public boolean isExclusive(Class... clazzes)
	{	boolean isPresent = false;
		for(Class key : d_hash.keySet())
		{	boolean keyIsPresent = false;
			for(Class clazz : clazzes)
				if (clazz.isAssignableFrom(key))
				{	keyIsPresent = true;
					break;
				} //end of if()
			if (!keyIsPresent) return false;
			isPresent = true;
		} //end of for() each key
		return isPresent;
	} //end of isExclusive()
} //end of class SetMetrics
