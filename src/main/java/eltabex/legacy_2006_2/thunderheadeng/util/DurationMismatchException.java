package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * Merge resulted in some attributes changing during durations where
 * other attributes stayed the same.
 */
public class DurationMismatchException extends RuntimeException
{
    /**
     * Thrown when a merge leaves attributes changing over different durations.
     */
    private static final long serialVersionUID = 2670362702262584420L;
}
