package eltabex.legacy.v126.domain.output;

import java.util.List;

import eltabex.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.IGeom;

/**
 * Old gas-phase statistic, read from files saved before version 127.
 */
public class GasMsrStat extends AMsrStat {
	static final long serialVersionUID = 1L;

	@Override
	protected eltabex.domain.output.AMsrStat newStat(String name, IQuantity msr, IGeom geom, List<Long> stats) {
		return new eltabex.domain.output.GasMsrStat(name, msr, geom, stats);
	}
}
