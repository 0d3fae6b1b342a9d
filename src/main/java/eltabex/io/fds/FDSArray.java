package eltabex.io.fds;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stores an array of any number of dimensions in one flat Object array, with the first index
 * varying fastest. For dimensions {3,4}, the multipliers are {1,3} and (2,1) maps to flat slot
 * 2+3=5 of 12. Whole-array queries such as isEmpty, isFrontPacked, equals and hashCode all scan
 * this flat storage.
 */
public class FDSArray<T> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final int[] d_dimensions;
	private final int[] d_dimMults;
	private final Object d_array;
	
	// makes a dense array with all null slots
	public FDSArray(int[] dimensions) {
		this(null, dimensions);
	}
	
	// makes a dense array with all slots set to a value
	public FDSArray(T initialElem, int[] dimensions) {
		assert (dimensions.length > 0);
		
		d_dimensions = dimensions;
		d_dimMults = new int[dimensions.length];
		
		// Each multiplier is the product of all earlier dimensions: mult[0]=1, mult[1]=dims[0],
		// mult[2]=dims[0]*dims[1], and so on.
		for (int i = 0; i < d_dimMults.length; ++i) {
			int mult = 1;
			int multIx = dimensions.length-i-1;
			for (int j = multIx-1; j >= 0; --j) {
				mult *= dimensions[j];
			}
			d_dimMults[multIx] = mult;
		}
		
		// The last multiplier times the last dimension gives the product of all dimensions.
		int numElements = d_dimMults[dimensions.length-1]*dimensions[dimensions.length-1];
		
		d_array = Array.newInstance(Object.class, numElements);
		// Every slot receives the same object reference.
		if (initialElem != null) {
			for (int i = 0; i < numElements; ++i)
				Array.set(d_array, i, initialElem);
		}
	}
	
	// makes a dense array one dimensionally with a list of elements
	public FDSArray(Collection<? extends T> elements) {
		this(new int[] { elements.size() });
		int i = 0;
		for (T e : elements) {
			set(i++, e);
		}
	}
	
	public FDSArray(
			@SuppressWarnings("unchecked") T... elements) {
		this(new int[] { elements.length });
		for (int i = 0; i < elements.length; ++i) {
			set(i, elements[i]);
		}
	}
	
	public boolean isEmpty() {
		final int len = Array.getLength(d_array);
		for (int i = 0; i < len; ++i) {
			if (Array.get(d_array, i) != null)
				return false;
		}
		return true;
	}
	
	/**
	 * True when slot 0 is filled, the filled run stays within the first dimension's length, and
	 * every slot after the run is null. For dimensions {3,2}, [a,b,null,null,null,null] passes,
	 * while [a,null,b,...] fails.
	 */
	public boolean isFrontPacked() {
		if (getTotalLength() == 0 || Array.get(d_array, 0) == null)
			return false;
		int ix = 1;
		final int nonNullLimit = Math.min(getDimensions()[0], getTotalLength());
		while (ix < nonNullLimit) {
			if (Array.get(d_array, ix++) == null)
				break;
		}
		while (ix < getTotalLength()) {
			if (Array.get(d_array, ix++) != null)
				return false;
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public List<T> getFrontPackedValsAsList() {
		if (!isFrontPacked()) {
			assert(false);
			return Collections.EMPTY_LIST;
		}
		
		List<T> valsList = new ArrayList<T>();
		int i = 0;
		
		while (i < getDimensions()[0] && Array.get(d_array, i) != null) {
			valsList.add((T) Array.get(d_array, i++));
		}
		
		return valsList;
	}
	
	/**
	 * arr must hold at least getTotalLength() slots; values are copied in flat order.
	 */
	public T[] toFlatArray(T[] arr) {
		for (int i = 0; i < getTotalLength(); ++i) {
			@SuppressWarnings("unchecked")
			T val = (T) Array.get(d_array, i);
			arr[i] = val;
		}
		
		return arr;
	}
	
	public int[] getDimensions() {
		return d_dimensions;
	}
	
	public void set(T elem, int... ixes) {
		assert(ixes.length == d_dimensions.length);
		assert(isIndexValid(ixes));
		
		int ix = getGlobalIx(ixes);
		Array.set(d_array, ix, elem);
	}
	
	@SuppressWarnings("unchecked")
	public T get(int... ixes) {
		assert(ixes.length == d_dimensions.length);
		assert(isIndexValid(ixes));
		
		int ix = getGlobalIx(ixes);
		return (T) Array.get(d_array, ix);
	}
	
	@SuppressWarnings("unchecked")
	public void set(int beginIx, T...elements) {
		for (int i = 0; i < elements.length; ++i) {
			Array.set(d_array, i + beginIx, elements[i]);
		}
	}
	
	public void set(int beginIx, List<? extends T> elements) {
		for (int i = 0; i < elements.size(); ++i) {
			Array.set(d_array, i + beginIx, elements.get(i));
		}
	}
	
	public int getTotalLength() {
		return Array.getLength(d_array);
	}
	
	/**
	 * Only the combined flat index is checked against the storage size, not each index against its
	 * own dimension.
	 */
	public boolean isIndexValid(int... ixes) {
		final int gix = getGlobalIx(ixes);
		return(gix >= 0 && gix < Array.getLength(d_array));
	}
	
	private int getGlobalIx(int...subixes) {
		assert(subixes.length == d_dimensions.length);
		
		int ix = 0;
		for (int i = 0; i < subixes.length; ++i) {
			ix += subixes[i]*d_dimMults[i];
		}
		return ix;
	}
	
	/**
	 * Returns the backing array itself, so writes to it change this object.
	 */
	public Object getBaseArray() {
		return d_array;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object obj) {
		if (!(obj instanceof FDSArray))
			return false;
		
		final FDSArray<T> arr = (FDSArray<T>) obj;
		
		if (!Arrays.equals(d_dimensions, arr.d_dimensions))
			return false;
		
		// compare each corresponding element
		for (int i = 0; i < getTotalLength(); ++i) {
			T o1 = (T) Array.get(d_array, i);
			T o2 = (T) Array.get(arr.d_array, i);
			boolean equal = (o1 == null ? o2 == null : o1.equals(o2));
			if (!equal)
				return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// The cast holds because the storage was created as an Object array.
		return 31 * Arrays.hashCode(d_dimensions) + Arrays.hashCode((Object[]) d_array);
	}

	/**
	 * Always the opposite of isEmpty.
	 */
	public boolean containsNonNull() {
		final int len = Array.getLength(d_array);
		for (int i = 0; i < len; ++i) {
			Object val = Array.get(d_array, i);
			if (val != null)
				return true;
		}
		return false;
	}
	
}
