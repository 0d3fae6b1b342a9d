// Stand-in for the maker's thunderheadeng library (not available): theUtil, static helpers for
// null-safe equality and hashing, comparisons with a tolerance, filtered and mapped views of
// collections, array conversions, binary searches and a few reflection and serialization tools.
package thunderheadeng.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class theUtil
{
	/**
	 * Same as o1.equals(o2), except that it also returns true if both are null.
	 */
	public static boolean equal( Object o1, Object o2 )
	{
		return o1 == null ? o2 == null : ( o1 == o2 || o1.equals( o2 ) );
	}

	/** Object.hashCode(), with zero for null. */
	public static int hashCode( Object o )
	{
		return o == null ? 0 : o.hashCode();
	}

	/** Same as Double.hashCode, so equal doubles hash alike. */
	public static int hashCode( double d )
	{
		long v = Double.doubleToLongBits( d );
		return (int) ( v ^ ( v >>> 32 ) );
	}

	// Comparisons with a tolerance: values within tol count as equal, so le and ge admit the band
	// while lt and gt need a margin beyond it.
	public static boolean le( double v1, double v2, double tol ) { return v1 - v2 <= tol; }
	public static boolean le0( double v, double tol ) { return v <= tol; }

	public static boolean ge( double v1, double v2, double tol ) { return v1 - v2 >= -tol; }
	public static boolean ge0( double v, double tol ) { return v >= -tol; }

	public static boolean lt( double v1, double v2, double tol ) { return v1 - v2 < -tol; }
	public static boolean lt0( double v, double tol ) { return v < -tol; }

	public static boolean gt( double v1, double v2, double tol ) { return v1 - v2 > tol; }
	public static boolean gt0( double v, double tol ) { return v > tol; }

	public static boolean eq( double v1, double v2, double tol ) { return Math.abs( v1 - v2 ) <= tol; }
	public static boolean eq0( double v, double tol ) { return Math.abs( v ) <= tol; }

	/**
	 * @return 0 if d1 and d2 are within epsilon of each other, else 1 if d1 is greater, -1 if d2
	 *         is (not transitive, so not suited to sorting)
	 */
	public static int compare( double d1, double d2, double epsilon )
	{
		if ( Math.abs( d1 - d2 ) <= epsilon )
			return 0;
		return d1 > d2 ? 1 : -1;
	}

	/** The smallest value (computed in parallel), or dflt when there is none. */
	public static double parallelGetMin( double[] values, double dflt )
	{
		return Arrays.stream( values ).parallel().min().orElse( dflt );
	}

	/** Next representable float above val, less val. */
	public static float floatResolution( float val )
	{
		int ival = Float.floatToIntBits( val );
		ival += 1;
		return Float.intBitsToFloat( ival ) - val;
	}

	/**
	 * Rounds an angle to the nearest multiple of an increment (wrapping at a full turn), given in
	 * unit u.
	 */
	public static UnitDouble roundAngle( UnitDouble angle, UnitDouble nearestInc, Unit u )
	{
		double angleRad = angle.getValue( SI.RADIAN );
		double nearestIncRad = nearestInc.getValue( SI.RADIAN );
		// increments in a full turn: with 15 degrees, 370 degrees rounds to 10 degrees
		long numRevs = Math.round( ( 2 * Math.PI ) / nearestIncRad );
		// rounds the absolute value, so negative angles round symmetrically about zero
		long mult = Math.round( Math.abs( angleRad ) / nearestIncRad ) % numRevs;
		if ( angleRad < 0 )
			mult = -mult;
		double nativeValue = ( (double) mult ) * nearestInc.getValueNoUnit();
		return new UnitDouble( UnitDouble.convert( nativeValue, nearestInc.getUnit(), u ), u );
	}

	//////////////////////////////////////////////////////// filtering

	/**
	 * Read-only view of the elements of a source collection that pass a filter. It follows the
	 * source: each iteration filters the source anew.
	 */
	public static class FilteredCollection<T> extends AbstractCollection<T> implements IFilteredCollection<T>
	{
		private final Collection<?> d_objs;
		private final Predicate<Object> d_filter;

		FilteredCollection( Collection<?> objs, Predicate<Object> filter )
		{
			d_objs = objs;
			d_filter = filter;
		}

		@Override
		public Iterator<T> iterator()
		{
			return new FilteredIterator<T>( d_objs.iterator(), d_filter );
		}

		@Override
		public int size()
		{
			int size = 0;
			for ( Object o : d_objs )
				if ( d_filter.test( o ) )
					size++;
			return size;
		}

		@Override
		public boolean isEmpty()
		{
			return !iterator().hasNext();
		}

		@Override
		public boolean isExclusive()
		{
			for ( Object o : d_objs )
				if ( !d_filter.test( o ) )
					return false;
			return true;
		}
	}

	/** Set view of the elements of a source set that pass a filter (see FilteredCollection). */
	public static class FilteredSet<T> extends AbstractSet<T> implements IFilteredCollection<T>
	{
		private final FilteredCollection<T> d_coll;

		FilteredSet( Set<?> objs, Predicate<Object> filter )
		{
			d_coll = new FilteredCollection<T>( objs, filter );
		}

		@Override
		public Iterator<T> iterator()
		{
			return d_coll.iterator();
		}

		@Override
		public int size()
		{
			return d_coll.size();
		}

		@Override
		public boolean isEmpty()
		{
			return d_coll.isEmpty();
		}

		/** Asks the source set, so its own membership rules (e.g. identity) apply. */
		@Override
		public boolean contains( Object o )
		{
			return d_coll.d_filter.test( o ) && d_coll.d_objs.contains( o );
		}

		@Override
		public boolean isExclusive()
		{
			return d_coll.isExclusive();
		}
	}

	private static class FilteredIterator<T> implements Iterator<T>
	{
		private final Iterator<?> d_it;
		private final Predicate<Object> d_filter;
		private Object d_next;
		private boolean d_hasNext;

		FilteredIterator( Iterator<?> it, Predicate<Object> filter )
		{
			d_it = it;
			d_filter = filter;
			advance();
		}

		private void advance()
		{
			d_hasNext = false;
			while ( d_it.hasNext() )
			{
				Object o = d_it.next();
				if ( d_filter.test( o ) )
				{
					d_next = o;
					d_hasNext = true;
					return;
				}
			}
			d_next = null;
		}

		@Override
		public boolean hasNext()
		{
			return d_hasNext;
		}

		@SuppressWarnings( "unchecked" )
		@Override
		public T next()
		{
			if ( !d_hasNext )
				throw new NoSuchElementException();
			T next = (T) d_next;
			advance();
			return next;
		}
	}

	private static Predicate<Object> typeTest( Class<?> type )
	{
		return type::isInstance;
	}

	@SuppressWarnings( "unchecked" )
	private static Predicate<Object> typeTest( Class<?> type, Predicate<?> filter )
	{
		Predicate<Object> f = (Predicate<Object>) filter;
		return o -> type.isInstance( o ) && f.test( o );
	}

	/** The elements of coll that are instances of type. */
	public static <T> IFilteredCollection<T> filter( Collection<?> coll, Class<T> type )
	{
		return new FilteredCollection<T>( coll, typeTest( type ) );
	}

	/** The elements of set that are instances of type. */
	public static <T> FilteredSet<T> filter( Set<?> set, Class<T> type )
	{
		return new FilteredSet<T>( set, typeTest( type ) );
	}

	/**
	 * The elements of coll that are instances of type and pass filter. (type may be a raw super
	 * type of T, e.g. Class.class to get Class<? extends X> objects.)
	 */
	public static <T> IFilteredCollection<T> filter( Collection<?> coll, Class<? super T> type, Predicate<? super T> filter )
	{
		return new FilteredCollection<T>( coll, typeTest( type, filter ) );
	}

	/** The elements of set that are instances of type and pass filter. */
	public static <T> FilteredSet<T> filter( Set<?> set, Class<? super T> type, Predicate<? super T> filter )
	{
		return new FilteredSet<T>( set, typeTest( type, filter ) );
	}

	/** The elements of coll that pass filter. */
	@SuppressWarnings( "unchecked" )
	public static <T> IFilteredCollection<T> filter( Collection<? extends T> coll, Predicate<? super T> filter )
	{
		return new FilteredCollection<T>( coll, (Predicate<Object>) filter );
	}

	/** The elements of set that pass filter. */
	@SuppressWarnings( "unchecked" )
	public static <T> FilteredSet<T> filter( Set<? extends T> set, Predicate<? super T> filter )
	{
		return new FilteredSet<T>( set, (Predicate<Object>) filter );
	}

	//////////////////////////////////////////////////////// mapping

	/** A new list of func applied to each element of coll, in order. */
	public static <A, B> Collection<B> map( Collection<? extends A> coll, Function<? super A, ? extends B> func )
	{
		List<B> result = new ArrayList<B>( coll.size() );
		for ( A a : coll )
			result.add( func.apply( a ) );
		return result;
	}

	/** A new list of func applied to each element of list, in order. */
	public static <A, B> List<B> map( List<? extends A> list, Function<? super A, ? extends B> func )
	{
		return (List<B>) map( (Collection<? extends A>) list, func );
	}

	/**
	 * Set view of func applied to each element of set. inverse maps a value of type back to its
	 * source element, so contains asks the source set. func must be one-to-one.
	 */
	public static <A, B> Set<B> map( Set<A> set, Function<? super A, ? extends B> func,
			Function<? super B, ? extends A> inverse, Class<B> type )
	{
		return new AbstractSet<B>()
		{
			@Override
			public Iterator<B> iterator()
			{
				Iterator<A> it = set.iterator();
				return new Iterator<B>()
				{
					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public B next()
					{
						return func.apply( it.next() );
					}
				};
			}

			@Override
			public int size()
			{
				return set.size();
			}

			@Override
			public boolean contains( Object o )
			{
				return type.isInstance( o ) && set.contains( inverse.apply( type.cast( o ) ) );
			}
		};
	}

	/** A new list of all the elements of the collections that func gives for the elements of coll. */
	public static <A, B> List<B> flatMap( Collection<? extends A> coll,
			Function<? super A, ? extends Collection<? extends B>> func )
	{
		List<B> result = new ArrayList<B>();
		for ( A a : coll )
			result.addAll( func.apply( a ) );
		return result;
	}

	/** A new collection of objs in comparator order (duplicates kept, stable). */
	public static <T> Collection<T> sort( Comparator<? super T> comparator, Collection<? extends T> objs )
	{
		List<T> list = new ArrayList<T>( objs );
		list.sort( comparator );
		return list;
	}

	//////////////////////////////////////////////////////// arrays

	/** The elements of coll in an array of the given element type (empty for null). */
	@SuppressWarnings( "unchecked" )
	public static <T> T[] toArray( Collection<? extends T> coll, Class<T> type )
	{
		T[] array = (T[]) Array.newInstance( type, coll == null ? 0 : coll.size() );
		return coll == null ? array : coll.toArray( array );
	}

	/**
	 * The elements of coll in an array of the type the caller expects: leave typeHint out, the
	 * compiler passes an empty array of the inferred element type.
	 */
	@SafeVarargs
	public static <T> T[] toArray( Collection<? extends T> coll, T... typeHint )
	{
		return coll.toArray( Arrays.copyOf( typeHint, 0 ) );
	}

	public static int[] toIntArray( Collection<? extends Number> coll )
	{
		if ( coll == null )
			return new int[0];
		int[] values = new int[coll.size()];
		int index = 0;
		for ( Number val : coll )
			values[index++] = val.intValue();
		return values;
	}

	/** {first, first+1, ..., first+count-1}. */
	public static int[] sequentialList( int first, int count )
	{
		int[] values = new int[count];
		for ( int i = 0; i < count; i++ )
			values[i] = first + i;
		return values;
	}

	/** The number of leading elements of list that pass filter (the run before the first failure). */
	public static <T> int getMatchCount( List<? extends T> list, Predicate<? super T> filter )
	{
		int count = 0;
		for ( T obj : list )
		{
			if ( !filter.test( obj ) )
				break;
			count++;
		}
		return count;
	}

	/** Whether all the elements are equal (true for none). */
	public static boolean isUniform( Collection<?> objs )
	{
		Iterator<?> it = objs.iterator();
		if ( !it.hasNext() )
			return true;
		Object first = it.next();
		while ( it.hasNext() )
			if ( !equal( first, it.next() ) )
				return false;
		return true;
	}

	/** Whether all the values are equal (true for none). */
	public static boolean isUniform( int[] values )
	{
		for ( int i = 1; i < values.length; i++ )
			if ( values[i] != values[0] )
				return false;
		return true;
	}

	@SafeVarargs
	public static <E extends Enum<E>> EnumSet<E> toEnumSet( Class<E> type, E... vals )
	{
		EnumSet<E> set = EnumSet.noneOf( type );
		Collections.addAll( set, vals );
		return set;
	}

	/** Iterates over count copies of val. */
	public static <T> Iterator<T> iterate( T val, int count )
	{
		return Collections.nCopies( count, val ).iterator();
	}

	/** Whether list holds obj, compared with equals. */
	@SafeVarargs
	public static <T> boolean containsEquiv( T obj, T... list )
	{
		for ( T listObj : list )
			if ( listObj.equals( obj ) )
				return true;
		return false;
	}

	/** Whether list holds obj itself (compared with ==). */
	@SafeVarargs
	public static <T> boolean contains( T obj, T... list )
	{
		for ( T listObj : list )
			if ( listObj == obj )
				return true;
		return false;
	}

	//////////////////////////////////////////////////////// searching

	public static interface DoubleComparator
	{
		public int compare( double o1, double o2 );
	}

	/**
	 * Binary search of a sorted array in the comparator's order.
	 * @return the index of key, or -(insertion point + 1) if it is not found
	 */
	public static int binarySearch( double[] a, double key, DoubleComparator comp )
	{
		int low = 0;
		int high = a.length - 1;
		while ( low <= high )
		{
			int mid = ( low + high ) >>> 1;
			int cmp = comp.compare( a[mid], key );
			if ( cmp < 0 )
				low = mid + 1;
			else if ( cmp > 0 )
				high = mid - 1;
			else
				return mid;
		}
		return -( low + 1 );
	}

	/**
	 * Binary search of a sorted list in the comparator's order.
	 * @return the index of key, or -(insertion point + 1) if it is not found
	 */
	public static <T> int binarySearch( List<? extends T> list, T key, Comparator<? super T> comp )
	{
		int low = 0;
		int high = list.size() - 1;
		while ( low <= high )
		{
			int mid = ( low + high ) >>> 1;
			int cmp = comp.compare( list.get( mid ), key );
			if ( cmp < 0 )
				low = mid + 1;
			else if ( cmp > 0 )
				high = mid - 1;
			else
				return mid;
		}
		return -( low + 1 );
	}

	/**
	 * Searches up the class tree for an entry of map: the class itself, then recursively its
	 * superclass, then its direct interfaces.
	 * @return the first object found, or null
	 */
	@SuppressWarnings( "rawtypes" )
	public static <T> T findObjectForClass( Map<Class, T> map, Class type )
	{
		if ( type == null )
			return null;
		T obj = map.get( type );
		if ( obj != null )
			return obj;
		obj = findObjectForClass( map, type.getSuperclass() );
		if ( obj != null )
			return obj;
		for ( Class ifaceClass : type.getInterfaces() )
		{
			obj = findObjectForClass( map, ifaceClass );
			if ( obj != null )
				return obj;
		}
		return null;
	}

	//////////////////////////////////////////////////////// objects

	/** Releases obj if it is Disposable (null allowed). */
	public static void release( Object obj )
	{
		if ( obj instanceof Disposable )
			( (Disposable) obj ).release();
	}

	/**
	 * Writes the object to a byte stream and reads it back: a deep copy. The object must be
	 * Serializable.
	 */
	@SuppressWarnings( "unchecked" )
	public static <T> T serialCopy( T obj ) throws IOException
	{
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		try ( ObjectOutputStream os = new ObjectOutputStream( bufferStream ) )
		{
			os.writeObject( obj );
		}
		try ( ObjectInputStream is = new ObjectInputStream( new ByteArrayInputStream( bufferStream.toByteArray() ) ) )
		{
			return (T) is.readObject();
		}
		catch ( ClassNotFoundException e )
		{
			throw new IOException( e );
		}
	}

	/**
	 * Sets a final field when deserializing (reflection bypasses the final).
	 * @param obj object with the field
	 * @param cls class that declares the field
	 * @param strField name of the field
	 * @param val new value of the field
	 */
	public static void assignFinalField( Object obj, Class<?> cls, String strField, Object val )
			throws NoSuchFieldException, IllegalAccessException
	{
		Field f = cls.getDeclaredField( strField );
		f.setAccessible( true );
		f.set( obj, val );
	}
}
