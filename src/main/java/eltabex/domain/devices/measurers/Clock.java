/*
 * Single shared measurer that outputs the simulation TIME quantity at a default point.
 * Deserialization and equality both collapse to INSTANCE. INSTANCE_PIN is the pin that QuantOutPin
 * resolves to for clock signals.
 */
package eltabex.domain.devices.measurers;

import java.io.ObjectStreamException;

import eltabex.Intl;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;

/**
 * Singleton "clock" that outputs the simulation time (TIME)
 *
 */
public class Clock extends GasPointMeasurer {
    static final long serialVersionUID = 1L;

    public static final Clock INSTANCE = new Clock();
    /**
     * Must follow INSTANCE, because static fields initialize in textual order and INSTANCE would
     * otherwise still be null here.
     */
    public static final IDoubleOutPin INSTANCE_PIN = INSTANCE.getMsrInfo().getPin();

    private Clock() {
        this(Intl.intl("TIME"));
    }

    private Clock(String name) {
        super(name, Quantity.TIME.create(), new FreePointLoc());
    }

    /**
     * Force to singleton
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Clock counts as equal, even a distinct object.
        return obj == this || isClock(obj);
    }

    public static boolean isClock(Object obj) {
        return obj instanceof Clock;
    }

    public static boolean isClockSignal(IOutPin signal) {
        // True when the pin's attached source is a Clock.
        return isClock(signal.getAttachedSource());
    }
}
