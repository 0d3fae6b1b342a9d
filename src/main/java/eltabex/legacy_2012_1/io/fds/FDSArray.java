package eltabex.legacy_2012_1.io.fds;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An FDS formatted array.  For those frequent cases where your data represents
 * an FDS-style array.
 * <p>
 * An array object that supports basic, FDS-specific array operations.
 * This array can have any number of dimensions, each with non-negative values.
 * Each dimension must have one or more elements.
 * </p>
 */
public class FDSArray<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Length of each dimension, in the order the indexes are given to get and set.
     */
    private final int[] d_dimensions;
    /**
     * Stride of each dimension in the flat array: the first index varies fastest. For dimensions
     * {3,4,2} the strides are {1,3,12}, so (2,1,1) lands at 2*1 + 1*3 + 1*12 = 17.
     */
    private final int[] d_dimMults;
    /**
     * Flat backing array of Object holding every element; its length is the product of all
     * dimensions.
     */
    private final Object d_array;

    /**
     * Creates a new FDS array with the specified dimensions and filled with nulls.
     * @param dimensions array dimensions
     */
    public FDSArray( int[] dimensions )
    {
        this( null, dimensions );
    }

    /**
     * Creates a new FDS array with the specified initial value, repeated many times and
     * with the specified dimensions.
     * @param initialVal initial value
     * @param dimensions array dimensions
     */
    public FDSArray( T initialVal, int[] dimensions )
    {
        // A zero-length dimension array would make the indexing below go to -1, so at least one
        // dimension is required.
        assert( dimensions.length > 0 );
        // The caller's array is kept, not copied, so later changes to it alter the shape this
        // object reports.
        d_dimensions = dimensions;
        d_dimMults = new int[ dimensions.length ];
        for( int i=0; i<d_dimMults.length; i++ )
        {
            int mult = 1;
            // Filled from the last dimension down; each stride is the product of every dimension
            // before it, so stride 0 is always 1.
            int multIx = dimensions.length - i - 1;
            for( int j=multIx-1; j>=0; j-- )
                mult *= dimensions[j];
            d_dimMults[multIx] = mult;
        }
        // Last stride times last length is the product of all dimensions: {3,4,2} gives 12 * 2 =
        // 24 elements.
        int numElements = d_dimMults[dimensions.length-1] * dimensions[dimensions.length-1];
        d_array = Array.newInstance( Object.class, numElements );
        // A null initial value leaves the slots null, which is the default for a new Object array.
        if( initialVal != null )
        {
            for( int i=0; i<numElements; i++ )
                Array.set( d_array, i, initialVal );
        }
    }

    /**
     * Creates an FDS array containing a 1D array of the specified values.  Also fills in the
     * values.
     * @param vals the array values
     */
    public FDSArray( Collection<? extends T> vals )
    {
        // Builds a 1D array sized to the collection, then copies its elements in iteration order.
        this( new int[] { vals.size() } );

        int i = 0;
        for( T val: vals )
            set( i++, val );
    }

    /**
     * Creates an FDS array containing a 1D array of the specified values.  Also fills in the
     * values.
     * @param vals the array values
     */
    public FDSArray( T... vals )
    {
        this( new int[] { vals.length } );

        for( int i = 0; i < vals.length; i++ )
            set( i, vals[ i ]  );
    }

    /**
     * Check FDS array to determine if all values are null.
     * @return true if empty, false if not
     */
    public boolean isEmpty()
    {
        int len = Array.getLength( d_array );
        for( int i=0; i<len; i++ )
        {
            if( Array.get( d_array, i ) != null )
                return false;

        }
        return true;    // All elements are null
    }

    /**
     * Check if array is packed in the front.  This means that the first n values are set,
     * and the remaining values are null.  Most arrays in FDS are of this form.  In general
     * valid destrination arrays that accept values from source arrays are also of this type.
     * @return true if front packed, false if not
     */
    public boolean isFrontPacked()
    {
        // The first element must be set; an all-null or zero-length array is not front packed.
        if( getTotalLength() == 0 || Array.get( d_array, 0 ) == null ) return false;

        // Only the first dimension's span may hold the leading run of values; everything after
        // that run must be null.
        int nonNullLimit = Math.min( getDimensions()[0], getTotalLength() );
        int ix;
        // Walks the leading non-null run. Because ix++ runs inside the condition, ix also moves
        // past the first null it finds, so the while loop below starts one slot beyond it.
        for( ix = 1; ix<nonNullLimit && Array.get( d_array, ix++ ) != null; );
        while( ix<getTotalLength() )
        {
            if( Array.get( d_array, ix++ ) != null ) return false;
        }
        return true;
    }

    /**
     * Gets the front-packed values as a list.  That is, values from the very beginning of the array
     * are retrieved and stored in a list.
     * @return specified values
     */
    public List<T> getFrontPackedValsAsList()
    {
        // Callers are expected to check isFrontPacked first. With assertions off, this returns an
        // empty, unmodifiable list instead of failing.
        if( !isFrontPacked() ) {
            assert( false );
            return Collections.emptyList();
        }
        List<T> valsList = new ArrayList<T>();
        int i=0;
        // Stops at the first null or at the end of the first dimension, whichever comes first.
        while( i<getDimensions()[0] && Array.get( d_array, i ) != null )
        {
            @SuppressWarnings("unchecked")
            T val = (T)Array.get( d_array, i++ );
            valsList.add( val );
        }
        return valsList;
    }

    /**
     * Convert this array to a 1D array.  The specified array must have
     * a sufficient number of elements to hold this arrays elements.
     * This version of the method has type safety and requires a given
     * array.  This ensures the destination array has compatible types.
     * @param arr array to store 1D array into
     * @return the given array filled with the data
     */
    public T[] toFlatArray( T[] arr )
    {
        // The destination must hold at least getTotalLength() elements, or an
        // ArrayIndexOutOfBoundsException is thrown.
        for( int i=0; i<getTotalLength(); i++ )
        {
            @SuppressWarnings("unchecked")
            T val = (T)Array.get( d_array, i );
            arr[ i ] = val;
        }
        return arr;
    }

    /**
     * Gets the dimensions.  Each index from 0 to n indicates the ith dimension,
     * the value at that index is the length of that dimension.
     * @return dimensions
     */
    public int[] getDimensions()
    {
        // This returns the internal array, so callers must not modify it.
        return d_dimensions;
    }

    /**
     * Set value in FDS array.
     * <p>
     * For a 3D FDS array x, setting x(1,2,3) = T requires that this be called from Java as
     * set( T, new int[] { 1, 2, 3 } ).
     * </p>
     * @param val value
     * @param ixes indexes to assign value to
     */
    public void set( T val, int[] ixes )
    {
        // These checks run only with assertions enabled; without them, an out-of-range index can
        // still land inside the flat array on another element, or throw from Array.set.
        assert( ixes.length == d_dimensions.length );
        assert( isIndexValid( ixes ) );

        int ix = getGlobalIx( ixes );
        Array.set( d_array, ix, val );
    }

    /**
     * Get array value at the specified indexes.
     * @param ixes indexes of the element, one per dimension
     * @return array element
     */
    @SuppressWarnings("unchecked")
    public T get( int... ixes )
    {
        assert( ixes.length == d_dimensions.length );
        assert( isIndexValid( ixes ) );

        int ix = getGlobalIx( ixes );
        return (T)Array.get( d_array, ix );
    }

    /**
     * Set the values for a number of consecutive elements of the FDS array.
     * Values are placed starting at the given global index, and any previous values are
     * overwritten.
     * @param beginIx global index of the first element to write
     * @param vals values to write into array
     */
    public void set( int beginIx, T... vals )
    {
        // beginIx is a flat index, not a per-dimension index, so writes can continue past the end
        // of one row into the next.
        for( int i=0; i<vals.length; i++ )
        {
            Array.set( d_array, i + beginIx, vals[i] );
        }
    }

    /**
     * Set the values for a number of consecutive elements of the FDS array.
     * Values are placed starting at the given global index, and any previous values are
     * overwritten.
     * @param beginIx global index of the first element to write
     * @param vals values to write into array
     */
    public void set( int beginIx, List<? extends T> vals )
    {
        for( int i=0; i<vals.size(); i++ )
        {
            Array.set( d_array, i+beginIx, vals.get(i) );
        }
    }

    /**
     * Get the total number of array elements along all dimensions of array.
     * @return array length
     */
    public int getTotalLength()
    {
        return Array.getLength( d_array );
    }

    /**
     * Determine if specified index is valid.
     * @param ixes indexes to check
     * @return true if index is valid, false if not
     */
    public boolean isIndexValid( int... ixes )
    {
        // Only the combined flat index is bounds-checked; a single subscript past its own
        // dimension still passes if the sum stays in range. For {3,4}, (5,0) maps to 5 and is
        // reported valid.
        int gix = getGlobalIx( ixes );
        return gix >= 0 && gix < Array.getLength( d_array );
    }


    /**
     * Gets the global index for value at particular index of this FDS array.
     * Should not be used in normal code.  Set() and get() do all their magic internally
     * and shouldn't require external caclulation of the global index.
     * Returns:
     * ix(0)*mult(0) + ix(1)*mult(1) + ix(2)*mult(2) + ... + ix(n-1)*mult(n-1)
     * where,
     * mult(0) = 1
     * mult(1) = length(0)
     * mult(2) = length(0)*length(1)
     * mult(k) = length(0)*length(1)* ... *length(k-1)
     *
     * @param subixes sub-indices for each dimension
     * @return global index
     */
    private int getGlobalIx( int... subixes )
    {
        assert( subixes.length == d_dimensions.length );

        int ix = 0;
        for( int i=0; i<subixes.length; i++ )
        {
            ix += subixes[i]*d_dimMults[i];
        }
        return ix;
    }

    /**
     * Gets the base array containing the elements for this FDS array.
     * @return the flat backing array
     */
    public Object getBaseArray()
    {
        return d_array;
    }


    @Override
    public boolean equals( Object obj )
    {
        // Element types are not compared; only dimensions and element-wise equals. hashCode is
        // overridden alongside this method.
        if( !(obj instanceof FDSArray) ) return false;

        @SuppressWarnings("unchecked")
        FDSArray<T> arr = (FDSArray<T>)obj;

        // Matching dimensions guarantee both flat arrays have the same length for the loop below.
        if( !Arrays.equals( d_dimensions, arr.d_dimensions ) ) return false;

        for( int i=0; i<getTotalLength(); i++ )
        {
            Object o1 = Array.get( d_array, i );
            Object o2 = Array.get( arr.d_array, i );
            
            boolean equal;
            if( o1==null ) equal = o2==null;
            else equal = o1.equals( o2 );
            
            if( !equal ) return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        return 31 * Arrays.hashCode( d_dimensions ) + Arrays.hashCode( (Object[])d_array );
    }
    
    /**
     * Check to determine if this array contains any non-null elements.
     * @return true if at least one element is non-null, false if otherwise.
     */
    public boolean containsNonNull()
    {
        int len = Array.getLength( d_array );
        for( int i=0; i<len; i++ )
        {
            Object val = Array.get( d_array, i );
            if( val != null )
                return true;
            
        }
        return false;
    }

}
