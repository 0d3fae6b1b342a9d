package eltabex.unitsystem;

import org.jscience.physics.units.Unit;

import eltabex.util.Util;

import thunderheadeng.units.IUnitSrc;

/**
 * Source of the unit of one kind of value (a {@link UnitSystem} unit id) in the unit system in
 * use; SI when the program isn't running.
 */
public class PyroUnitSrc implements IUnitSrc
{
    private final int d_unitId;

    public PyroUnitSrc(final int unitId)
    {
        d_unitId = unitId;
    }

    public int getUnitId()
    {
        return d_unitId;
    }

    @Override
    public Unit getUnit()
    {
        // With no unit system, e.g. when the program isn't running, SI is used. The system is
        // looked up at each call, so a change of unit system shows at once.
        UnitSystem us = Util.getUnitSystemSafe();
        if (us == null)
            us = SIUS.getInstance();
        return us.getUnit(d_unitId);
    }

    @Override
    public int hashCode()
    {
        // Equality and hash use only the unit id, so two sources of the same id are
        // interchangeable as map keys.
        return d_unitId;
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof PyroUnitSrc) && ((PyroUnitSrc)obj).d_unitId == d_unitId;
    }
}
