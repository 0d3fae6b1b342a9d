/*
 * Base class for detectors placed at a single point. Each holds one alarm output pin and an
 * integer of trip flags, and `TripFlags.latch` reads those flags to decide whether the alarm
 * latches. On deserialization, streams from file versions before 29 have their flags forced to 0.
 * Cloning gives the copy its own alarm pin, and equality adds the trip flags to the superclass
 * comparison.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.devices.APointSrcDevc;
import eltabex.legacy_2012_1.domain.devices.TripFlags;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.signals.ILatchable;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;

@SuppressWarnings("serial")
public abstract class APointDetector extends APointSrcDevc implements
        IDetector, Serializable, ILatchable {
    static final long serialVersionUID = 1L;

    public APointDetector(String name, FreePointLoc loc) {
        super(name, loc);
    }

    @Override
    public boolean latches(ILogicOutPin pin) {
        // The pin argument is ignored, so every output pin gets the same answer, which comes only
        // from the current trip flags.
        return TripFlags.latch(d_tripFlags);
    }

    private LogicOutPin d_alarmPin = new LogicOutPin(this, Intl.intl("ALARM"));
    /**
     * New detectors start with flags 1, while detectors read from old files end up with 0.
     */
    private int d_tripFlags = 1;

    private void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
        // Default reading runs first so the stored flags are in place before the version check may
        // overwrite them.
        stream.defaultReadObject();
        // files written before version 29 carry no trip flags
        if(stream instanceof EltaBexObjectInputStream) {
            // Only an `EltaBexObjectInputStream` reports a file version, so with any other stream
            // the deserialized value stands.
            if(((EltaBexObjectInputStream) stream).getVersion() < 29)
                d_tripFlags = 0;
        }
    }

    @Override
    public Object clone() {
        APointDetector clone = (APointDetector) super.clone();
        // The pin is cloned with the copy as its owner, so the original and the copy never share
        // one alarm pin.
        clone.d_alarmPin = (LogicOutPin)d_alarmPin.clone(clone);
        return clone;
    }

    @Override
    public void setTripFlags(int tf) {
        d_tripFlags = tf;
        changedEvt();
    }

    @Override
    public int getTripFlags() {
        return d_tripFlags;
    }

    @Override
    public boolean equals(Object obj) {
        // The alarm pin plays no part in equality.
        return obj instanceof APointDetector
                && super.equals(obj)
                && ((APointDetector) obj).d_tripFlags == d_tripFlags;
    }

    @Override
    public List<? extends IOutPin> getOutputPins() {
        return Arrays.asList(d_alarmPin);
    }
}
