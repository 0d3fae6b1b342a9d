package eltabex.domain.hvac;

import java.util.Arrays;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * HVAC fan. The fan model (opt_fan_model) selects between a quadratic fan curve (MAX_FLOW,
 * MAX_PRESSURE), a constant volume flow (VOLUME_FLOW) and a user defined fan curve (RAMP_ID).
 */
public class HvacFan extends HvacComponent implements IHvacObject, ISignalSink
{
    private static final long serialVersionUID = 5609437954326712322L;

    // ---- props ----
    public static final String OPT_FAN_MODEL = "opt_fan_model";
    /**
     * Values stored under OPT_FAN_MODEL. New fans start with FAN_MODEL_QUADRATIC.
     */
    public static final Integer FAN_MODEL_VOLFLOW = 0;
    public static final Integer FAN_MODEL_PRESDROP = 1;
    public static final Integer FAN_MODEL_QUADRATIC = 2;

    /**
     * User defined fan curve: pressure over volume flow.
     */
    public static final VariantProfile PRESSUREFLOW_PROFILE = new VariantProfile(
            new DefRampProfile(Intl.intl("Custom"), UnitSystem.PRESSURE, DefRampProfile.Input.FLOW));

    // ---- vars ----

    private TimeFunction d_tauFunc;

    /**
     * The user defined fan curve. It starts as the PRESSUREFLOW_PROFILE default.
     */
    private Variant d_pressureFlow;

    /** Fans are no longer controlled; the ducts are. Kept to read and convert older models. */
    @Deprecated
    private IInPin d_inPin;

    // ************************************************
    // public functions
    // ************************************************

    public HvacFan(String id)
    {
        super(id);
        // setDefaults writes only props, so the fields below must still be set here.
        HvacFan.setDefaults(this);
        d_tauFunc = TimeFunction.newDefault();
        d_pressureFlow = PRESSUREFLOW_PROFILE.getDefault();
        // Still created although deprecated, because clone and equals use the pin without null
        // checks.
        d_inPin = new OneLogicInPin(this);
    }

    /**
     * Writes props only. The time function, fan curve and pin fields are untouched.
     */
    public static void setDefaults(HvacFan obj)
    {
        obj.setProp("TYPE_ID", "FAN");
        // TAU_FAN and RAMP_ID start unset.
        obj.setProp("TAU_FAN", null);
        // LOSS is a list holding one unitless zero.
        obj.setProp("LOSS", Arrays.asList(new UnitDouble(0.0, Unit.ONE)));
        obj.setProp(OPT_FAN_MODEL, FAN_MODEL_QUADRATIC);
        // MAX_FLOW and VOLUME_FLOW start at 0.0 cubic metres per second, and MAX_PRESSURE at 0.0
        // pascal.
        obj.setProp("MAX_FLOW", new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)));
        obj.setProp("MAX_PRESSURE", new UnitDouble(0.0, SI.PASCAL));
        obj.setProp("RAMP_ID", null);
        obj.setProp("VOLUME_FLOW", new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)));
    }

    public TimeFunction getTauFunc()
    {
        return d_tauFunc;
    }

    public void setTauFunc(TimeFunction func)
    {
        // Setting an equal function does nothing, so no change event fires.
        if (theUtil.equal(d_tauFunc, func)) return;
        d_tauFunc = func;
        this.changedEvt();
    }

    /**
     * @return the user defined fan curve (pressure over volume flow).
     */
    public Variant getPressureFlow()
    {
        return d_pressureFlow;
    }

    public void setPressureFlow(Variant val)
    {
        if (theUtil.equal(d_pressureFlow, val)) return;
        d_pressureFlow = val;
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
        HvacFan clone = (HvacFan) super.clone();
        // The function and curve are deep copied so edits to the clone don't reach the original.
        // The pin is cloned against the clone.
        clone.d_tauFunc = (TimeFunction) d_tauFunc.clone();
        clone.d_pressureFlow = d_pressureFlow.clone();
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The deprecated pin still takes part in equality.
        return obj == this
                || (obj instanceof HvacFan && super.equals(obj)
                        && theUtil.equal(d_tauFunc, ((HvacFan) obj).d_tauFunc)
                        && theUtil.equal(d_pressureFlow, ((HvacFan) obj).d_pressureFlow)
                        && d_inPin.equals(((HvacFan) obj).d_inPin));
    }
}
