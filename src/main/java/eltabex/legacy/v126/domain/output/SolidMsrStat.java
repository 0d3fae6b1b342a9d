package eltabex.legacy.v126.domain.output;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.IGeom;

/**
 * Old solid-phase statistic, read from files saved before version 127.
 */
public class SolidMsrStat extends AMsrStat {
	static final long serialVersionUID = 1;

	/**
	 * Filled only by deserialization.
	 */
	private final Set<Surface> d_surfaces = null;

	/**
	 * Files saved without a surface set get an empty set, so the current constructor is never
	 * given null from here.
	 */
	@Override
	protected eltabex.domain.output.AMsrStat newStat(String name, IQuantity msr, IGeom geom, List<Long> stats) {
		return new eltabex.domain.output.SolidMsrStat(name, msr, geom,
			d_surfaces != null ? d_surfaces : Collections.<Surface>emptySet(), stats);
	}
}
