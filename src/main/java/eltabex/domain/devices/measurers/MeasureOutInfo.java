package eltabex.domain.devices.measurers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.util.theUtil;

/**
 * Describes one measured value of a device: whether it is enabled, its value pin, and an optional
 * alarm with its own logic pin.
 */
public class MeasureOutInfo implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;

    /**
     * Constructor for a MeasureOutInfo descriptor for a measuring device. This info refers to the measured
     * property and any alarm signaling.
     * 
     * @param src The source object of this measurement. Usually a measuring device.
     * @param enabled if this the device needs to keep track of the measurement.
     * @param msrPin The pin for the measurement.
     * @param logicPinName The label of the pin for the alarm status.
     */
    public MeasureOutInfo(ILatchable src, boolean enabled, IDoubleOutPin msrPin, String logicPinName) {
        // The source is set before the alarm pin is created below, because that pin takes d_src as
        // its source.
        d_src = src;
        d_enabled = enabled;
        d_pin = msrPin;
        // The alarm pin always exists but is only exposed by getPins while alarm info is set.
        d_alarmPin = new LogicOutPin(d_src, logicPinName);
    }

    /**
     * @return The alarm description.
     */
    public AlarmInfo getAlarmInfo() {
        return d_alarmInfo;
    }

    /**
     * @return The pin for the measurement.
     */
    public IDoubleOutPin getPin() {
        return d_pin;
    }

    /**
     * @return The pin for the alarm status.
     */
    public LogicOutPin getAlarmPin() {
        return d_alarmPin;
    }

    /**
     * Legacy only; don't call this
     */
    public void legacySetPin(IDoubleOutPin pin) {
        // Points the new pin at the current source. The alarm pin is left as it is.
        d_pin = pin;
        d_pin.setSource(d_src);
    }

    /**
     * Legacy only; don't call this
     */
    public void legacySetSource(ILatchable src) {
        d_src = src;
        // d_pin must already be set; a null value pin throws here before the alarm pin is moved.
        d_pin.setSource(src);
        d_alarmPin.setSource(src);
    }

    /**
     * @param alarmInfo The alarm descriptor. If <tt>null</tt>, then alarming is disabled.
     */
    public void setAlarmInfo(AlarmInfo alarmInfo) {
        // The alarm info is kept and a change is reported only when checkAlarmChange accepts the
        // change.
        if (AlarmInfo.checkAlarmChange(d_src, d_alarmInfo, alarmInfo, d_alarmPin)) {
            d_alarmInfo = alarmInfo;
            d_src.changedEvt();
        }
    }

    /**
     * @return Whether the alarm pin latches; <tt>false</tt> if there is no alarm descriptor.
     */
    public boolean latches() {
        return d_alarmInfo != null ? TripFlags.latch(d_alarmInfo.tripFlags) : false;
    }

    /**
     * @return Whether the measurement is enabled, i.e. it should be saved and alarmed.
     */
    public boolean isEnabled() {
        return d_enabled;
    }

    /**
     * Disabling detaches everything this measurement feeds. Enabling only sets the flag and fires
     * a change event.
     */
    public void setEnabled(boolean enabled) {
        // Returns early on no change, so no domain pause or change event fires.
        if (enabled == d_enabled) {
            return;
        }
        // The flag is stored before dependents are visited, so getPins already leaves this
        // measurement out while they are disconnected.
        d_enabled = enabled;

        //If the domain is null then things won't be ripped up.
        PyroMod domain = d_src.getDomain();
        // pauseUpdates and resumeUpdates run as a pair on the same domain. Both are skipped when
        // the source has no domain.
        if (domain != null) {
            domain.pauseUpdates();
        }
        // On disabling, inputs fed by this measurement are cut: input pins drop both pins, and a
        // ramp driven by the value pin reverts to its default input.
        if (!d_enabled && domain != null) {
            // Dependents are read from a snapshot of the dependencies of this source.
            DepSnapshot dss = domain.getDependencies(d_src);
            final Set<Dependency> deps = dss.getDependents(d_src);
            for (Dependency dep : deps) {
                if (dep.source instanceof IInPin) {
                    IInPin inPin = (IInPin) dep.source;
                    // Both pins are disconnected, whichever one the input was actually wired to.
                    inPin.disconnect(d_pin);
                    inPin.disconnect(d_alarmPin);
                }
                else if (dep.source instanceof Ramp) {
                    Ramp r = (Ramp) dep.source;
                    // The cast assumes every dependent ramp's input is a SignalInput; any other
                    // input type throws here.
                    if (((SignalInput) r.getInput()).input == d_pin) {
                        //Reset the ramp to its default input
                        r.taskSetInput(r.getDefaultInput()).run();
                        // Objects depending on the reset ramp are told of the change, since the
                        // ramp's input changed outside their own edits.
                        for (IPyroObject pobj : dss.getAncestors(IPyroObject.class, d_src)) {
                            pobj.changedEvt();
                        }
                    }
                }
            }
        }
        // The change event fires after the dependents are disconnected, within the paused window
        // when a domain exists.
        d_src.changedEvt();
        if (domain != null) {
            domain.resumeUpdates();
        }
    }

    /**
     * Pins are cloned against the new source so the copy's pins do not point back to the original
     * device.
     */
    public Object clone(ISignalSource srcClone) {
        try {
            // super.clone copies the enabled flag and shares the alarm info reference with the
            // original.
            MeasureOutInfo pi = (MeasureOutInfo) super.clone();
            pi.d_pin = (IDoubleOutPin) d_pin.clone(srcClone);
            pi.d_alarmPin = (LogicOutPin) d_alarmPin.clone(srcClone);
            // srcClone must be an ILatchable. With assertions off, a wrong type fails at the cast
            // below.
            assert srcClone instanceof ILatchable;
            pi.d_src = (ILatchable) srcClone;
            return pi;
        }
        catch (CloneNotSupportedException e) {
            // Unreachable while this class implements Cloneable; callers would receive null.
            return null;
        }
    }

    public boolean equals(Object obj) {
        // Pins and source are not compared; only the enabled flag and the alarm info decide
        // equality.
        return obj == this ||
             obj instanceof MeasureOutInfo && ((MeasureOutInfo) obj).d_enabled == d_enabled &&
             theUtil.equal(((MeasureOutInfo) obj).d_alarmInfo, d_alarmInfo);
    }

    public List<IOutPin> getPins() {
        // A capacity of 2 fits the most this can add: the value pin and the alarm pin.
        List<IOutPin> pins = new ArrayList<IOutPin>(2);
        getPins(pins);
        return pins;
    }

    /**
     * Appends to the caller's list without clearing it.
     */
    public void getPins(List<IOutPin> pins) {
        // A disabled measurement contributes no pins, even when alarm info is set.
        if (d_enabled) {
            pins.add(d_pin);
            if (d_alarmInfo != null) {
                pins.add(d_alarmPin);
            }
        }
    }

    // If the measurement is enabled then this is both saved to disk and used to alarm
    // on
    private boolean d_enabled;
    // Note: if <d_enabled> is true then <d_alarmInfo> can be null
    private AlarmInfo d_alarmInfo;
    /**
     * Created once in the constructor and replaced only by clone.
     */
    private LogicOutPin d_alarmPin;
    @SkipDep
    private ILatchable d_src;
    /**
     * Ramps are matched against this pin by reference, so replacing it changes which ramps are
     * reset on disabling.
     */
    private IDoubleOutPin d_pin;
}
