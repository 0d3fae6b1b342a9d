package eltabex.legacy_2012_1.domain.output;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

/**
 * Statistic over a gas-phase region, which accepts only gas quantities.
 */
public class GasMsrStat extends AMsrStat {
    static final long serialVersionUID = 1L;

    public GasMsrStat(final String name, final IQuantity msr) {
        // Default region is the unit box from the origin to (1,1,1) with no statistics selected.
        this(name, msr, new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0), Collections.<Integer>emptyList());
    }

    public GasMsrStat(final String name, final IQuantity msr, final IGeom geom, final Collection<Integer> stats) {
        super(name, msr, stats, geom);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj == this || obj instanceof GasMsrStat && super.equals(obj);
    }

    @Override
    public IObjectFilter<Quantity> getQuantityFilter() {
        // Only gas quantities can be picked for this statistic.
        return new QuantityUtil.TypeFilter(1, QuantityType.GAS);
    }
}
