/*
 * Scans every enabled surface-bearing object in the obstruction tree and reports, per Surface,
 * either the peak heat release rate of burner surfaces or the supply or exhaust volume flow and
 * velocity, depending on the check's Type. getModelWarnings takes the faces of each object from
 * its own geometry when it has no rasterization or is written as a GEOM, and otherwise from each
 * rasterized geometry, pairing each face with a Surface. updateSurfMaps folds each face into one
 * of five per-Surface maps that live for one call only, and addWarnings turns every map entry into
 * a ModelWarning. Ramp peaks from getMaxRate and face areas from getArea feed every value.
 */
package eltabex.domain.auditing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Holds only configuration (d_type and three flags), since the result maps are local to each
 * getModelWarnings call.
 */
public class SurfaceCheckDesc implements ICheckDesc {
	private static final long serialVersionUID = 1L;

	/**
	 * One check measures one kind; updateSurfMaps ignores surfaces whose description does not
	 * match the chosen kind.
	 */
	public static enum Type {
		HRR,		// cares about HRR of burner surfaces
		SUPPLY,		// cares about supplies
		EXHAUST,	// cares about exhausts
	}
	
	private Type d_type = Type.HRR;
	public boolean d_maxHrr = true;
	public boolean d_maxVol = true;
	public boolean d_maxVel = true;

	public SurfaceCheckDesc() {}
	public SurfaceCheckDesc(Type type) { d_type = type; }
	
	/**
	 * Output is grouped by measure in the order HRR, supply volume, supply velocity, exhaust
	 * volume, exhaust velocity; under Type.HRR only the HRR map can fill, so the other calls add
	 * nothing, and a model with no matching surfaces yields an empty collection.
	 */
	@Override public Collection<ModelWarning> getModelWarnings(PyroMod pyroMod, ModelCheck check) {
		Collection<ModelWarning> warnings = new ArrayList<>();
		
		// iterate over all ISurfObjs
		Collection<IPyroObject> surfObjs = theUtil.filter(pyroMod.getObstructions().getDeepMembers(), o -> (o instanceof ISurfObj) && (o.isEnabled()));
		
		// One running value per Surface: a Surface used by several objects or faces accumulates
		// into a single entry for the whole model.
		HashMap<Surface, UnitDouble> surfHRRMap = new HashMap<>();
		HashMap<Surface, UnitDouble> surfSupplyVolMap = new HashMap<>();
		HashMap<Surface, UnitDouble> surfExhaustVolMap = new HashMap<>();
		HashMap<Surface, UnitDouble> surfSupplyVelMap = new HashMap<>();
		HashMap<Surface, UnitDouble> surfExhaustVelMap = new HashMap<>();
		
		for(IPyroObject pyroObject: surfObjs) {
			ISurfObj surfObj = (ISurfObj) pyroObject;
			
			FDSRasterization rasterization = pyroMod.getRasterizations();
			FDSObjectRasterization surfRaster = rasterization.rasterize(surfObj);
			
			// objects that are not rasterized, or are a GEOM, use their own geometry
			// Note: an empty FDSObjectRasterization is *not* the same as null!
			boolean noRaster = (surfRaster == null || surfRaster.geoms.length == 0);
			// option flag 128 marks a GEOM obstruction
			boolean isGeom = (surfObj instanceof IObstruction && ((IObstruction) surfObj).getOptions(IObstruction.OPTION_WRITEGEOM));
			
			if(noRaster || isGeom) {
				List<IFace> prims = GeomUtil.explode(surfObj.getGeom().getLocalGeom(), IFace.class);
				Surface[] surfaces = surfObj.getSurfaces();
				
				// expect either primitive-level faceting, or object-level faceting
				assert((surfaces.length == prims.size()) || (surfaces.length == 1));
				// With one surface every face shares it; otherwise face i takes surface i.
				for(int i = 0; i < prims.size(); i++) {
					// collect geoms into surface-specific maps
					Surface surface = (surfaces.length == 1) ? surfaces[0] : surfaces[i];
					updateSurfMaps(prims.get(i), surface, surfHRRMap, surfSupplyVolMap, surfExhaustVolMap, surfSupplyVelMap, surfExhaustVelMap);
				}
				
				// The own-geometry faces already cover this object, so its rasterization is not
				// read.
				continue;
			}
			
			// iterate over each rasterized geometry
			for(Pair<IGeom, FaceProps[]> rasterPair: surfRaster.geoms) {
				// Each rasterized piece carries its own face properties, so here the Surface comes
				// from FaceProps rather than from the object.
				List<IFace> prims = GeomUtil.explode(rasterPair.v1, IFace.class);
				FaceProps[] rasterProps = rasterPair.v2;
				
				// expect either primitive-level faceting, or object-level faceting
				assert((rasterProps.length == 1) || (rasterProps.length == prims.size()));
				for(int i = 0; i < prims.size(); i++) {
					// collect raster geoms into surface-specific maps
					FaceProps rp = (rasterProps.length == 1) ? rasterProps[0] : rasterProps[i];
					updateSurfMaps(prims.get(i), rp.surface, surfHRRMap, surfSupplyVolMap, surfExhaustVolMap, surfSupplyVelMap, surfExhaustVelMap);
				}
			}
		}
		// extract warning messages from the maps
		addWarnings(warnings, Intl.intl("Max HRR"), surfHRRMap, check.getName());
		addWarnings(warnings, Intl.intl("Max Supply Volume"), surfSupplyVolMap, check.getName());
		addWarnings(warnings, Intl.intl("Max Supply Velocity"), surfSupplyVelMap, check.getName());
		addWarnings(warnings, Intl.intl("Max Exhaust Volume"), surfExhaustVolMap, check.getName());
		addWarnings(warnings, Intl.intl("Max Exhaust Velocity"), surfExhaustVelMap, check.getName());
		
		return warnings;
	}

