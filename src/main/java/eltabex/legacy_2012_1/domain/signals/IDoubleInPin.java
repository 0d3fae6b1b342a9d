package eltabex.legacy_2012_1.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/** The pin specialty which makes a pin compatible with a certain unit type.
 * 
 *
 */
public interface IDoubleInPin extends IInPin {
    /**
     * Implementations adopt the unit as their input unit when connecting.
     */
    public void updateInputUnit(Unit unit);
    public void changeInputUnits(UnitSystem us);
}
