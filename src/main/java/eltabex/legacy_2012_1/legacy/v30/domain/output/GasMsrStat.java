/*
 * Stores a gas measurement statistic whose region is kept in one of three small geometry holders
 * behind the nested IGeom interface. convert builds the domain GasMsrStat from the inherited name,
 * measurement and statistics plus the converted region. The geometry step is delegated to
 * whichever holder d_geom is.
 */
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
    
    /**
     * Must be set before convert is called; a null holder makes convert throw
     * NullPointerException.
     */
    private IGeom d_geom;

    public GasMsrStat()
    {
    }

    public eltabex.legacy_2012_1.domain.output.GasMsrStat convert()
    {
        return new eltabex.legacy_2012_1.domain.output.GasMsrStat(
                getName(), 
                getMeasurement(),
                d_geom.convert(),
                getStats());
    }

    /**
     * Each implementation turns its stored shape into an object of the domain geometry model.
     */
    public interface IGeom
    {
        public eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom convert();
    }
    public static class VolumeGeom implements IGeom, Serializable
    {
        static final long serialVersionUID = 1L;
        public UnitAABox box;
        public VolumeGeom () { }
        /**
         * The box is read in Geometry.LU units before it is wrapped as an AABoxGeom.
         */
        public AABoxGeom convert() { return new AABoxGeom(box.getValue(Geometry.LU)); }
    }
    public static class AreaGeom implements IGeom, Serializable
    {
        static final long serialVersionUID = 1L;
        public AARectangle rect;
        public AreaGeom () { }
        /**
         * The rectangle is already a geometry object, so the same instance is returned.
         */
        public AARectangle convert() { return rect; }
    }
    public static class GridGeom implements IGeom, Serializable
    {
        static final long serialVersionUID = 1L;
        public Grid grid;
        public GridGeom (Grid grid) { this.grid = grid; }
        /**
         * Wraps the stored grid in the domain StatGeom grid holder.
         */
        public eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom convert() { return new eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom(grid); }
    }
    
}
