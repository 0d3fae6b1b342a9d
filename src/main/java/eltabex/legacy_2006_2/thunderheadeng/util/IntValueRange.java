/*
 * Holds a range of integers built only through static factories, which choose the checked bounds
 * and inclusivity and pass 0 for any bound that is not checked. The class formats values with
 * toString and gives the integer just inside an exclusive bound.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.Serializable;

public class IntValueRange extends AbstractValueRange<Integer> implements Serializable
{
    static final long serialVersionUID = 1L;
    
    
    /**
     * The constructor is private, so every instance is built by one of the factories.
     */
    private IntValueRange(int min, int max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive)
    {
        super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
    }
    
    
    public static IntValueRange createUncheckedRange()
    {
        return new IntValueRange(0, 0, false, false, false, false);
    }
    
    public static IntValueRange createCheckedMin(int min, boolean inclusive)
    {
        return new IntValueRange(min, 0, true, false, inclusive, false);
    }
    
    public static IntValueRange createCheckedMax(int max, boolean inclusive)
    {
        return new IntValueRange(0, max, false, true, false, inclusive);
    }

    public static IntValueRange createCheckedMinAndMax(int min, int max, boolean minInclusive, boolean maxInclusive)
    {
        return new IntValueRange(min, max, true, true, minInclusive, maxInclusive);
    }


    @Override
    public String getDataType()
    {
        return "integer";
    }
    
    @Override
    public String format(Object value)
    {
        // toString prints integers with no decimal part, so 7 prints as "7".
        return value.toString();
    }


    
    @Override
    protected Integer clampMinUnincl(Integer val)
    {
        // Only a range with both bounds checked can be emptied by equal bounds.
        if (checksMin() && checksMax() && getMinValue().equals(getMaxValue()))
        {
            // For example, min and max both 5 leave no integer strictly between them.
            return null;
        }
        
        // An exclusive min of 3 yields 4, the smallest integer above that bound.
        return getMinValue() + 1;
    }
    
    @Override
    protected Integer clampMaxUnincl(Integer val)
    {
        if (checksMin() && checksMax() && getMinValue().equals(getMaxValue()))
        {
            return null;
        }
        
        // An exclusive max of 10 yields 9, the largest integer below that bound.
        return getMaxValue() - 1;
    }
    
}
