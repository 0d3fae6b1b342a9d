package eltabex.legacy_2012_1.legacy.v30.domain.output;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;

public class GasMsrStat extends AMsrStat
{
	static final long serialVersionUID = 1L;
	
	public interface IGeom
	{
		public eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom convert();
	}
	
	public static class VolumeGeom implements IGeom, Serializable
	{
		static final long serialVersionUID = 1L;
		
		public UnitAABox box;

		public AABoxGeom convert()
		{
			// The box is read in the shared geometry length unit so the new geometry does not
			// depend on the unit it was stored in.
			return new AABoxGeom(box.getValue(Geometry.LU));
		}
	}
	
	public static class AreaGeom implements IGeom, Serializable
	{
		static final long serialVersionUID = 1L;
		
		public AARectangle rect;

		/**
		 * The stored rectangle is handed over as is, not copied, so the new object shares it.
		 */
		public AARectangle convert()
		{
			return rect;
		}
	}
	
	public static class GridGeom implements IGeom, Serializable
	{
		static final long serialVersionUID = 1L;
		
		public Grid grid;
		
		public GridGeom(Grid grid)
		{
			this.grid = grid;
		}

		public eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom convert()
		{
			return new eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom(grid);
		}
	}

	private IGeom d_geom;

	public GasMsrStat()
	{
	}

	/**
	 * Rebuilds the current statistic from the stored name, measurement, converted geometry and
	 * statistic codes; d_geom must be set or this throws.
	 */
	public eltabex.legacy_2012_1.domain.output.GasMsrStat convert()
	{
		return new eltabex.legacy_2012_1.domain.output.GasMsrStat(
				getName(), getMeasurement(), d_geom.convert(), getStats());
	}
}
