package eltabex.legacy_2012_1.domain.devices;

/**
 * Bit flags for device trip behaviour; combine them with bitwise OR. For example, LATCH | INIT_ON =
 * 0x03.
 */
public class TripFlags
    {
    // latched or unlatched - if the trip should remain
    // after the measured value re-crosses the threshold
    public static final int LATCH = 0x01;
    // If this the trip initially active
    // (as would have occurred if it latched
    // at an earlier point in time)
    public static final int INIT_ON = 0x02;

    /**
     * True only when the LATCH bit is set; other bits are ignored. For example, latch(0x03) is
     * true and latch(0x02) is false.
     */
    public static boolean latch(int flags)
        { return (flags & LATCH) == LATCH; }

    /**
     * For example, initiallyOn(0x01) is false.
     */
    public static boolean initiallyOn(int flags)
        { return (flags & INIT_ON) == INIT_ON; }

    /**
     * The inverse of the two tests above. For example, (true, true) gives 0x03.
     */
    public static int toFlags(boolean latch, boolean initOn)
        {
        // (false, false) leaves this at 0.
        int flags = 0;
        if (latch)  flags |= LATCH;
        if (initOn) flags |= INIT_ON;
        return flags;
        }
    }
