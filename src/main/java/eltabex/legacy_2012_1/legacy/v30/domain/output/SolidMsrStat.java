/*
 * Carries a measurement over a set of surfaces on a grid and converts it into the current
 * SolidMsrStat type.
 */
package eltabex.legacy_2012_1.legacy.v30.domain.output;

import java.util.Set;

import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.output.StatGeom;

public class SolidMsrStat extends AMsrStat
{
	static final long serialVersionUID = 1L;
	
	private Set<Surface> d_surfaces;
	private Grid d_grid;

	public eltabex.legacy_2012_1.domain.output.SolidMsrStat convert()
	{
		// The grid is wrapped in a StatGeom.GridGeom, while the name, measurement and stats come
		// from the base class.
		return new eltabex.legacy_2012_1.domain.output.SolidMsrStat(
				getName(), getMeasurement(),
				new StatGeom.GridGeom(d_grid), d_surfaces, getStats());
	}
}
