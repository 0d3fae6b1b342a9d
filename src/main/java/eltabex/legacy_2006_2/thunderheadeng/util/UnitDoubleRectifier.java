/*
 * Puts a pair of unit values in order so the first is not greater than the second.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class UnitDoubleRectifier
{
  public UnitDouble d_p1;
  public UnitDouble d_p2;

  public UnitDoubleRectifier(UnitDouble p1, UnitDouble p2)
  {
    d_p1 = p1;
    d_p2 = p2;
  }

  /**
   * Compares in d_p1's unit: 2 m and 150 cm become 1.5 m and 2 m, returning true; equal values
   * stay unswapped and return false.
   */
  public boolean rectify()
  {
    Unit unit = d_p1.getUnit();
    double p1Val = d_p1.getValueNoUnit();
    double p2Val = d_p2.getValue(unit);

    if (p2Val < p1Val)
    {
      d_p1 = new UnitDouble(p2Val, unit);
      d_p2 = new UnitDouble(p1Val, unit);

      return true;
    }

    return false;
  }
}
