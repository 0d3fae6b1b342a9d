package eltabex.domain.devices.measurers;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

/**
 * Measures the pressure coefficient at a surface point. The characteristic velocity is written to
 * its PROP record as CHARACTERISTIC_VELOCITY.
 */
public class PressureCoeffMeasurer extends SolidPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_charVel;

	public PressureCoeffMeasurer(String name, AttachedPointLoc loc) {
		// Default characteristic velocity is 1.0 in the SIUS unit with code 8.
		this(name, SIUS.newud(1.0, UnitSystem.VELOCITY), loc);
	}

	public PressureCoeffMeasurer(String name, UnitDouble characteristicVelocity, AttachedPointLoc loc) {
		super(name, Quantity.PRESSURE_COEFFICIENT.create(), loc);
		d_charVel = characteristicVelocity;
	}

	/**
	 * The velocity is compared directly, so a null characteristic velocity throws here.
	 */
	public boolean equals(Object obj) {
		return obj instanceof PressureCoeffMeasurer && super.equals(obj) &&
			d_charVel.equals(((PressureCoeffMeasurer) obj).d_charVel);
	}

	/**
	 * Fires a change event on every call, even when the velocity is unchanged.
	 */
	public void setCharacteristicVel(UnitDouble vel) {
		d_charVel = vel;
		changedEvt();
	}

	public UnitDouble getCharacteristicVel() {
		return d_charVel;
	}
}
