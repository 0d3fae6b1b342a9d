/*
 * Point measurer on a solid that reports the material solid density at a depth behind the surface.
 * The caller supplies the material quantity, which must be solid density, and getQuantityFilter
 * accepts that quantity alone; the depth defaults to zero metres and each change calls changedEvt.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.geom.AttachedPointLoc;
import eltabex.legacy_2012_1.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.util.Filters;

/**
 * A measurer to determine the density of solid material at a depth behind a surface.
 */
public class SolidDensityMeasurer extends SolidPointMeasurer {
    static final long serialVersionUID = 1L;

    public SolidDensityMeasurer(String name, ObjectQuantity<Material> measurement, AttachedPointLoc loc) {
        this(name, measurement, new UnitDouble(0, SI.METER), loc);
    }
    
    public SolidDensityMeasurer(String name, ObjectQuantity<Material> measurement, UnitDouble depth, AttachedPointLoc loc) {
        super(name, measurement, loc);
        d_depth = depth;
        // Checked only when assertions are enabled, after super has already taken the quantity.
        assert measurement.get() == Quantity.MATL_SOLID_DENSITY;
    }

    public boolean equals(Object obj) {
        return obj instanceof SolidDensityMeasurer && super.equals(obj) &&
                d_depth.equals(((SolidDensityMeasurer) obj).d_depth);
    }

    public static IObjectFilter<Quantity> getQuantityFilter() {
        return Filters.acceptOnly(Quantity.MATL_SOLID_DENSITY);
    }

    public UnitDouble getDepth() {
        return d_depth;
    }

    public void setDepth(UnitDouble depth) {
        d_depth = depth;
        changedEvt();
    }

    private UnitDouble d_depth;
}
