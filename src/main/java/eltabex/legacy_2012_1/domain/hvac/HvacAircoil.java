/*
 * Describes an air coil as a property-map component that also accepts one logic signal. The
 * constructor fills the inherited map with zeroed, SI-unit coolant, efficiency and fixed-heat
 * values, then creates an input pin given this coil. The coil references no other objects, so its
 * dependency snapshot is empty. Cloning and equality extend the parent's property-map handling
 * with the input pin.
 */
package eltabex.legacy_2012_1.domain.hvac;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class 	HvacAircoil
	extends		HvacComponent
	implements	ISignalSink
{
	
// **********
// Public Members
// **********
	
	private static final long serialVersionUID = 1L;
	
	public static final String OPT_AIRCOIL_MODEL = "opt_aircoil_model";
	public static final Integer AIRCOIL_MODEL_COOLANT = 0;
	/**
	 * The model option holds one of these two Integer codes under OPT_AIRCOIL_MODEL, and
	 * setDefaults selects AIRCOIL_MODEL_FIXEDQ.
	 */
	public static final Integer AIRCOIL_MODEL_FIXEDQ = 1;
	
// **********
// Private Members
// **********	
	
	private IInPin d_inPin;
	
// **********
// Constructor Methods
// **********
	
	public HvacAircoil(String id) 
	{
		super(id);
		setDefaults(this);
		d_inPin = new OneLogicInPin(this);
	}
	
// **********
// Public Methods
// **********
	
	public static void setDefaults(HvacComponent obj)
	{
		obj.setProp("TYPE_ID", "AIRCOIL");
		obj.setProp("COOLANT_CP", new UnitDouble(0.0, SI.JOULE.divide(SI.KILOGRAM.multiply(SI.KELVIN))));
		obj.setProp("COOLANT_MDOT", new UnitDouble(0.0, SI.KILOGRAM.divide(SI.SECOND)));
		obj.setProp("COOLANT_TEMPERATURE", new UnitDouble(0.0, SI.KELVIN));
		obj.setProp("EFFICIENCY", new UnitDouble(0.0, Unit.ONE));
		obj.setProp("FIXED_Q", new UnitDouble(0.0, SI.JOULE.divide(SI.SECOND)));
		obj.setProp(OPT_AIRCOIL_MODEL, AIRCOIL_MODEL_FIXEDQ);
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{}
	
// **********
// Accessors Methods
// **********
	
	@Override
	public IInPin	getInputPin()
	{
		return d_inPin;
	}
	
// **********
// Utility Methods
// **********
	
	@Override
	public Object	clone()
	{
		HvacAircoil clone = (HvacAircoil)super.clone();
		// The pin is re-created through clone(clone), passing the new coil the way the constructor
		// passes this, so the copy does not keep the original's pin reference.
		clone.d_inPin = 	(IInPin)d_inPin.clone(clone);
		return clone;
	}

	@Override
	public boolean	equals(Object obj)
	{
		// Equal only to another HvacAircoil whose inherited properties and input pin are both
		// equal.
		return	(obj instanceof HvacAircoil)	&&
				super.equals(obj)				&&
				d_inPin.equals(((HvacAircoil)obj).d_inPin);
	}
}
