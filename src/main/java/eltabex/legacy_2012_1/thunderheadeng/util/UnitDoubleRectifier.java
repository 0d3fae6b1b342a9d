package eltabex.legacy_2012_1.thunderheadeng.util;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class UnitDoubleRectifier {
	public UnitDouble d_p1;
	public UnitDouble d_p2;

	/**
	 * Used for making such that p1 < p2, for when the relationship matters.
	 * @param p1
	 * @param p2
	 */
	public UnitDoubleRectifier(UnitDouble p1, UnitDouble p2) {
		d_p1 = p1;
		d_p2 = p2;
	}
	
	/**
	 * Checks stored parameters to make sure that p1 < p2.  May swap them if necessary.
	 * @return True if params swapped, False otherwise
	 */
	public boolean rectify() {
		boolean swapped = false;

		// p2 is converted into p1's unit before comparing, and both results are stored in p1's
		// unit. Equal values are not swapped.
		Unit unit = d_p1.getUnit();
		double p1Val = d_p1.getValueNoUnit();
		double p2Val = d_p2.getValue(unit);
		if (p2Val < p1Val) {
			// Fresh objects replace the fields, so the UnitDouble instances passed to the
			// constructor are never modified.
			d_p1 = new UnitDouble(p2Val, unit);
			d_p2 = new UnitDouble(p1Val, unit);
			swapped = true;
		}
		return swapped;
	}
}
