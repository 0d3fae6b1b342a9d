package eltabex.legacy_2012_1.domain.reaction;

import java.io.Serializable;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * Represents the behavior of an eddy-dissipation heat-release rate specification.
 */
public class HeatReleaseRate implements Serializable {
    static final long serialVersionUID = 1L;

    public final boolean eddyDissipation;
    public final double cEdc;
    /**
     * Upper limit of the heat release per unit area reached as the fuel burns
     */
    public final UnitDouble hrrpuaUpperLimit;
    /**
     * Upper limit of the maximum heat release per unit volume reached as the fuel burns
     */
    public final UnitDouble hrrpuvUpperLimit;

    public HeatReleaseRate(boolean ed, double ce, UnitDouble hrrpua, UnitDouble hrrpuv) {
        eddyDissipation = ed; cEdc = ce; hrrpuaUpperLimit = hrrpua; hrrpuvUpperLimit = hrrpuv;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj==this)
	    return true;
        if (!(obj instanceof HeatReleaseRate))
	    return false;
        final HeatReleaseRate flame = (HeatReleaseRate)obj;
        // Both limits must be non-null. cEdc is compared exactly, so computed values that differ
        // by rounding are unequal.
        return eddyDissipation==flame.eddyDissipation && cEdc==flame.cEdc
	    && hrrpuaUpperLimit.equals(flame.hrrpuaUpperLimit)
	    && hrrpuvUpperLimit.equals(flame.hrrpuvUpperLimit);
    }

    public static HeatReleaseRate newLES() {
	// LES preset: HRRPUA limit 0 and HRRPUV limit 2500, both in their unit codes.
	return new HeatReleaseRate(true, 0.1, SIUS.newud(0e0, UnitSystem.HRRPUA), SIUS.newud(2500e0, UnitSystem.HRRPUV));
    }

    public static HeatReleaseRate newDNS() {
	// DNS preset swaps the limits: HRRPUA 200 and HRRPUV 0.
	return new HeatReleaseRate(true, 0.1, SIUS.newud(200e0, UnitSystem.HRRPUA), SIUS.newud(0e0, UnitSystem.HRRPUV));
    }
}
