/*
 * Describes a constant-valued variant option: a display name, a unit-type code, and a default made
 * once by wrapping the given value with Variant.constant.
 */
package eltabex.domain.variant;

import thunderheadeng.units.UnitDouble;

public class ConstProfile implements IVarTypeProfile {
	public final String dispName;
	public final int unitType;
	public final Variant defValue;
	
	public ConstProfile(String dispName, int unitType, UnitDouble defVal) {
		this.dispName = dispName;
		this.unitType = unitType;
		this.defValue = Variant.constant(defVal);
	}
	
	@Override
	public Variant.Type getType() { return Variant.Type.CONSTANT; }

	@Override
	public String getDisplayName() { return dispName; }

	@Override
	public Variant getDefaultValue() { return defValue; }
}
