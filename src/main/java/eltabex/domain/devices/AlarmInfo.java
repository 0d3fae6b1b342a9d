package eltabex.domain.devices;

import java.io.Serializable;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** Holds info about a domain device alarm. 

Basically an alarm just holds a setpoint. It also has info about what circumstances it trips on (or off). */
public class AlarmInfo implements Serializable {
	static final long serialVersionUID = 1L;
	
	/** the raw value of the setpoint. I.E., the value of the alarm, not the result of a tripping expression. */
    public final UnitDouble setpoint;
    
    /** flags for the conditions when the alarm trips */
    public final int tripFlags;
    
    public AlarmInfo(UnitDouble setpoint) {
        // Trip flags default to 1.
        this(setpoint, TripFlags.LATCH);
    }
            
    public AlarmInfo(UnitDouble setpoint, int tripFlags) {
        this.setpoint = setpoint;
        this.tripFlags = tripFlags;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof AlarmInfo))
            return false;
        AlarmInfo ai = (AlarmInfo) obj;
        // Both sides must have a non-null setpoint, otherwise this throws.
        return setpoint.equals(ai.setpoint) && tripFlags == ai.tripFlags;
    }
    
    public int hashCode() {
        return 10462195 + tripFlags + setpoint.hashCode();
    }

    /** Checks to see if an alarm on <code>src</code> whose value is <code>oldai</code> has changed to <code>newai</code>.
    * @return true if the values are different, false if they are not different. 
           <b>Note the return codes are different than the logical default!
     * @param src the source of this value change
     * @param alarmPin if non-null, it is the LogicPin that carries this alarm. If given, and the alarm was disabled, then
     this method will ensure all connections to this pin are removed. 
    */
    public static boolean checkAlarmChange(ISignalSource src, AlarmInfo oldai, AlarmInfo newai, LogicOutPin alarmPin) {
            // Equal values, including both null, mean there is no change.
            if (theUtil.equal(oldai, newai))
                return false;
            PyroMod domain = src.getDomain();
            // Only the move to no alarm cuts the existing links: every input pin that depends on
            // the source is disconnected from alarmPin. When there is no domain, nothing is
            // disconnected but true is still returned.
            if (newai == null) {
                if (domain != null) {
                    DepSnapshot dss = domain.getDependencies(src);
                    Set<Dependency> deps = dss.getDependents(src);
                    for (Dependency dep : deps) 
                        if (dep.source instanceof IInPin) {
                            IInPin inPin = (IInPin) dep.source;
                            inPin.disconnect(alarmPin);
                        }
                }
            }
            return true;
    }
}
