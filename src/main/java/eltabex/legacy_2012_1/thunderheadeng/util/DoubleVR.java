package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;

/**
 * Immutable value range where values are doubles.  Since they're immutable,
 * you can safely share instances between multiple objects.
 *
 */
public final class DoubleVR extends AbstractValueRange<Double> implements Serializable {
    static final long serialVersionUID = 1L;
    /**
     * An unbounded DoubleVR: it always returns a value and you can't specify either
     * a minimum or maximum.
     */
    public static final DoubleVR UNBOUNDED = new DoubleVR(0.0, 0.0, false, false, false, false);

    private DoubleVR(double min, double max,
                     boolean checkMin, boolean checkMax,
                     boolean minInclusive, boolean maxInclusive) {
        super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
    }

    /**
     * Return the UNBOUNDED value range.
     */
    public static DoubleVR unbounded() {
        return UNBOUNDED;
    }

    /**
     * Create a min-bounded DoubleVR.
     * @param min the minimum value of this value range
     * @param minInclusive true means that this range includes its minimum, false means that it excludes it.
     */
    public static DoubleVR above(double min, boolean minInclusive) {
        return new DoubleVR(min, 0.0, true, false, minInclusive, false);
    }

    /**
     * Create a max-bounded DoubleVR.
     * @param max the maximum value of this value range
     * @param maxInclusive true means that this range includes its maximum, false means that it excludes it.
     */
    public static DoubleVR below(double max, boolean maxInclusive) {
        return new DoubleVR(0.0, max, false, true, false, maxInclusive);
    }

    /**
     * Create a min- and max-bounded DoubleVR.
     * @param min the minimum value of this value range
     * @param max the maximum value of this value range
     * @param minInclusive true means that this range includes its minimum, false means that it excludes it.
     * @param maxInclusive true means that this range includes its maximum, false means that it excludes it.
     */
    public static DoubleVR between(double min, double max,
                                   boolean minInclusive, boolean maxInclusive) {
        return new DoubleVR(min, max, true, true, minInclusive, maxInclusive);
    }

    public String format(Object value) {
        return Global.format(((Double) value).doubleValue());
    }

    protected Double clampMaxUnincl(Double val) {
        assert getMaxValue() != null;
        // If it checks both min and max and they are the same, then return null
        if (checksMin() && checksMax() && getMinValue().equals(getMaxValue())) {
            return null;
        }

        // Ensure that the value isn't too big
        if (val != null && val >= getMaxValue().doubleValue()) {
            return getMaxValue().doubleValue() - getClampOffset();
        }

        return val;
    }

    protected Double clampMinUnincl(Double val) {
        assert getMinValue() != null;
        // If it checks both min and max and they are the same, then return null
        if (checksMin() && checksMax() && getMinValue().equals(getMaxValue())) {
            return null;
        }

        // Ensure that the value isn't too small
        if (val != null && val <= getMinValue().doubleValue()) {
            return getMinValue().doubleValue() + getClampOffset();
        }

        return val;
    }

    /**
     * With both bounds set, the offset is one millionth of the width; for example, a range from 0
     * to 10 gives 1e-5. With a single bound the offset is a fixed 0.01.
     */
    private double getClampOffset() {
        if (checksMin() && checksMax()) {
            double diff = getMaxValue().doubleValue() - getMinValue().doubleValue();
            return diff * 1e-6;
        }
        else
            return 0.01;
    }
}
