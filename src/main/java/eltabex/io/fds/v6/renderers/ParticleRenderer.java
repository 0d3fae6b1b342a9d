/*
 * Writes each Particle as an FDS PART record whose ID comes from the name map's mapToName("PART",
 * ...), followed by FYI, STATIC, type-specific keywords and custom properties. Tracers get
 * MASSLESS plus the generic block, liquids get an optional SPEC_ID plus generic and drag keywords,
 * and solids get SURF_ID plus generic and drag keywords. The generic block covers size
 * distribution, coloring and output. A particle whose input pin has no connections is written
 * directly in multi-line form. Otherwise the record goes to the pin-connection renderer instead.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.common.ParticleQuantityMap;

import thunderheadeng.units.UnitPoint3D;

public class ParticleRenderer extends AFDS6UniqueRenderer {

	private final PinConnectionRenderer d_pinConns;
	
	public ParticleRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
		super(nameMap);
		d_pinConns = pinConns;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Particle.class);
	}
	
	@Override
	public boolean render(final IFDSRecordRenderer props, IPyroObject o) {
		Particle obj = (Particle)o;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("PART");
		String id = getNameMap().mapToName("PART", obj);
		rec.setValue("ID", id);
		rec.setValue("FYI", obj.getFYI(), false);
		renderCoreParams(rec, obj);
		
		renderCustomFDSProps(rec, obj);
		
		if(obj.getInputPin().getConnections().isEmpty()) {
			// pushProps and popProps bracket the multi-line setting, so it applies only to this
			// record and the earlier render settings are restored for whatever is written next.
			props.props().pushProps();
			props.props().setRenderMultiLine(true);
			props.render(rec, o);
			props.props().popProps();
		}
		else
			d_pinConns.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
		
		return true;
	}

	
	public static void renderCoreParams(FDSRenderRecord rec, Particle part) {
		rec.setValue("STATIC", part.isStatic(), false);
		
		// A type other than TRACER, LIQUID or SOLID leaves the record with only STATIC.
		switch(part.getType()) {
			case TRACER:	renderTracer(rec, part); break;
			case LIQUID:	renderLiquid(rec, part); break;
			case SOLID:		renderSolid(rec, part); break;
		}
	}
	
	/**
	 * Render tracer particle
	 */
	private static void renderTracer(FDSRenderRecord rec, Particle part) {
		rec.setValue("MASSLESS", true, true);
		// Tracers pass 1 as the default sampling factor instead of the 10 used by liquids and
		// solids, which changes when SAMPLING_FACTOR is written.
		renderGeneric(rec, part, 1);
	}
	
	
	/**
	 * Render liquid particle
	 */
	private static void renderLiquid(FDSRenderRecord rec, Particle part) {
		if(part.getSpecies() != null)
			rec.setValue("SPEC_ID", part.getSpecies().getName());
		renderGeneric(rec, part);
		renderDrag(rec, part);
	}
	
	
	private static void renderSolid(FDSRenderRecord rec, Particle part) {
		// A non-default surface writes its own name, and a default surface writes its default
		// surface name. A null surface writes no SURF_ID at all.
		if(part.getSurface() != null && !DefaultSurface.isDefaultSurface(part.getSurface()))
			rec.setValue("SURF_ID", part.getSurface().getName());
		else if(part.getSurface() != null)
			rec.setValue("SURF_ID", ((DefaultSurface)part.getSurface()).getDefaultSurfaceName());
		renderGeneric(rec, part);
		renderDrag(rec, part);
		renderSizeDistribution(rec, part);
	}
	
	private static void renderDragCoef3D(FDSRenderRecord rec, UnitPoint3D coef3D) {
		rec.setValue("DRAG_COEFFICIENT", Arrays.asList(coef3D.x(), coef3D.y(), coef3D.z()));
	}
	
	private static void renderDragCoef1D(FDSRenderRecord rec, Double coef) {
		rec.setValue("DRAG_COEFFICIENT", Collections.singletonList(coef));
	}
	
	private static void renderDrag(FDSRenderRecord rec, Particle part) {
		// POROUS MEDIA adds a volume fraction, a permeability vector and a three-part drag
		// coefficient. SCREEN adds a free area fraction and an orientation. Any other drag type
		// writes no DRAG_LAW and only the x component of the coefficient as a one-element list.
		if(part.getDragType() == Particle.Drag.SPHERE) {
			rec.setValue("DRAG_LAW", "SPHERE", false);
		} else if(part.getDragType() == Particle.Drag.CYLINDER) {
			rec.setValue("DRAG_LAW", "CYLINDER", false);
		} else if(part.getDragType() == Particle.Drag.DISK) {  
			rec.setValue("DRAG_LAW", "DISK", false);
		} else if(part.getDragType() == Particle.Drag.POROUS_MEDIA) { 
			rec.setValue("DRAG_LAW", "POROUS MEDIA", false);
			rec.setValue("POROUS_VOLUME_FRACTION", part.getPorousVolumeFraction(), false);
			renderLoc(rec, "PERMEABILITY", part.getPermeability());
			renderDragCoef3D(rec, part.getDragCoef3D());
		} else if(part.getDragType() == Particle.Drag.SCREEN) {
			rec.setValue("DRAG_LAW", "SCREEN", false); 
			rec.setValue("FREE_AREA_FRACTION", part.getFreeAreaFraction());
			renderLoc(rec, "ORIENTATION", part.getOrientation());
		} else {
			renderDragCoef1D(rec, part.getDragCoef3D().x());
		}
		
		// DENSE_VOLUME_FRACTION is written after every drag branch.
		rec.setValue("DENSE_VOLUME_FRACTION", part.getDenseVolumeFraction(), false);
	}
	
	
	/**
	 * Render parameters common to all particle types
	 */
	private static void renderGeneric(FDSRenderRecord rec, Particle part) {
		renderGeneric(rec, part, 10);
	}
	
	/**
	 * Render common parameters with specified default sample frequency.
	 */
	private static void renderGeneric(FDSRenderRecord rec, Particle part, int defSampleFreq) {
		renderSizeDistribution(rec, part);
		renderColoring(rec, part.getColoring());
		renderOutput(rec, part.getOutput(), defSampleFreq);
	}
	
	
	/**
	 * Render size distribution parameters. 
	 */
	private static void renderSizeDistribution(FDSRenderRecord rec, Particle part) {
		// solid particles do not export diameters
		if(part.getType() == Particle.Type.SOLID)
			return;
		
		// DIAMETER is written only for a constant diameter; the min and max diameters below are
		// written for every non-CONST distribution.
		if(part.getDiameter().isConstant())
			rec.setValue("DIAMETER", part.getDiameter().val, false);
		
		// A CONST distribution stops here, so it never writes min/max diameters or distribution
		// parameters.
		if(part.getDistribution() == Particle.Distribution.CONST) {
			rec.setValue("MONODISPERSE", true, false);
			return;
		}
		
		rec.setValue("MINIMUM_DIAMETER", part.getMinDiameter(), false);
		rec.setValue("MAXIMUM_DIAMETER", part.getMaxDiameter(), false);
		
		switch(part.getDistribution()) {
		case ROSIN:
			rec.setValue("DISTRIBUTION", "ROSIN-RAMMLER", false);
			rec.setValue("GAMMA_D", part.getGammaD(), false);
			break;
		case LOGNORMAL:
			rec.setValue("DISTRIBUTION", "LOGNORMAL", false);
			rec.setValue("SIGMA_D", part.getSigmaD(), false);
			break;
			
		// ROSINLOGNORMAL writes GAMMA_D but no DISTRIBUTION keyword, unlike ROSIN and LOGNORMAL.
		case ROSINLOGNORMAL:
			rec.setValue("GAMMA_D", part.getGammaD(), false);
			break;
			
		default:
			// nothing			
		}
	}
	
	
	/**
	 * A null coloring writes nothing. A constant coloring writes RGB or COLOR as visible, passing
	 * no transparency key. Droplet coloring maps each stored property to its FDS quantity name, in
	 * the set's iteration order.
	 */
	private static void renderColoring(FDSRenderRecord rec, IColoring coloring) {
		if(coloring == null)
			return;
		
		if(coloring instanceof ConstColoring) {
			renderColor(rec, true, ((ConstColoring)coloring).color, "RGB", "COLOR", null);
		}
		
		else if(coloring instanceof DropletColoring) {
			DropletColoring dcol = (DropletColoring)coloring;
			Set<Integer> props = dcol.d_properties;
			List<String> quantities = new ArrayList<>(props.size());
			for(Integer prop : props) {
				quantities.add(ParticleQuantityMap.getFDSVal(prop));
			}
			
			rec.setValue("QUANTITIES", quantities, false);
		}
	}
	
	private static void renderOutput(FDSRenderRecord rec, Output output, int defSampleFreq) {
		rec.setValue("AGE", output.d_age, false);
		// For example, a sampling factor of 1 is omitted for a tracer, whose default is 1, but
		// written for a liquid, whose default is 10.
		if(output.d_samplingFactor != defSampleFreq)
			rec.setValue("SAMPLING_FACTOR", output.d_samplingFactor, false);
	}

}
