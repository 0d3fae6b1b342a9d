package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/****************************************
 * Provides an encapsulated sort indexing. Once a collection of 
 * objects is sorted, this classes retains a mapping from indexes 
 * to objects and vice-versus.
 * 
 * <p>
 * This class assumes that the collection will not be modified outside
 * of this class, thus the objects are cached for the sake of performance.
 * </p>
 */
public class SortCache<T> implements Serializable, Iterable<T>
{
		static final long serialVersionUID = 1L;

	////////////////////////////////////////////////////////////////

	private Map<T,Integer> d_objIxMap;
	private ArrayList<T>   d_ixObjMap;

	////////////////////////////////////////////////////////////////

	public SortCache(Collection<? extends T> objs, Comparator<T> sorter)
	{ this(theUtil.sort(sorter, objs));
	} //end of ctor
	
	public SortCache(Collection<? extends T> sortedObjs)
	{ this(sortedObjs, true);
	} //end of ctor
	
	/**
	 * Indexes follow the iteration order of sortedObjs. If an object appears twice, its map entry
	 * keeps the last index while the list keeps both copies, so indexOf and get disagree for it.
	 */
	public SortCache(Collection<? extends T> sortedObjs, boolean useIdentity)
	{ int ix = 0;
	
		// With the default identity map, indexOf only finds the same instance; an equal copy
		// returns -1.
		d_objIxMap = useIdentity ?
			new IdentityHashMap<T,Integer>(sortedObjs.size()) :
			new HashMap<T,Integer>(sortedObjs.size());
		d_ixObjMap = new ArrayList<T>(sortedObjs.size());
		
			for(T obj : sortedObjs) 
			{	d_objIxMap.put(obj, ix++);
				d_ixObjMap.add(obj);
			} //end of for() Objects
			
			//@perf strip out extra space 
			d_ixObjMap.trimToSize();

	} //end of ctor

	////////////////////////////////////////////////////////////////

	/** Get Object from cached collection.
	 * 
	 * @param index
	 * 				Index for
	 * 				which to obtain Object 
	 * @return 	Object
	 */
	public T get(int index) 
	{ return d_ixObjMap.get(index);
	} //end of get()

	////////////////////////////////////////////////////////////////

	/** Get index for a given object.
	 * 
	 * @param obj 
	 * 					Object
	 * @return 	Index of object;
	 * 					-1 if object cannot be found
	 */
	public int indexOf(T obj)
	{ Integer ix = d_objIxMap.get(obj);

		return ( ix == null ) ? -1 : ix.intValue(); 
	} //end of indexOf()

	////////////////////////////////////////////////////////////////
	
	/** Find object with custom sort without constructing another SortCache.
	 */
	public int find(T obj, Comparator<T> comp) {return theUtil.binarySearch(d_ixObjMap, obj, comp);} 
	
	/** Same as find(), but provide an object that normal Comparators can
	  * handle.
	  */
	public int findGeneric(Object obj, Comparator<Object> comp) {return theUtil.binarySearch(d_ixObjMap, obj, comp);} 
	
	////////////////////////////////////////////////////////////////

	/** Get size of collection.
	 * 
	 * @return 	Size of collection
	 */
	public int size()
	{ return d_ixObjMap.size();
	} //end of size()

	////////////////////////////////////////////////////////////////
	
	@Override 
	public Iterator<T> iterator() { return d_ixObjMap.iterator(); } 
	
	////////////////////////////////////////////////////////////////	

}
