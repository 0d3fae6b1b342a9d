package eltabex.legacy_2012_1.thunderheadeng.units;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.util.IObservable;

/**
 * A kind of quantity whose current display unit may change; observers are told when it does.
 */
public interface IUnitType extends IObservable
{
	/** @return the current unit. */
	public Unit getUnit();
}
