package eltabex.legacy_2012_1.thunderheadeng.util;

import java.math.BigInteger;
import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * A collection of elements with no duplicates.  The elements are unsorted.
 * 
 * Modelled after <tt>java.util.HashSet</tt>, with elements removed and queried directly
 * using reference equality.  Thus, one could have two equal <tt>FooObj</tt>s in a bag, so
 * long as they were not the same instance.  Iteration order will be based on hash order.
 * 
 * <p>
 * 
 * Should not be used with mutable objects!
 * 
 * @param <E> The type of element to compare.
 */
public class Bag<E> 
	extends AbstractCollection<E>
{

	// Placed in the slot of a removed element so that probe sequences stay intact.
	private Object d_removeMark;
	/**
	 * Removal marks count toward the load, and a rehash clears them.
	 */
	private int d_removeMarkCount;
	
	private static final int SZ_INIT = 17;
	
	private Object[] d_data = new Object[SZ_INIT];
	
	// Maximum load factor before rehash() is called.
	// Rehash when the used slots exceed d_data.length * d_loadFactor.
	private double d_loadFactor;
	
	private int d_size;
	
	public Bag() {
		d_removeMark = new Object();
		d_removeMarkCount = 0;
		d_loadFactor = 0.49;
		d_size = 0;
	}
		
	public boolean add(E elem) 
	{	
		if(elem == null)
			throw new NullPointerException();
		
		// Removal marks count as used slots. With load 0.49, a table of 17 rehashes once 9 slots
		// are taken, since 9 > 8.33.
		if(d_size + d_removeMarkCount > d_data.length * d_loadFactor) {
			d_data = rehash(this);
		}
		
		if(!contains(elem)) {
			d_data[probeForInsertIx(d_data, elem)] = elem;
			d_size++;
			return true;
		} else {
			return false;
		}
	}

	public void clear() 
	{
		d_data = new Object[SZ_INIT];
		d_size = 0;
		d_removeMarkCount = 0;
	}
	
	public boolean remove(Object elem) 
	{
		return remove(this, find(d_data, elem));
	}
	
	private static boolean remove(Bag b, int ix) 
	{
		if(ix != -1) {
			// A mark rather than null, so find keeps probing past this slot to later elements of
			// the same probe chain.
			b.d_data[ix] = b.d_removeMark;
			b.d_removeMarkCount++;
			b.d_size--;
			return true;
		} else {
			return false;
		}
	}
	
	public boolean contains(Object elem) {
		return find(d_data, elem) != -1;
	}
	
	// find a free probe pos in data for element.
	private static int probeForInsertIx(Object[] data, Object elem) {
		      int ix = Math.floorMod(elem.hashCode(), data.length);
		      int it = 1;
		      // Stops only at null. Marked slots are not reused and stay until the next rehash.
		      while(data[ix] != null) {
		          ix = (ix + it * it) % data.length;
		          it++;
		      }
		      
		      return ix;
	}
	
  // Search Obj[] data for probe position of elem.
  // Returns -1 if elem not found in data.
	private static int find(Object[] data, Object elem) {
		if(elem == null)
			return -1;
		
		      int ix = Math.floorMod(elem.hashCode(), data.length);
		      int it = 1;
		      // Matches by reference, not equals().
		      while(data[ix] != elem) {
		    	  if(data[ix] == null) {
		    		  return -1;
		    	  }
		    	  ix = (ix + it * it) % data.length;
		          	  it++;
		      }
		      
		      return ix;
	}
	
	private static Object[] rehash(Bag b) {
		// For example, a length of 17 gives 33, and the next prime is 37.
		String strLen = Integer.toString(b.d_data.length * 2 - 1);

		// Pick the next prime number greater than 2 * d_data.length - 1.
		int szNext = new BigInteger(strLen)
			.nextProbablePrime().intValue();
		
		Object[] newData = new Object[szNext];
		Iterator it = iterator(b);
		while(it.hasNext()) {
			Object o = it.next();
			newData[probeForInsertIx(newData, o)] = o;			
		}
		
		// Only live elements were copied, so no marks remain.
		b.d_removeMarkCount = 0;
		
		return newData;
	}
	
	public Iterator<E> iterator() {
		return iterator(this);
	}
	
	private static <E> Iterator<E> iterator(final Bag b) {
		
		return new Iterator<E>() {
			
			int ix = findNext(0);
			int current = -1;
			
			private int findNext(int start) 
			{
				for(int i = start; i < b.d_data.length; i++) {
					if(b.d_data[i] != null && b.d_data[i] != b.d_removeMark)
						return i;
				}
				return b.d_data.length;
			}
			
			public boolean hasNext() {
				return ix < b.d_data.length;
			}
			
			@SuppressWarnings("unchecked")
			public E next() {
				current = ix;
				ix = findNext(current  + 1);
				assert(b.d_data[current] != null);
				return (E) b.d_data[current];
			}

			public void remove() {
				// Marks the slot just returned by next().
				Bag.remove(b, current);
			}
		};
	} 
	
	public int size() {
	    return d_size;
	  }

}
