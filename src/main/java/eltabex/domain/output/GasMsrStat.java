/*
 * A measurement statistic restricted to gas quantities with one-dimensional device output. By
 * default it measures over a unit box with no statistics selected. Its equality also requires the
 * other object to be a GasMsrStat.
 */
package eltabex.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;

public class GasMsrStat extends AMsrStat {

    static final long serialVersionUID = 1L;

    public GasMsrStat(String name, IQuantity msr) {
        // The default geometry is the axis-aligned box from (0,0,0) to (1,1,1), which isValidGeom
        // accepts.
        this(name, msr, new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1)), Collections.<Long>emptyList());
    }

    public GasMsrStat(String name, IQuantity msr, IGeom geom, Collection<Long> stats) {
        super(name, msr, stats, geom);
    }

    @Override
    public boolean equals(Object obj) {
        // The type check stops a different AMsrStat subclass with the same fields from being equal
        // to this one.
        return obj == this
                || (obj instanceof GasMsrStat
                    && super.equals(obj));
    }

    @Override
    public Predicate<Quantity> getQuantityFilter() {
        return new QuantityUtil.TypeFilter(QuantityOutput.DEVICE_1D, QuantityType.GAS);
    }
}
