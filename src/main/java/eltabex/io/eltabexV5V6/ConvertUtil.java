/*
 * Converts objects read from the 2012 legacy unit and geometry classes into their current
 * counterparts, with one overload of c per source type, and each overload returns null for a null
 * input. Scalars are rebuilt from the stored number and unit. Collections and arrays are converted
 * element by element through the scalar overload. The overload that takes a warning report also
 * checks the stored unit against the expected unit type.
 */
package eltabex.io.eltabexV5V6;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import eltabex.Intl;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

//----------------------------------------------------------------------------

public class ConvertUtil
{
    /**
     * Returns a value in the expected unit type. If the stored unit is compatible with
     * SIUS.unit(unitType), the plain conversion is returned as is. Otherwise the number is
     * reinterpreted rather than converted, so a stored 5 in an incompatible unit becomes 5 in
     * unitType's unit. fieldDesc appears only in the warning text.
     */
    public static UnitDouble c(
        WarningReport<? super Warning> warnings,
        String fieldDesc, int unitType,
        eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble value)
    {
        if (value == null)
            return null;

        UnitDouble converted = c(value);

        if (UnitDouble.areCompatible(SIUS.unit(unitType), value.getUnit()))
        {
            return converted;
        }
        else
        {
            // Built from the raw number alone, so the old unit is dropped and no scale factor is
            // applied.
            UnitDouble retyped = SIUS.newud(value.getValueNoUnit(), unitType);

            if (converted.getValueNoUnit() != 0)    // no warning for a value of 0
            {
                String msg =
                    String.format(Intl.intl("%1$s stored in wrong unit type."), fieldDesc);
                String action =
                    String.format(Intl.intl("Value changed from \"%1$s\" to \"%2$s.\""),
                        Global.format(converted), Global.format(retyped));

                warnings.addWarning(new Warning(msg, action));
            }

            return retyped;
        }
    }

    //------------------------------------------------------------------------

    public static UnitDouble c(
        eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble oldUD)
    {
        // Builds the current type from the legacy number and unit with no unit check; the overload
        // with a warning report adds that check.
        if (oldUD == null)
            return null;
        else
            return new UnitDouble(oldUD.getValueNoUnit(), oldUD.getUnit());
    }

    //------------------------------------------------------------------------

    public static UnitPoint3D c(
        eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D oldUP3D)
    {
        if (oldUP3D == null)
            return null;
        else
            return oldUP3D.fromLegacy(null);
    }

    //------------------------------------------------------------------------

    public static SortedSet<UnitDouble> c(
        SortedSet<eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble> oldSet)
    {
        // Overload resolution picks this method for a SortedSet argument and the Collection
        // overload for any other collection, so sorted input stays sorted. A TreeSet keeps only
        // one of any elements that compare equal.
        if (oldSet == null)
            return null;
        else
            return convert(new TreeSet<UnitDouble>(), oldSet);
    }

    //------------------------------------------------------------------------

    public static List<UnitDouble> c(
        Collection<eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble> oldSet)
    {
        // Preallocates a list of the input's size and keeps the input's iteration order and
        // duplicates.
        if (oldSet == null)
            return null;
        else
            return convert(new ArrayList<UnitDouble>(oldSet.size()), oldSet);
    }

    //------------------------------------------------------------------------

    public static <T extends Collection<UnitDouble>> T
        convert(T newC, Collection<eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble> oldUDC)
    {
        // Each element goes through the scalar overload, so a null element becomes a null entry.
        // The filled target is returned so callers can pass a new collection inline.
        for (eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble oneUD : oldUDC)
            newC.add(c(oneUD));

        return newC;
    }

    //------------------------------------------------------------------------

    public static UnitDouble[] c(
        eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble[] value)
    {
        if (value == null)
            return null;

        UnitDouble[] result = new UnitDouble[value.length];

        for (int i = 0; i < value.length; i++)
            result[i] = c(value[i]);

        return result;
    }

    //------------------------------------------------------------------------

    public static UnitAABox c(
        eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox oldBox)
    {
        if (oldBox == null)
            return null;

        // Corners and unit are passed straight across in the order min x, y, z, then max x, y, z.
        return new thunderheadeng.units.UnitAABox(oldBox.minx, oldBox.miny, oldBox.minz,
                                                  oldBox.maxx, oldBox.maxy, oldBox.maxz,
                                                  oldBox.unit);
    }

    //------------------------------------------------------------------------

    public static BGImageXform c(
        eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BGImageXform bgiw)
    {
        if (bgiw == null)
            return null;

        // Arguments are positional, so their order must match the current constructor's parameter
        // order.
        return new BGImageXform
            (bgiw.anchorImage, bgiw.anchorModel, bgiw.aImage, bgiw.bImage,
             bgiw.distABModel, bgiw.abAngle);
    }

    //------------------------------------------------------------------------

    public static UnitLineSeg3D c(
        eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D oldSeg)
    {
        if (oldSeg == null)
            return null;

        return new UnitLineSeg3D
            (oldSeg.p1x, oldSeg.p1y, oldSeg.p1z,
             oldSeg.p2x, oldSeg.p2y, oldSeg.p2z,
             oldSeg.unit);
    }
}

//----------------------------------------------------------------------------
