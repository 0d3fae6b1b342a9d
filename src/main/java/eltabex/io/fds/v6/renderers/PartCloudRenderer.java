/*
 * Writes each PartCloud that has a particle as an FDS INIT record carrying ID, comment and
 * PART_ID, then the droplet count, insertion parameters, placement and custom properties. The
 * insertion type decides the last step. A periodic insertion hands the record and the cloud's
 * input pin to the pin-connection renderer under the CTRL_ID and DEVC_ID keys and renders its
 * connections. A one-shot insertion writes the record directly through props.render.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitPoint3D;

public class PartCloudRenderer extends AFDS6UniqueRenderer {

	
	private final PinConnectionRenderer d_pinConns;
	
	
	public PartCloudRenderer(FDSNameMap nameMap, final PinConnectionRenderer pinconns) {
		super(nameMap);
		d_pinConns = pinconns;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(PartCloud.class);
	}

	
	@Override
	protected boolean render(final IFDSRecordRenderer props, IPyroObject o) {
		PartCloud obj = (PartCloud)o;
		
		// skip if no particle
		if(obj.getParticle() == null)
			return false;
		
		FDSRenderRecord rec = FDS6Const.newRenderRecord("INIT");
		rec.setValue("ID", obj.getName());
		rec.setComment(obj.getDesc());
		rec.setValue("PART_ID", getNameMap().getName(obj.getParticle()));
		
		IGeom geom = obj.getPartCloudGeom();		
		renderCount(rec, obj, obj.getInitDrops());
		// The particle and geometry are passed in because the mass keywords depend on them:
		// tracers and point clouds skip MASS_PER_VOLUME.
		renderInsertion(rec, obj.getParticle(), obj.getInsertion(), geom);
		renderGeom(rec, obj, geom);
		
		renderCustomFDSProps(rec, obj);
		
		// render periodic emission with connections
		// render one-shot insertion without connections
		if(obj.getInsertion() instanceof PartCloud.InsertPeriodically) {
			d_pinConns.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID"); 
			d_pinConns.renderConnections(props, obj);
		}
		else
			props.render(rec, obj);
		
		return true;
	}
	
	/**
	 * Only boxes (XB from min/max) and points (XYZ) write a location; any other geometry leaves
	 * the record without one.
	 */
	private static void renderGeom(FDSRenderRecord rec, PartCloud cloud, IGeom geom) {
		if(geom instanceof AABoxGeom) {
			AABoxGeom box = (AABoxGeom)geom;
			renderXB(rec, "XB", box.min, box.max);
		}
		else if(geom instanceof Point) {
			Point p = (Point)geom;
			// The point's raw coordinates are wrapped with the Geometry.LU length unit before
			// rendering.
			renderLoc(rec, "XYZ", new UnitPoint3D(p.loc, Geometry.LU));
		}
	}
	
	/**
	 * A per-cell count writes N_PARTICLES_PER_CELL and CELL_CENTERED; every other count type
	 * writes one total N_PARTICLES computed by getNumDrops for this cloud.
	 */
	private static void renderCount(FDSRenderRecord rec, PartCloud cloud, PartCloud.IDropletCount count) {
		if(count instanceof PartCloud.PerCellCount) {
			PartCloud.PerCellCount pc = (PartCloud.PerCellCount)count;
			rec.setValue("N_PARTICLES_PER_CELL", pc.partPerCell, false);
			rec.setValue("CELL_CENTERED", pc.cellCentered, false);
		}
		else
			rec.setValue("N_PARTICLES", count.getNumDrops(cloud), false);
	}

	
	private static void renderInsertion(FDSRenderRecord rec, Particle particle, PartCloud.IInsertion insertion, IGeom geom) {
		final boolean massless = particle.isType(Particle.Type.TRACER);
		
		if(insertion instanceof PartCloud.InsertOnce) {
			PartCloud.InsertOnce ionce = (PartCloud.InsertOnce)insertion;
			
			// For example, a liquid particle inserted once in a box writes MASS_PER_VOLUME, while
			// a tracer or a cloud placed at a point writes nothing here.
			if(!(massless || geom instanceof Point))  
				rec.setValue("MASS_PER_VOLUME", ionce.massPerVolume, false);
		}
		else if(insertion instanceof PartCloud.InsertPeriodically) {
			PartCloud.InsertPeriodically iper = (PartCloud.InsertPeriodically)insertion;
			rec.setValue("DT_INSERT", iper.dt, true);
			if(!massless)
				rec.setValue("MASS_PER_TIME", iper.massPerTime, true);
		}
	}

}
