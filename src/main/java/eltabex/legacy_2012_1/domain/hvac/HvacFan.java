/*
 * Describes a fan through the inherited property map, with a time function and an optional ramp
 * kept as fields. It defaults to the quadratic fan model, zeroed flow and pressure limits, and a
 * single loss value. Only RAMP_ID is reported as a dependency. Cloning copies the ramp when
 * present and the time function, and equality compares both fields along with the properties.
 */
package eltabex.legacy_2012_1.domain.hvac;

import java.util.Arrays;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class 	HvacFan
	extends		HvacComponent
{
	
// **********
// Public Members
// **********
	
	private static final long serialVersionUID = 5609437954326712322L;

	
	/**
	 * The model option holds one of the three Integer codes below, and setDefaults selects
	 * FAN_MODEL_QUADRATIC.
	 */
	public static final String OPT_FAN_MODEL = "opt_fan_model";
	public static final Integer FAN_MODEL_VOLFLOW = 0;
	public static final Integer FAN_MODEL_PRESDROP = 1;
	public static final Integer FAN_MODEL_QUADRATIC = 2;
	
	public	TimeFunction d_tauFunc;
	public	Ramp  d_fanRamp;

// **********
// Constructor Methods
// **********
	
	public HvacFan(String id)
	{
		super(id);
		setDefaults(this);
		d_tauFunc = TimeFunction.newDefault();
		// No ramp by default, so clone only copies d_fanRamp when one has been assigned.
		d_fanRamp = null;
	}

	
// **********
// Public Methods
// **********
	
	public static void setDefaults(HvacComponent obj)
	{
		obj.setProp("TYPE_ID", "FAN");
		obj.setProp("TAU_FAN", null);
		obj.setProp("LOSS", Arrays.asList(new UnitDouble(0.0, Unit.ONE)));
		obj.setProp(OPT_FAN_MODEL, FAN_MODEL_QUADRATIC);
		obj.setProp("MAX_FLOW", new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)));
		obj.setProp("MAX_PRESSURE", new UnitDouble(0.0, SI.PASCAL));
		obj.setProp("RAMP_ID", null);
		obj.setProp("VOLUME_FLOW", new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)));
	}
	
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		addDep(deps, "RAMP_ID");
	}
	
// **********
// Utility Methods
// **********
	@Override
	public Object clone() 
	{
		HvacFan clone = (HvacFan)super.clone();
		if (d_fanRamp != null)
			try 
			{
				clone.d_fanRamp = (eltabex.legacy_2012_1.domain.ramp.Ramp)d_fanRamp.clone();
			} 
			catch (CloneNotSupportedException e) 
			{
				// If the ramp refuses to clone, the trace is printed and cloning continues without
				// assigning a copied ramp to the clone.
				e.printStackTrace();
			}
		clone.d_tauFunc = (TimeFunction)d_tauFunc.clone();
		return clone;		
	}
	
	@Override
	public boolean	equals(Object obj)
	{
		// Both field comparisons go through theUtil.equal, the same helper setProp uses for
		// property values.
		return 	super.equals(obj)											&&
				theUtil.equal(((HvacFan)obj).d_fanRamp, d_fanRamp)	&&
				theUtil.equal(((HvacFan)obj).d_tauFunc, d_tauFunc);
	}
}
