/*
 * Double-signal input pin whose input unit can follow a whole unit system or be set to one unit.
 */
package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

public interface IDoubleInPin extends IInPin {
	public void changeInputUnits(UnitSystem system);
	
	public void updateInputUnit(Unit unit);
}
