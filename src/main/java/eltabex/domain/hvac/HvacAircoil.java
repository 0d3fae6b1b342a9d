/*
 * HVAC air coil component. Most of its settings live in the inherited property map, which
 * setDefaults seeds with zero-valued coolant quantities, a zero efficiency and the FIXEDQ model.
 * The coil also keeps a time-based fixed heat rate, starting at zero kJ/s, and an input pin
 * created for this coil. The fixed-rate setter fires a change event only when the value differs.
 * Clone gives the copy its own pin made for the copy, and equality compares the fixed rate, the
 * inherited state and the pin.
 */
package eltabex.domain.hvac;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class HvacAircoil extends HvacComponent implements IHvacObject, ISignalSink
{
    private static final long serialVersionUID = 1L;

    // ---- props ----
    public static final String OPT_AIRCOIL_MODEL = "opt_aircoil_model";
    
    // ---- vars ----
    
    private TimeBasedValue<UnitDouble> d_fixedQ;
    
    @Deprecated
    private IInPin d_inPin;
    
    public enum Model
    {
        COOLANT, FIXEDQ
    }
    
    // ************************************************
    // public functions
    // ************************************************
    
    public HvacAircoil(String id)
    {
        super(id);
        // The defaults are written before the fields are set. Each setProp call stores its value
        // and raises a change event on the new object.
        HvacAircoil.setDefaults(this);
        d_fixedQ = new TimeBasedValue<UnitDouble>(new UnitDouble(0, 
                SI.KILO(SI.JOULE).divide(SI.SECOND)), 
                TimeFunction.newDefault());
        
        d_inPin = new OneLogicInPin(this);
    }

    public static void setDefaults(HvacAircoil obj)
    {
        obj.setProp("TYPE_ID", "AIRCOIL");
        obj.setProp("COOLANT_SPECIFIC_HEAT",
                new UnitDouble(0, SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN))));
        obj.setProp("COOLANT_MASS_FLOW", new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)));
        obj.setProp("COOLANT_TEMPERATURE", new UnitDouble(0, SI.CELSIUS));
        obj.setProp("EFFICIENCY", new UnitDouble(0, Unit.ONE));
        obj.setProp(HvacAircoil.OPT_AIRCOIL_MODEL, Model.FIXEDQ);
    }

    public TimeBasedValue<UnitDouble> getFixedQ()
    {
        return d_fixedQ;
    }
    
    public void setFixedQ(TimeBasedValue<UnitDouble> val)
    {
        // Returning early on an equal value stops a no-op set from firing a change event.
        if (theUtil.equal(d_fixedQ, val)) return;
        d_fixedQ = val;
        this.changedEvt();
    }
    
    @Override
    public void takeDepSnapshot(DepList deps)
    {
        // no dependencies to record
    }
    
    @Override
    public IInPin getInputPin()
    {
        return d_inPin;
    }
    
    // ************************************************
    // clone / equals
    // ************************************************
    
    @Override
    public Object clone()
    {
        HvacAircoil clone = (HvacAircoil) super.clone();
        // The pin is cloned with the copy passed in, so the copy does not keep this coil's pin.
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Identity succeeds at once; otherwise the other object must be an air coil with an equal
        // fixed rate, equal inherited state and an equal pin.
        return obj == this
                || (obj instanceof HvacAircoil && d_fixedQ.equals(((HvacAircoil) obj).d_fixedQ)
                        && super.equals(obj) 
                        && d_inPin.equals(((HvacAircoil) obj).d_inPin));
    }

}
