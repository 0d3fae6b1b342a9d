package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.Serializable;

/**
 * An abstract implementation of <tt>ValueRange</tt>.
 * 
 * This class is parameterized by the type of object for the minimum and
 * maximum.  So if the value range applied to an object of class <tt>FooObj</tt>,
 * then the value range will look something like this:
 * 
 * <pre>
 * 	public class FooObjValueRange
 * 		extends AbstractValueRange<FooObj>
 *  {
 *  }
 * </pre>
 * 
 * Subclasses implement the {@link #format} and {@link #getDataType} methods.
 * 
 * @param <T> The type of object for the minimum and maximum.
 */
public abstract class AbstractValueRange<T extends Comparable>
	implements ValueRange<T>, Serializable
{
	static final long serialVersionUID = 1L;

	// Min and max values for this range
	private T d_min, d_max;

	// Are the min/max values inclusive?  (>= and <=, vs > and <)
	private boolean d_minInclusive, d_maxInclusive;
	
	// When true, check range for that end of the range.  It
	// is possible to check only the min of a range, or only the
	// max of a range.
	private boolean d_checkMin = false, d_checkMax = false;
	
	// Abstract method to format a T to a String for the UI
	public abstract String format(Object o);

	// Abstract method naming the type of the values for the UI
	public abstract String getDataType();
	
	/**
	 * Min and max are stored as given. Only the ends whose check flag is true take part in
	 * checkValue, clampValue and describeRange.
	 */
	protected AbstractValueRange(T min, T max, 
		boolean checkMin, boolean checkMax,
		boolean minInclusive, boolean maxInclusive) 
	{
		d_min = min;
		d_max = max;
		d_minInclusive = minInclusive;
		d_maxInclusive = maxInclusive;
		d_checkMin = checkMin;
		d_checkMax = checkMax;
	}
	
	/**
	 * Is the min value inclusive?  (>= vs. >)
	 * @return true if the min value is inclusive
	 */
	public boolean isMinInclusive() {
		return d_minInclusive;
	}
	

	/**
	 * Is the max value inclusive?  (<= vs. <)
	 * @return true if the max value is inclusive
	 */
	public boolean isMaxInclusive() {
		return d_maxInclusive;
	}
	
	
	/**
	 * Return the min value
	 * 
	 * @return the min value
	 */
	public T getMinValue() {
		return d_min;
	}
	
	
	/**
	 * Set the min value.
	 * 
	 * Does not change whether or not the min value is inclusive.
	 * 
	 * @param min the new min value
	 */
	public void setMinValue(T min) {
	    // Only the value changes. If the min is not checked, checkValue and clampValue still
	    // ignore it.
	    d_min = min;
	}
	
	/**
	 * Return the max value
	 * 
	 * @return the max value
	 */
	public T getMaxValue() {
		return d_max;
	}
	
	
	/**
	  * Set the max value.
	  * 
	  * Does not change whether or not the max value is inclusive.
	  * 
	  * @param max the new max value
	  */
	 public void setMaxValue(T max) {
		 d_max = max;
	 }
	
	/**
	 * Does this value range have a min
	 * @return true if yes
	 */
	public boolean checksMin() {
		return d_checkMin;
	}


	/**
	 * Does this value range have a max
	 * @return true if yes
	 */
	public boolean checksMax() {
		return d_checkMax;
	}
	
	
	/**
	 * Is the parameter in this value range?
	 * @param valueObj A value object of the appropriate type
	 */
	public boolean checkValue(T valueObj)
	{
		// An end that is not checked always passes, so a range with both checks off accepts every
		// value.
		boolean minOk = true, maxOk = true;
		
		if(d_checkMin)
		{
			// valueObj must be non-null, since compareTo is called on it. For UnitDouble, an
			// incompatible unit throws here.
			if(d_minInclusive)
				minOk = valueObj.compareTo(d_min) >= 0;
			else
				minOk = valueObj.compareTo(d_min) > 0;
		}
		
		if(d_checkMax)
		{
			if(d_maxInclusive)
				maxOk = valueObj.compareTo(d_max) <= 0;
			else
				maxOk = valueObj.compareTo(d_max) < 0;
		}
		
		// Example: with min 0 exclusive and max 10 inclusive, 0 fails, 10 passes and 10.5 fails.
		return minOk && maxOk;
	}

	
	// Helpers to clamp the value if out of range
	protected T clampMinIncl(T val) { return d_min; }
	/**
	 * An open end has no nearest in-range value in general, so the default returns null.
	 * Subclasses override this where such a value exists.
	 */
	protected T clampMinUnincl(T val) { return null; }
	/**
	 * An inclusive end clamps to the stored bound object itself, not a copy.
	 */
	protected T clampMaxIncl(T val) { return d_max; }
	protected T clampMaxUnincl(T val) { return null; }
	
	/**
	 * Clamp the parameter object to the range.
	 * 
	 * Best effort only.  Some doubles can be out of range,
	 * but there is no way to get the value nearest a min/max exclusive
	 * double, unless you know precisely the least significant bit.
	 * 
	 * @param value The value of type <tt>T</tt>
	 * @return The value, clamped to the range
	 */
	@SuppressWarnings("unchecked")
	public T clampValue(T value) 
	{
		// The min end is tested first. A value below the min returns from here, and the max end is
		// not consulted.
		if(d_checkMin) 
		{
			int comp = value.compareTo(d_min);
			
			// With an inclusive min of 0, -1 gives comp < 0 and is clamped, while 0 is kept.
			if(d_minInclusive && comp < 0)  // x is less than min
				return clampMinIncl(value);
			
			else if(!d_minInclusive && comp <= 0) // x is less than or equal to min
				return clampMinUnincl(value);
				
		}
		
		if(d_checkMax)
		{
			// Mirrors the min end. With an excluded max of 10, a value of 10 is clamped through
			// clampMaxUnincl, which returns null unless overridden.
			int comp = value.compareTo(d_max);
			
			if(d_maxInclusive && comp > 0) // x is greater than max
				return clampMaxIncl(value);
			
			else if(!d_maxInclusive && comp >= 0) // x is greater than or equal to max
				return clampMaxUnincl(value);
		}
		
		// The value is in range or beyond an unchecked end, and the same object is returned.
		return value;
	}
	
	
	/**
	 * Describes the allowed values as a phrase that completes "Please enter ...", e.g.
	 * "a floating-point number greater than 0" or "an integer from 1 to 10".
	 */
	public String describeRange()
	{
		String type = getDataType();
		// The article depends only on the first letter, so "integer" gets "an". The type must not
		// be empty, since charAt(0) is read.
		String article = "aeiouAEIOU".indexOf(type.charAt(0)) >= 0 ? "an " : "a ";
		String desc = article + type;

		// "from ... to" is used only when both ends are checked and inclusive. Any other mix joins
		// the two clauses with "and", e.g. "a floating-point number greater than 0 and less than
		// or equal to 10".
		if(d_checkMin && d_checkMax && d_minInclusive && d_maxInclusive)
			return desc + " from " + format(d_min) + " to " + format(d_max);
		if(d_checkMin)
			desc += (d_minInclusive ? " greater than or equal to " : " greater than ") + format(d_min);
		if(d_checkMin && d_checkMax)
			desc += " and";
		if(d_checkMax)
			desc += (d_maxInclusive ? " less than or equal to " : " less than ") + format(d_max);
		// With neither end checked, only the article and type remain, e.g. "a floating-point
		// number".
		return desc;
	}

	/**
	 * String representation of the value range properties
	 */
	public String toString()
	{
		return describeRange();
	}

}
