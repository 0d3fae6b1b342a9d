package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * defines the concept of a range in a general sense used to
 * filter or check values against it
 * 
 * @param T type value checked by the range
 *
 */
public interface ValueRange<T> extends IObjectFilter<T> {

    /**
     * @return smallest value in the range
     */
    public T getMinValue();

    /**
     * Updates the range's smallest test value 
     * @param minValue smallest value at which test should succeed
     */
    public void setMinValue(T minValue);

    /**
     * @return largest value in the range
     */
    public T getMaxValue();

    /**
     * Updates the range's largest test value 
     * @param maxValue largest value at which test should succeed
     */
    public void setMaxValue(T maxValue);
    
    /**
     * @return true if minimum value is used in checking, false if not.
     */
    public boolean checksMin();

    /**
     * @return true if maximum value is used in checking, false if not.
     */
    public boolean checksMax();

    /**
     * @return true if minimum value itself should return true when checked
     */
    public boolean isMinInclusive();

    /**
     * @return true if maximum value itself should return true when checked
     */
    public boolean isMaxInclusive();
    
    /**
     * Determines if value is within the range.
     * 
     * @param value Value being checked 
     * @return True if value is in the range, False if value is outside of the range.
     */
    public boolean checkValue(T value);

    /**
     * Clamps input value to the allowable range,
     * returning the nearest relational output value (which may be the input value itself)
     * 
     * @param value Value being checked.
     * @return output relational value that is at the nearest allowable range boundary.
     */
    public T clampValue(T value);

    /**
     * @return String describing the value range in a human-readable mannor
     */
    public String describeRange();

    /**
     * This is redeclared so implementors document it, but Object already supplies it, so the
     * compiler enforces nothing.
     */
    public String toString();
    
}
