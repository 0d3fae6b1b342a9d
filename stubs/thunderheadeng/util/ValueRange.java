// Stand-in for the maker's thunderheadeng library (not available): a range of allowed values (optional min and max, each inclusive or not) to check and clamp input.
package thunderheadeng.util;

import java.io.Serializable;

/**
 * A range of values used to check or clamp input. Each end may be checked or not, and inclusive
 * or not.
 *
 * @param <T> type of the values checked
 */
public interface ValueRange<T>
{
	/** Smallest value of the range (meaningful only if {@link #checksMin()}). */
	public T getMinValue();

	/** Largest value of the range (meaningful only if {@link #checksMax()}). */
	public T getMaxValue();

	/** Whether the minimum is checked. */
	public boolean checksMin();

	/** Whether the maximum is checked. */
	public boolean checksMax();

	/** Whether the minimum itself is allowed. */
	public boolean isMinInclusive();

	/** Whether the maximum itself is allowed. */
	public boolean isMaxInclusive();

	/** Whether value lies in the range. */
	public boolean checkValue( T value );

	/** The nearest allowed value to value (value itself when it is in range). */
	public T clampValue( T value );

	/** Human-readable description of the range. */
	public String describeRange();

	/**
	 * Shared implementation for ranges of comparable values. Subclasses format values and say
	 * how to clamp to an excluded end.
	 */
	public static abstract class Base<T extends Comparable<? super T>> implements ValueRange<T>, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final T d_min, d_max;
		private final boolean d_checkMin, d_checkMax;
		private final boolean d_minInclusive, d_maxInclusive;

		/** Ends whose check flag is false take no part in checking, clamping or describing. */
		protected Base( T min, T max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive )
		{
			d_min = min;
			d_max = max;
			d_checkMin = checkMin;
			d_checkMax = checkMax;
			d_minInclusive = minInclusive;
			d_maxInclusive = maxInclusive;
		}

		/** Formats a value for describeRange. */
		protected abstract String format( T value );

		/** Nearest allowed value above an excluded minimum. */
		protected abstract T clampMinUnincl( T value );

		/** Nearest allowed value below an excluded maximum. */
		protected abstract T clampMaxUnincl( T value );

		@Override
		public T getMinValue()
		{
			return d_min;
		}

		@Override
		public T getMaxValue()
		{
			return d_max;
		}

		@Override
		public boolean checksMin()
		{
			return d_checkMin;
		}

		@Override
		public boolean checksMax()
		{
			return d_checkMax;
		}

		@Override
		public boolean isMinInclusive()
		{
			return d_minInclusive;
		}

		@Override
		public boolean isMaxInclusive()
		{
			return d_maxInclusive;
		}

		@Override
		public boolean checkValue( T value )
		{
			if ( d_checkMin )
			{
				int comp = value.compareTo( d_min );
				if ( d_minInclusive ? comp < 0 : comp <= 0 )
					return false;
			}
			if ( d_checkMax )
			{
				int comp = value.compareTo( d_max );
				if ( d_maxInclusive ? comp > 0 : comp >= 0 )
					return false;
			}
			return true;
		}

		@Override
		public T clampValue( T value )
		{
			if ( d_checkMin )
			{
				int comp = value.compareTo( d_min );
				if ( d_minInclusive && comp < 0 )
					return d_min;
				if ( !d_minInclusive && comp <= 0 )
					return clampMinUnincl( value );
			}
			if ( d_checkMax )
			{
				int comp = value.compareTo( d_max );
				if ( d_maxInclusive && comp > 0 )
					return d_max;
				if ( !d_maxInclusive && comp >= 0 )
					return clampMaxUnincl( value );
			}
			return value;
		}

		@Override
		public String describeRange()
		{
			return toString();
		}

		@Override
		public String toString()
		{
			String prefix = "The value must lie in the range: ";
			if ( d_checkMin && d_checkMax )
				return prefix + format( d_min ) + (d_minInclusive ? " <= x " : " < x ")
					+ (d_maxInclusive ? "<= " : "< ") + format( d_max );
			if ( d_checkMin )
				return prefix + (d_minInclusive ? "x >= " : "x > ") + format( d_min );
			if ( d_checkMax )
				return prefix + (d_maxInclusive ? "x <= " : "x < ") + format( d_max );
			return "Any value is allowed.";
		}

		@Override
		public boolean equals( Object o )
		{
			if ( o == this )
				return true;
			if ( o == null || o.getClass() != getClass() )
				return false;
			Base<?> vr = (Base<?>) o;
			return d_checkMin == vr.d_checkMin && d_checkMax == vr.d_checkMax
				&& (!d_checkMin || d_minInclusive == vr.d_minInclusive && d_min.equals( vr.d_min ))
				&& (!d_checkMax || d_maxInclusive == vr.d_maxInclusive && d_max.equals( vr.d_max ));
		}

		@Override
		public int hashCode()
		{
			int hash = (d_checkMin ? 1 : 0) + (d_checkMax ? 2 : 0);
			if ( d_checkMin )
				hash = hash * 31 + d_min.hashCode() + (d_minInclusive ? 4 : 0);
			if ( d_checkMax )
				hash = hash * 31 + d_max.hashCode() + (d_maxInclusive ? 8 : 0);
			return hash;
		}
	}
}
