/*
 * Holds a range of doubles. The static factories choose which bounds are checked and whether each
 * one is inclusive, and pass 0 for any bound that is not checked. The class supplies
 * AbstractValueRange with a type label, a display format, and the value just inside an exclusive
 * min or max bound.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class DoubleValueRange extends AbstractValueRange<Double> implements Serializable
{
    static final long serialVersionUID = 1L;
    
    
    /**
     * The constructor is private, so instances come only from the four factories below.
     */
    private DoubleValueRange(double min, double max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive)
    {
        super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
    }
    
    
    public static DoubleValueRange createUncheckedRange()
    {
        return new DoubleValueRange(0, 0, false, false, false, false);
    }
    
    public static DoubleValueRange createCheckedMin(double min, boolean inclusive)
    {
        return new DoubleValueRange(min, 0, true, false, inclusive, false);
    }
    
    public static DoubleValueRange createCheckedMax(double max, boolean inclusive)
    {
        return new DoubleValueRange(0, max, false, true, false, inclusive);
    }

    public static DoubleValueRange createCheckedMinAndMax(double min, double max, boolean minInclusive, boolean maxInclusive)
    {
        return new DoubleValueRange(min, max, true, true, minInclusive, maxInclusive);
    }
        
    /**
     * When both bounds are checked, the offset is a millionth of the span; for example, min 0 and
     * max 10 give 1e-5. With only one bound checked or none, the fixed offset of 0.01 is used.
     */
    private double getClampOffset()
    {
        if (checksMin() && checksMax())
        {
            double diff = getMaxValue() - getMinValue();
            return diff * 1e-6;
        }
        
        return 0.01;
    }

    @Override
    public String getDataType()
    {
        return "floating-point number";
    }

    @Override
    public String format(Object value)
    {
        Double dVal = (Double)value;
        // intValue truncates, so only whole numbers pass this test: 3.0 prints as "3.0", while 2.5
        // falls through to the pattern.
        if (dVal.intValue() == dVal.doubleValue())
        {
            return dVal.intValue() + ".0";
        }
        
        // NumberFormat.getInstance uses the default locale, so the decimal separator follows that
        // locale.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.applyPattern("##0.0####E0##");
        
        return df.format(value);
    }

    @Override
    protected Double clampMaxUnincl(Double val)
    {
        // When both bounds are checked and equal, no value lies strictly inside them, so null is
        // returned.
        if (checksMin() && checksMax() && getMinValue().equals(getMaxValue()))
        {
            return null;
        }

        // For example, min 0 and max 10 give 10 - 1e-5 = 9.99999.
        return getMaxValue() - getClampOffset();
    }

    @Override
    protected Double clampMinUnincl(Double val)
    {
        if (checksMin() && checksMax() && getMinValue().equals(getMaxValue()))
        {
            return null;
        }

        return getMinValue() + getClampOffset();
    }
}
