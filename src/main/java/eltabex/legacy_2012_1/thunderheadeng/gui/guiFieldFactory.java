package eltabex.legacy_2012_1.thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.gui.format.DoubleFormat;
import eltabex.legacy_2012_1.thunderheadeng.gui.format.IntFormat;
import eltabex.legacy_2012_1.thunderheadeng.gui.format.UnitDoubleFormat;
import eltabex.legacy_2012_1.thunderheadeng.units.ConstantUnitType;
import eltabex.legacy_2012_1.thunderheadeng.units.IUnitType;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.IntVR;

/**
 * Convenience methods to generate new guiFormattedFld objects of the specified
 * type or range.
 * 
 */
public class guiFieldFactory {

    /**
     * Create a new DoubleFld.
     */
    public static guiFormattedFld<Double> newDoubleFld() {
        // Fields built without a range use the plain format and accept any value that parses.
        return new guiFormattedFld<Double>(new DoubleFormat());
    }

    /**
     * Create a new DoubleFld with an initial value.
     */
    public static guiFormattedFld<Double> newDoubleFld(double initValue) {
        return new guiFormattedFld<Double>(new DoubleFormat(), initValue);
    }

    /**
     * Create a new DoubleFld with a range.
     */
    public static guiFormattedFld<Double> newDoubleFld(DoubleVR range) {
        // A range is enforced by wrapping the format in guiFormattedFld.Formatter together with
        // the range.
        return new guiFormattedFld<Double>(new guiFormattedFld.Formatter(new DoubleFormat(), range));
    }

    /**
     * Create a new DoubleFld with an initial value and range.
     */
    public static guiFormattedFld<Double> newDoubleFld(double initValue, DoubleVR range) {
        return new guiFormattedFld<Double>(new guiFormattedFld.Formatter(new DoubleFormat(), range), initValue);
    }

    /**
     * Create a new IntFld.
     */
    public static guiFormattedFld<Integer> newIntFld() {
        return new guiFormattedFld<Integer>(new IntFormat());
    }

    /**
     * Create a new IntFld with an initial value.
     */
    public static guiFormattedFld<Integer> newIntFld(int initValue) {
        return new guiFormattedFld<Integer>(new IntFormat(), initValue);
    }

    /**
     * Create a new IntFld with a range.
     */
    public static guiFormattedFld<Integer> newIntFld(IntVR range) {
        return new guiFormattedFld<Integer>(new guiFormattedFld.Formatter(new IntFormat(), range));
    }

    /**
     * Create a new IntFld with an initial value and range.
     */
    public static guiFormattedFld<Integer> newIntFld(int initValue, IntVR range) {
        return new guiFormattedFld<Integer>(new guiFormattedFld.Formatter(new IntFormat(), range), initValue);
    }

    /**
     * Create a new UDFld.
     */
    public static guiFormattedFld<UnitDouble> newUDFld(IUnitType u) {
        // The display unit comes from the IUnitType passed in, so the shown unit follows whatever
        // that type gives.
        return new guiFormattedFld<UnitDouble>(new UnitDoubleFormat(u));
    }

    /**
     * Create a new UDFld with an initial value and unit.
     */
    public static guiFormattedFld<UnitDouble> newUDFld(double value, Unit u) {
        // The given unit becomes both the unit of the value and the fixed display unit, through
        // ConstantUnitType.
        return new guiFormattedFld<UnitDouble>(new UnitDoubleFormat(new ConstantUnitType(u)), new UnitDouble(value, u));
    }

    /**
     * Create a new UDFld with an initial value (and unit). The unit displayed
     * is default to the unit of the value.
     */
    public static guiFormattedFld<UnitDouble> newUDFld(UnitDouble value) {
        // value must be non-null, because its unit fixes the display unit.
        return new guiFormattedFld<UnitDouble>(new UnitDoubleFormat(new ConstantUnitType(value.getUnit())), value);
    }

    /**
     * Create a new UDFld with an initial value and the designated display unit.
     */
    public static guiFormattedFld<UnitDouble> newUDFld(UnitDouble value, IUnitType displayUnit) {
        return new guiFormattedFld<UnitDouble>(new UnitDoubleFormat(displayUnit), value);
    }

    /**
     * Create a new UDFld with the specified range and unit.
     */
    public static guiFormattedFld<UnitDouble> newUDFld(Unit u, DoubleVR range) {
        // The plain DoubleVR range is converted to a UnitDoubleVR in unit u, so its bounds are
        // read in that same unit.
        return new guiFormattedFld<UnitDouble>(new guiFormattedFld.Formatter(new UnitDoubleFormat(
                new ConstantUnitType(u)), UnitDoubleVR.from(range, u)));
    }

    /**
     * Create a new UDFld with the specified range and unit.
     */
    public static guiFormattedFld<UnitDouble> newUDFld(IUnitType u, UnitDoubleVR range) {
        return new guiFormattedFld<UnitDouble>(new guiFormattedFld.Formatter(
                new UnitDoubleFormat(u), range));
    }

    /**
     * Create a new UDFld with the specified initial value, range and unit.
     */
    public static guiFormattedFld<UnitDouble> newUDFld(double value, DoubleVR range, Unit u) {
        // One unit u sets the initial value's unit, the range's unit and the fixed display unit,
        // so all three always agree.
        return new guiFormattedFld<UnitDouble>(new guiFormattedFld.Formatter(new UnitDoubleFormat(
                new ConstantUnitType(u)), UnitDoubleVR.from(range, u)), new UnitDouble(value, u));
    }

    /**
     * Create a new UDFld with the specified initial value and range. The unit
     * displayed is default to the unit of the value.
     */
    public static guiFormattedFld<UnitDouble> newUDFld(UnitDouble value, UnitDoubleVR range) {
        // The range keeps its own units while the display unit follows the value's unit, so the
        // two can differ.
        return new guiFormattedFld<UnitDouble>(new guiFormattedFld.Formatter(new UnitDoubleFormat(
                new ConstantUnitType(value.getUnit())), range), value);
    }

    /**
     * Create a new UDFld with the specified initial value, range and
     * displayUnit.
     */
    public static guiFormattedFld<UnitDouble> newUDFld(UnitDouble value, UnitDoubleVR range, IUnitType displayUnit) {
        return new guiFormattedFld<UnitDouble>(new guiFormattedFld.Formatter(new UnitDoubleFormat(
                displayUnit), range), value);
    }

}
