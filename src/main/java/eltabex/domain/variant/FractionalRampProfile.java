/*
 * A ramp profile whose default pairs a constant with a ramp via Variant.fracRamp and reports
 * FRACTIONAL_RAMP; input listing is inherited unchanged.
 */
package eltabex.domain.variant;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;

public class FractionalRampProfile extends DefRampProfile {
	public final int constUnitType;
	
	public FractionalRampProfile(String dispName, int constUnitType, UnitDouble defConst, int fUnitType, Input... inputs) {
		// Builds the empty default ramp over the first input, as the parent's convenience
		// constructor does.
		this(dispName, constUnitType, defConst, newRamp(fUnitType, inputs), inputs);
	}

	public FractionalRampProfile(String dispName, int constUnitType, UnitDouble defConst, Ramp defRamp, Input... inputs) {
		super(dispName, Variant.fracRamp(defConst, defRamp), inputs);
		this.constUnitType = constUnitType;
	}

	@Override
	public Variant.Type getType() { return Variant.Type.FRACTIONAL_RAMP; }
}