	/**
	 * Every entry becomes one warning, including entries still at zero, with the value formatted
	 * to three decimals; HashMap order means warnings within a measure have no fixed order.
	 */
	private void addWarnings(Collection<ModelWarning> warnings, String description, Map<Surface, UnitDouble> map, String checkName) {
		for (Map.Entry<Surface, UnitDouble> entry : map.entrySet()) {
			warnings.add(new ModelWarning(checkName, description, entry.getValue().format(new DecimalFormat("0.000")), entry.getKey()));
		}
	}


	/**
	 * Burners add rate times face area to the HRR total, blowers feed the supply maps and inflow
	 * surfaces feed the exhaust maps. A VolumeFlux rate derives velocity per face, a NormalVel
	 * rate derives volume per face; any other rate kind or description leaves the maps unchanged.
	 */
	private void updateSurfMaps(IFace primitive, Surface surface, Map<Surface, UnitDouble> surfaceHRRMap, Map<Surface, UnitDouble> surfaceSupplyVolMap, Map<Surface, UnitDouble> surfaceExhaustVolMap, Map<Surface, UnitDouble> surfaceSupplyVelMap, Map<Surface, UnitDouble> surfaceExhaustVelMap) {
		// The HRR unit is HRR-per-area times area, matching rate.multiply(area) below, so the zero
		// seed and the added values share a unit; volume flow is volume per second.
		Unit hrrUnit = UnitSystem.getSource(UnitSystem.HRRPUA).getUnit().multiply(UnitSystem.getSource(UnitSystem.AREA).getUnit());
		Unit flowVelUnit = UnitSystem.getSource(UnitSystem.VELOCITY).getUnit();
		Unit flowVolUnit = UnitSystem.getSource(UnitSystem.VOLUME).getUnit().divide(SI.SECOND);

		// d_maxHrr can turn off the HRR check; d_maxVol and d_maxVel turn off the supply and
		// exhaust volume and velocity checks.
		if(surface.getSurfDesc() instanceof BurnerSurfDesc && d_type.equals(Type.HRR) && d_maxHrr) {
			BurnerSurfDesc burnerSurfDesc = (BurnerSurfDesc) surface.getSurfDesc();

			// Example: a per-area rate of 500 under a ramp peaking at 0.8 stays 500, because the
			// factor never drops below 1, and on a face of area 2 it adds 1000.
			UnitDouble rate = getMaxRate(burnerSurfDesc.d_heatRelease.d_type.val, burnerSurfDesc.d_heatRelease.d_type.func);
			UnitDouble val = rate.multiply(getArea(primitive));

			// Seeds zero so the add has a start value; each face of the Surface then adds its
			// share.
			surfaceHRRMap.computeIfAbsent(surface, s -> { return new UnitDouble(0., hrrUnit); });
			surfaceHRRMap.put(surface, surfaceHRRMap.get(surface).add(val));

		} else if(surface.getSurfDesc() instanceof BlowerSurfDesc && d_type.equals(Type.SUPPLY)) {
			BlowerSurfDesc surfDesc = (BlowerSurfDesc) surface.getSurfDesc();
			if(surfDesc.d_airFlow.d_rate instanceof AirFlow.VolumeFlux) {
				AirFlow.VolumeFlux volFlux = (AirFlow.VolumeFlux) surfDesc.d_airFlow.d_rate;
				if(d_maxVel) mapPrimaryFlow(primitive, surface, volFlux, surfaceSupplyVelMap, flowVelUnit, false);
				if(d_maxVol) mapSecondaryFlow(surface, volFlux, surfaceSupplyVolMap, flowVolUnit, true);

			} else if(surfDesc.d_airFlow.d_rate instanceof AirFlow.NormalVel) {
				AirFlow.NormalVel normalVel = (AirFlow.NormalVel) surfDesc.d_airFlow.d_rate;
				if(d_maxVol) mapPrimaryFlow(primitive, surface, normalVel, surfaceSupplyVolMap, flowVolUnit, true);
				if(d_maxVel) mapSecondaryFlow(surface, normalVel, surfaceSupplyVelMap, flowVelUnit, false);
			}
		} else if(surface.getSurfDesc() instanceof InFlowSurfDesc && d_type.equals(Type.EXHAUST)) {
			InFlowSurfDesc surfDesc = (InFlowSurfDesc) surface.getSurfDesc();
			if(surfDesc.d_airFlow.d_rate instanceof AirFlow.VolumeFlux) {
				AirFlow.VolumeFlux volFlux = (AirFlow.VolumeFlux) surfDesc.d_airFlow.d_rate;
				if(d_maxVel) mapPrimaryFlow(primitive, surface, volFlux, surfaceExhaustVelMap, flowVelUnit, false);
				if(d_maxVol) mapSecondaryFlow(surface, volFlux, surfaceExhaustVolMap, flowVolUnit, true);
			} else if(surfDesc.d_airFlow.d_rate instanceof AirFlow.NormalVel) {
				AirFlow.NormalVel normalVel = (AirFlow.NormalVel) surfDesc.d_airFlow.d_rate;
				if(d_maxVol) mapPrimaryFlow(primitive, surface, normalVel, surfaceExhaustVolMap, flowVolUnit, true);
				if(d_maxVel) mapSecondaryFlow(surface, normalVel, surfaceExhaustVelMap, flowVelUnit, false);
			}
		}
	}

