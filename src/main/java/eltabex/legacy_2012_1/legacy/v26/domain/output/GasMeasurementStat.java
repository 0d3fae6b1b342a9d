package eltabex.legacy_2012_1.legacy.v26.domain.output;

import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.output.GasMsrStat;
import eltabex.legacy_2012_1.domain.output.StatGeom;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;

/**
 * Gas statistic as saved before file version 27: taken over a box, or over a whole grid when no
 * box is set.
 */
public class GasMeasurementStat extends AMeasurementStat
{
	static final long serialVersionUID = 1L;

	private UnitAABox d_box;
	private Grid d_grid;

	@Override
	public GasMsrStat convert()
	{
		// A set box wins over the grid; the box is taken in Geometry.LU units before it becomes an
		// AABoxGeom.
		IGeom geom = (d_box != null)
				? new AABoxGeom(d_box.getValue(Geometry.LU))
				: new StatGeom.GridGeom(d_grid);
		// Name, quantity and stat set carry over unchanged from the saved statistic.
		return new GasMsrStat(getName(), getMeasurement(), geom, getStats());
	}
}
