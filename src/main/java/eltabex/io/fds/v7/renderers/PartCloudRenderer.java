/*
 * Turns a particle cloud into an INIT record. Clouds with no particle are skipped and report
 * false. The record carries the ID, the comment, PART_ID from the name map, the particle count,
 * the insertion fields, the location and custom props. A cloud that inserts particles periodically
 * is marked for CTRL_ID/DEVC_ID input and handed to the pin connection renderer, while other
 * clouds are rendered directly.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitPoint3D;

public
class PartCloudRenderer extends AFDS7UniqueRenderer
{
    public
    PartCloudRenderer (FDSNameMap nameMap, PinConnectionRenderer pinConns)
    {
        super(nameMap);
        
        d_pinConns = pinConns;
    }
    
    
    @Override
    public void
    getPyroTypes (Set<Class<? extends IPyroObject>> types)
    {
        types.add(PartCloud.class);
    }
    
    
    @Override
    protected boolean
    render (IFDSRecordRenderer props, IPyroObject o)
    {
        PartCloud obj = (PartCloud) o;
        
        // Returning false signals that no record was produced for this cloud.
        if (obj.getParticle() == null)
        {
            return false;
        }
        
        FDSRenderRecord rec = FDS7Const.newRenderRecord("INIT");
        rec.setValue("ID", obj.getName());
        
        rec.setComment(obj.getDesc());
        rec.setValue("PART_ID", getNameMap().getName(obj.getParticle()));
        
        IGeom geom = obj.getPartCloudGeom();
        
        renderCount(rec, obj, obj.getInitDrops());
        renderInsertion(rec, obj.getParticle(), obj.getInsertion(), geom);
        renderGeom(rec, obj, geom);
        renderCustomFDSProps(rec, obj);
        
        // Only periodic insertion can be controlled, so only then is the record tied to the input
        // pin. It is not passed to props.render in this branch.
        if (obj.getInsertion() instanceof PartCloud.InsertPeriodically)
        {
            d_pinConns.markForInputRetrieval(obj.getInputPin(),
                rec, "CTRL_ID", "DEVC_ID");
            
            d_pinConns.renderConnections(props, obj);
        }
        else
        {
            props.render(rec, obj);
        }
        
        return true;
    }
    
    
    /**
     * A box becomes XB and a point becomes XYZ in Geometry.LU units. Any other geometry type
     * writes no location.
     */
    private static void
    renderGeom (final FDSRenderRecord rec, final PartCloud cloud, final IGeom geom)
    {
        if (geom instanceof AABoxGeom)
        {
            AABoxGeom box = (AABoxGeom) geom;
            renderXB(rec, "XB", box.min, box.max);
        }
        else
        {
            if (geom instanceof Point)
            {
                Point p = (Point) geom;
                renderLoc(rec, "XYZ", new UnitPoint3D(p.loc, Geometry.LU));
            }
        }
    }
    
    
    /**
     * A per-cell count writes a count per cell and whether particles are cell-centered. Any other
     * count is written as a total taken from getNumDrops for this cloud.
     */
    private static void
    renderCount(FDSRenderRecord rec, PartCloud cloud, PartCloud.IDropletCount count)
    {
        if (count instanceof PartCloud.PerCellCount)
        {
            PartCloud.PerCellCount pc = (PartCloud.PerCellCount) count;
            rec.setValue("N_PARTICLES_PER_CELL", pc.partPerCell, false);
            rec.setValue("CELL_CENTERED", pc.cellCentered, false);
        }
        else
        {
            rec.setValue("N_PARTICLES", count.getNumDrops(cloud), false);
        }
    }
    
    
    /**
     * Tracer particles are massless, so they never get mass fields. One-time insertion writes
     * MASS_PER_VOLUME only for massive particles in non-point geometry. Periodic insertion always
     * writes DT_INSERT and writes MASS_PER_TIME only for massive particles. Other insertion kinds
     * write nothing here.
     */
    private static void
    renderInsertion (FDSRenderRecord rec, Particle particle, PartCloud.IInsertion insertion,
        IGeom geom)
    {
        boolean massless = particle.isType(Particle.Type.TRACER);
        
        if (insertion instanceof PartCloud.InsertOnce)
        {
            PartCloud.InsertOnce ionce = (PartCloud.InsertOnce) insertion;
            
            if (!massless && !(geom instanceof Point))
            {
                rec.setValue("MASS_PER_VOLUME", ionce.massPerVolume, false);
            }
        }
        else if (insertion instanceof PartCloud.InsertPeriodically)
        {
            PartCloud.InsertPeriodically iper = (PartCloud.InsertPeriodically) insertion;
            
            rec.setValue("DT_INSERT", iper.dt, true);
            
            if (!massless)
            {
                rec.setValue("MASS_PER_TIME", iper.massPerTime, true);
            }
        }
    }
    
    
    private final PinConnectionRenderer d_pinConns;
}
