package eltabex.legacy_2012_1.domain.devices.measurers;

import java.io.ObjectStreamException;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.quantity.Quantity;

/**
 * Singleton "clock" that outputs the simulation time (TIME).
 */
public class Clock extends GasPointMeasurer {
    static final long serialVersionUID = 1L;

    /**
     * Created when the class loads; the private constructor keeps it the only instance made here.
     */
    public static final Clock INSTANCE = new Clock();

    private Clock() {
        // Given a default location, as the clock measures time rather than anything at a place.
        super(Intl.intl("TIME"), Quantity.TIME.create(), new FreePointLoc());
    }

    /**
     * Reading a saved clock always gives back the one shared instance, so identity checks keep
     * working.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    /**
     * Every clock counts as equal, even a copy made some other way.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this || isClock(obj);
    }

    public static boolean isClock(Object obj) {
        // True for any Clock, so callers need not rely on identity.
        return obj instanceof Clock;
    }
}
