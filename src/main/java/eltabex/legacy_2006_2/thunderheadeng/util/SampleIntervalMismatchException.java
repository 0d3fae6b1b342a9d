package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * Merge resulted in some attributes not having common sample intervals
 */
public class SampleIntervalMismatchException extends RuntimeException
{
    /**
     * Thrown when merged attributes do not share a sample interval.
     */
    private static final long serialVersionUID = 6227859222493659065L;
}
