package eltabex.legacy_2012_1.thunderheadeng.units;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.util.IObserver;

/**
 * A unit type that always gives the same unit, so it never notifies its observers.
 */
public class ConstantUnitType implements IUnitType
{
	private final Unit d_unit;

	public ConstantUnitType(Unit unit)
	{
		d_unit = unit;
	}

	@Override
	public Unit getUnit()
	{
		return d_unit;
	}

	@Override
	public void addObserver(IObserver obs, boolean strong)
	{
		// The unit never changes: nothing to tell.
	}

	/**
	 * Nothing is ever registered, so there is nothing to remove.
	 */
	@Override
	public void deleteObserver(IObserver obs)
	{
	}
}
