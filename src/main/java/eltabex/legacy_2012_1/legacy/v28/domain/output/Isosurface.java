package eltabex.legacy_2012_1.legacy.v28.domain.output;

import java.util.List;

import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * Isosurface as saved before file version 28: a quantity and its contour values.
 */
public class Isosurface extends APyroObject
{
    /**
     * Must stay 1L so isosurfaces saved before version 28 can still be deserialized.
     */
    static final long serialVersionUID = 1L;

    private IQuantity d_measurement;
    private List<UnitDouble> d_values;

    /** Builds the current isosurface; its velocity sign takes the default. */
    public eltabex.legacy_2012_1.domain.output.Isosurface convert()
    {
        // Only the quantity and contour values carry over.
        return new eltabex.legacy_2012_1.domain.output.Isosurface(d_measurement, d_values);
    }
}