	/**
	 * With isVol, rate times area is added to the entry (rate 3 on faces of area 2 and 1 gives 6,
	 * then 9); without it, rate divided by area competes with the entry (2 over areas 4 and 1
	 * gives 0.5, then 2, which is kept). The max means neither branch lowers an entry, so negative
	 * rates leave it at zero.
	 */
	private void mapPrimaryFlow(IFace primitive, Surface surface, AirFlow.ValRate flow, Map<Surface, UnitDouble> surfaceMap, Unit unit, boolean isVol) {
		UnitDouble rate = getMaxRate(flow.val, flow.func);
		UnitDouble val = isVol ? rate.multiply(getArea(primitive)) : rate.divide(getArea(primitive));

		surfaceMap.computeIfAbsent(surface, s -> { return new UnitDouble(0., unit); });
		val = isVol ? surfaceMap.get(surface).add(val) : val;

		surfaceMap.put(surface, UnitDouble.max(surfaceMap.get(surface), val));
	}

	/**
	 * Uses the surface-wide rate with no area: with isVol it adds the rate on every call, so a
	 * Surface spread over n faces ends at n times the rate; without it the entry is overwritten
	 * with the rate.
	 */
	private void mapSecondaryFlow(Surface surface, AirFlow.ValRate flow, Map<Surface, UnitDouble> surfaceMap, Unit unit, boolean isVol) {
		UnitDouble rate = getMaxRate(flow.val, flow.func);
		surfaceMap.computeIfAbsent(surface, s -> { return new UnitDouble(0., unit); });
		UnitDouble newRate = isVol ? surfaceMap.get(surface).add(rate) : rate;
		surfaceMap.put(surface, newRate);
	}

	/**
	 * Polygons report their own area; other faces are triangulated and the triangle areas summed,
	 * reading mesh.indices three at a time, so the index array must hold whole triangles.
	 */
	private UnitDouble getArea(IFace prim) {
		Unit areaUnit = UnitSystem.getSource(UnitSystem.AREA).getUnit();
		if(prim instanceof IPolygon) {
			IPolygon polyFace = (IPolygon) prim;
				return new UnitDouble(polyFace.getArea(), areaUnit);
		} else {
			Mesh mesh = prim.triangulate(0.1);
			// sum the areas of all triangles of the mesh
			double area = 0.;
			for(int j=0; j<mesh.indices.length;) {
				ArrayList<Point3d> vertices = new ArrayList<>();
				vertices.add(mesh.vertices[mesh.indices[j++]]);
				vertices.add(mesh.vertices[mesh.indices[j++]]);
				vertices.add(mesh.vertices[mesh.indices[j++]]);
				area += Util3D.simplePolygonArea(vertices);
			}
			return new UnitDouble(area, areaUnit);
		}
	}

	/**
	 * The factor starts at 1, so only ramp values above 1 raise it; ramp values 0, 0.5 and 2 give
	 * a factor of 2 and twice the rate. Non-custom functions and empty ramps keep the factor at 1.
	 */
	private UnitDouble getMaxRate(UnitDouble rate, TimeFunction func) {
		UnitDouble max = new UnitDouble(1., Unit.ONE);
		if(func instanceof TimeFunction.Custom) {
			TimeFunction.Custom customFunc = (TimeFunction.Custom) func;
			Ramp ramp = customFunc.val;
			for(Ramp.Entry f: ramp.getRecords()) {
				max = UnitDouble.max(max, f.f);
			}
		}
		return rate.multiply(max);
	}


	public void setType(Type type) { d_type = type; }
	public void setOptions(boolean maxHrr, boolean maxVol, boolean maxVel) {
		d_maxHrr = maxHrr;
		d_maxVol = maxVol;
		d_maxVel = maxVel;
	}

	public Type getType() { return d_type; }
	
}
