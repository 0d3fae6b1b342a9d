/*
 * Beam measurer that reports path obscuration along a 3D line segment; its quantity is fixed at
 * construction.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D;

/**
 * Measures the obscuration in a path.
 */
public class PathObscurationMeasurer extends ABeamMeasurer {
    static final long serialVersionUID = 1L;

    public PathObscurationMeasurer(String name, UnitLineSeg3D beam) {
        super(name, Quantity.PATH_OBSCURATION.create(), beam);
    }

    public void setQuantity(IQuantity m) {
        // The argument is only checked by an assertion and never stored, so the quantity stays
        // path obscuration.
        assert m.get() == Quantity.PATH_OBSCURATION;
    }

    public boolean equals(Object obj) {
        return obj instanceof PathObscurationMeasurer && super.equals(obj);
    }
}
