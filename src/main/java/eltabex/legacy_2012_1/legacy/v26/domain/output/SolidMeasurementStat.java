package eltabex.legacy_2012_1.legacy.v26.domain.output;

import java.util.Set;

import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.output.SolidMsrStat;
import eltabex.legacy_2012_1.domain.output.StatGeom;

/**
 * Solid statistic as saved before file version 27: taken over the given surfaces in a grid.
 */
public class SolidMeasurementStat extends AMeasurementStat
{
	static final long serialVersionUID = 1L;

	private Set<Surface> d_surfaces;
	private Grid d_grid;

	@Override
	public SolidMsrStat convert()
	{
		// Always grid-based geometry; the saved surface set and stat set are passed on as they
		// are.
		return new SolidMsrStat(getName(), getMeasurement(),
				new StatGeom.GridGeom(d_grid), d_surfaces, getStats());
	}
}
