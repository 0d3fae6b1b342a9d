package eltabex.domain.devices;

/**
 * Bit flags for device trip behaviour; combine them with bitwise OR. For example, LATCH |
 * DESCENDING = 0x05.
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
    // current must be less than threshold
    // for device to trip (as opposed to
    // needing to exceed the threshold in order
    // to trip)
    public static final int DESCENDING = 0x04;

    /**
     * Latching, starting off, tripping on an ascending value.
     */
    public static final int DEFAULT = LATCH;


    public static boolean latch(int flags)
        { return (flags & LATCH) == LATCH; }

    public static boolean initiallyOn(int flags)
        { return (flags & INIT_ON) == INIT_ON; }

    public static boolean tripDirDescending(int flags)
        { return (flags & DESCENDING) == DESCENDING; }

    /**
     * The inverse of the three tests above. For example, (true, false, true) gives 0x05.
     */
    public static int toFlags(
        boolean latch, boolean initOn,
        boolean descending)
        {
        int flags = 0;
        if (latch)      flags |= LATCH;
        if (initOn)     flags |= INIT_ON;
        if (descending) flags |= DESCENDING;
        return flags;
        }
    }
