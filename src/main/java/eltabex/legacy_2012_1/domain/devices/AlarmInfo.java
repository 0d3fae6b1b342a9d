package eltabex.legacy_2012_1.domain.devices;

import java.io.Serializable;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import eltabex.legacy_2012_1.domain.dependencies.Dependency;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Defines an "alarm" -- that is, an output pin signaling when a measured
 * quantity crosses a certain setpoint.
 * 
 * AlarmInfo is immutable.
 */
public class AlarmInfo
implements Serializable {
    
    /**
     * Changing this breaks reading of alarms saved in existing files.
     */
    static final long serialVersionUID = 1L;
    
    //*******************************************************************************
    //* Fields
    //*******************************************************************************

    /** Value at which the alarm trips */
    public final UnitDouble setpoint;
    
    /** Flags controlling how the alarm trips */
    public final int tripFlags;
    
    //*******************************************************************************
    //* Constructors
    //*******************************************************************************

    public AlarmInfo(UnitDouble setpoint) {
        // A tripFlags value of 1 is the default when none is given.
        this (setpoint, 1);
    }

    public AlarmInfo(UnitDouble setpoint, int tripFlags) {
        this.setpoint = setpoint;
        this.tripFlags = tripFlags;
    }
    
    //*******************************************************************************
    //* Property Get/Set Methods
    //*******************************************************************************
        
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AlarmInfo)) {
            return false;
        }
        AlarmInfo ai = (AlarmInfo) obj;
        // A null setpoint would throw here, so every AlarmInfo needs a non-null setpoint for
        // comparison.
        return setpoint.equals(ai.setpoint) && tripFlags == ai.tripFlags;
    }
    
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal alarms hash the same. A plain sum can wrap on
        // overflow, which is harmless for a hash.
        return 10462195 + tripFlags + setpoint.hashCode();
    }
    
    //*******************************************************************************
    //* Alarm Change Checker
    //*******************************************************************************

    /**
     * Checks for changes in two AlarmInfo's.  Disconnects the alarm pin from
     * its dependents if the alarm is removed.  Returns true if there was an
     * actual change; false otherwise.
     */
    public static boolean checkAlarmChange(
            ISignalSource src,
            AlarmInfo oldai,
            AlarmInfo newai,
            LogicOutPin alarmPin) {

        // Covers both null, and also an unchanged alarm, so neither disconnects anything nor
        // reports a change.
        if (theUtil.equal(oldai, newai)) {
            return false;
        }
        PyroMod domain = src.getDomain();
        // Disconnection runs only when the alarm is removed and the source belongs to a domain.
        // Replacing one alarm with another keeps the existing connections but still returns true.
        if (newai == null && domain != null) {

            //-- We disabled the alarm that was previously there;
            //-- disconnect the alarm pin from all of its dependents
            DepSnapshot dss = domain.getDependencies(src);
            Set<Dependency> deps = dss.getDependents(src);
            for (Dependency dep : deps) {
                // Only input pins can be connected to the alarm pin; other dependents are left as
                // they are.
                if (dep.source instanceof IInPin) {
                    IInPin inPin = (IInPin) dep.source;
                    inPin.disconnect(alarmPin);
                }
            }
        }
        return true;
    }
    
}
