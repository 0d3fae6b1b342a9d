/*
 * Turns surface objects into FDS SURF records, followed by RAMP records for any time-varying
 * values they use. The public render first handles SimParams by remembering its default surface,
 * then drops default and predefined surfaces. For every other surface it fills one record with ID,
 * FYI, color, DEFAULT flag and texture, and then dispatches on the concrete surface description.
 * The description-specific overloads share helpers that add keys to the same record and register
 * generated ramp IDs in a per-surface map, which is written after the SURF record. DEFAULT can
 * only be written for a surface if this instance rendered SimParams earlier.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.AirDuct;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

public class SurfaceRenderer extends AFDS6Renderer {
	/**
	 * Surface names that are built into FDS; a surface carrying one of these names produces no
	 * record.
	 */
	private static Set<String> s_fdsPredefNames = Sets.fromArrayHS(new String[] { "INERT","MIRROR","OPEN","HVAC",
				"PERIODIC","PERIODIC FLOW ONLY"});
	private final FDSNameMap d_nameMap;
	private final ExSpecRenderer d_specRenderer;
	private final ZoneRenderer d_zoneRenderer;
	private final PinConnectionRenderer d_pinConns;
	/**
	 * Gives the filename written as TEXTURE_MAP for each image; an image missing from the map
	 * falls back to the base name of its own file.
	 */
	private final Map<IImage,String> d_imgFNMap;
	/**
	 * Stays null until a SimParams object is rendered, and until then no surface is marked
	 * DEFAULT.
	 */
	private Surface d_defaultSurface;

	public SurfaceRenderer(FDSNameMap nameMap, ExSpecRenderer sr, ZoneRenderer zr, PinConnectionRenderer pinConns, 
			Map<IImage,String> imgFilenames) {
		d_specRenderer = sr;
		d_nameMap = nameMap;
		d_zoneRenderer = zr;
		d_pinConns = pinConns;
		d_imgFNMap = imgFilenames;
		d_defaultSurface = null;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Surface.class);
		types.add(SimParams.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		// The exact class is compared, so a subclass of SimParams or DefaultSurface would not take
		// these branches and would reach the Surface cast.
		if(o.getClass().equals(SimParams.class)) {
			SimParams s = (SimParams)o;
			d_defaultSurface = s.getMisc().getSurfDefault();
			return true;
		} else if(o.getClass().equals(DefaultSurface.class)) {
			// default surfaces are not written as records
			return false;
		}
		
		Surface obj = (Surface)o;
		// For example, a surface named "OPEN" returns false here and no SURF record is built for
		// it.
		if(s_fdsPredefNames.contains(obj.getName())) {
			return false;
		}
	
		FDSRenderRecord rec = FDS6Const.newRenderRecord("SURF");
		rec.setValue("ID",obj.getName());
		// The text is trimmed, so an FYI made only of whitespace is left out.
		String fyi = obj.getFYI().trim();
		if(fyi.length() > 0) {
			rec.setValue("FYI",fyi);
		}
		
		Color c = obj.getColor();
		renderColor(rec, true, c, "RGB", "COLOR", "TRANSPARENCY");
		
		renderDefault(rec,obj);

		Material texinfo = obj.getAppearance();
		if(texinfo != null) {
			// Only a diffuse-channel texture is exported; other channels are ignored.
			if(texinfo.getAttributes().getTexture(MatChannel.DIFFUSE) != null) {
				Texture tex = texinfo.getAttributes().getTexture(MatChannel.DIFFUSE);				
				String imgName = d_imgFNMap.get(tex.image);
				if(imgName == null) {
					imgName = new File(tex.image.getFilename()).getName();
				}
				rec.setValue("TEXTURE_MAP",imgName);
				rec.setValue("TEXTURE_WIDTH",texinfo.getWidth(),false);
				rec.setValue("TEXTURE_HEIGHT",texinfo.getHeight(),false);				
			}
		}
		
		// Helpers add ramps here under their generated IDs while the record is filled; the map is
		// per surface, so ramps never leak between surfaces.
		Map<String, Ramp> ramps = new HashMap<>();
		// The description writes its keys after the common keys, and custom FDS properties are
		// added after both.
		render(rec,ramps,obj,obj.getSurfDesc());
		renderCustomFDSProps(rec,obj);
	
			
		// Multi-line output is switched on only for this record, and the push/pop pair restores
		// the previous setting before the ramps are rendered.
		props.props().pushProps();
		props.props().setRenderMultiLine(true);
		props.render(rec,o);
		props.props().popProps();
		
		// The ramps come after the SURF record because their IDs were only known once the record
		// was filled.
		RampRenderer.render(props, ramps, d_pinConns);

		return true;
	}

	private void render(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, ISurfDesc desc) {
		// Each description goes to at most one overload, taken in this order; a null or
		// unrecognised description adds no description-specific keys.
		if(desc instanceof SurfDescStatic.Inert)
			render(rec,(SurfDescStatic.Inert)desc);
		else if(desc instanceof SurfDescStatic.Adiabatic)
			render(rec, (SurfDescStatic.Adiabatic)desc);
		else if(desc instanceof BurnerSurfDesc)
			render(rec, ramps, surf, (BurnerSurfDesc)desc);
		else if(desc instanceof LayeredSurfDesc)
			render(rec, ramps, surf, (LayeredSurfDesc)desc);
		else if(desc instanceof GeneralSurfDesc) 
			render(rec, ramps, surf, (GeneralSurfDesc)desc);
		else if(desc instanceof ConstantTempSurfDesc) 
			render(rec, ramps, surf, (ConstantTempSurfDesc)desc);
		else if(desc instanceof InFlowSurfDesc) 
			render(rec, ramps, surf, (InFlowSurfDesc)desc);
		else if(desc instanceof BlowerSurfDesc) 
			render(rec, ramps, surf, (BlowerSurfDesc)desc);
		else if(desc instanceof LeakSurfDesc) 
			render(rec, ramps, surf, (LeakSurfDesc)desc);
	}

	private void render(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, LeakSurfDesc desc) {
		// Writes the two zone indices of the leak, or nothing if the path is absent or incomplete.
		renderZoneConnection(rec,"LEAK_PATH",desc.d_leak);
	}

	private void render(FDSRenderRecord rec, SurfDescStatic.Inert desc) {
		// nothing to write for this
	}

	private void render(FDSRenderRecord rec, SurfDescStatic.Adiabatic desc) {
		// ADIABATIC is written explicitly as true for this description.
		rec.setValue("ADIABATIC",Boolean.valueOf(true));
	}

	private void render(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, BlowerSurfDesc desc) {
		// Blowers pass negateVel true, so the flow value is written with its sign flipped and the
		// airflow's own species injections are written too.
		renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_tempReg, false);
		renderAirFlow(rec,ramps,surf,desc.d_airFlow,true);	
		renderParticlInj(rec, ramps, surf, desc.d_partInj);
		renderGeometry(rec,desc.d_geometry);
	}

	private void render(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, InFlowSurfDesc desc) {
		renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_temperature, false);
		// Inflow surfaces write the airflow unnegated and without its species injections.
		renderAirFlow(rec,ramps,surf,desc.d_airFlow,false);
	}

	private void render(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, GeneralSurfDesc desc) {
		renderAirFlow(rec,ramps,surf,desc.d_airflow,false);	
		renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_tempReg, false);
		renderParticlInj(rec, ramps, surf, desc.d_partInj);
		renderSpecInjs(rec, ramps, surf, desc.d_specInj);
		renderGeometry(rec,desc.d_geometry);
		renderHeatRelease(rec,ramps,surf,desc.d_heatRelease);
	}

	private void render(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, ConstantTempSurfDesc desc) {
		// Constant-temperature and burner surfaces pass true so that the front temperature is
		// written even in the gross-flux case.
		renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_tempReg, true);
		renderParticlInj(rec, ramps, surf, desc.d_partInj);
		renderGeometry(rec,desc.d_geometry);		
	}

	private void render(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, BurnerSurfDesc desc) {
		renderHeatRelease(rec, ramps, surf, desc.d_heatRelease);
		renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_temperature, true);
		// Fuel components are written through the same species-injection keys as other injections.
		renderSpecInjs(rec, ramps, surf, desc.d_fuelComps);
		renderParticlInj(rec, ramps, surf, desc.d_partInj);
		renderGeometry(rec, desc.d_geometry);
	}

	private void render(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, LayeredSurfDesc desc) {
		renderZoneConnection(rec,"LEAK_PATH",desc.d_leakPath);
		renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_temperature, false);
		renderReaction(rec, ramps, surf, desc.d_iReac);
		// The record receives BURN_AWAY before the composition keys are added.
		rec.setValue("BURN_AWAY",desc.d_burnAway,false);
		renderSurfComp(rec, ramps, surf, desc.d_surfComp);
		renderParticlInj(rec, ramps, surf, desc.d_partInj);
		renderSpecInjs(rec, ramps, surf, desc.d_specInj);
		renderGeometry(rec,desc.d_geometry);

		// The HT3D keys appear only when 3D heat-transfer properties are set.
		HeatTransfer3D ht3dProps = desc.d_ht3d;
		if(ht3dProps != null) {
			rec.setValue("HT3D", Boolean.valueOf(true));
			rec.setValue("CELL_SIZE", ht3dProps.d_cellSize,false);
			rec.setValue("NORMAL_DIRECTION_ONLY",ht3dProps.d_normalDirectionOnly,false);
		}
	}

	private void renderDefault(FDSRenderRecord rec, Surface surf) {
		if(surf.equals(d_defaultSurface)) {
			rec.setValue("DEFAULT", true);
		}
	}
	
	private void renderGeometry(FDSRenderRecord rec, IGeometry geom) {
		if(geom instanceof IGeometry.Default) {
			// nothing to write for default
			return;
		} else if(geom instanceof IGeometry.Cartesian) {
			IGeometry.Cartesian cart = (IGeometry.Cartesian)geom;
			rec.setValue("GEOMETRY", "CARTESIAN");
			rec.setValue("LENGTH", cart.length);
			rec.setValue("WIDTH", cart.width);
			// Builds a one-slot array sized from the first layer dimension and puts this
			// geometry's thickness in slot 0.
			FDSArray<UnitDouble> thickness = new FDSArray<UnitDouble>(new int[] { FDS6Const.SURF_LAYER_DIMENSIONS[0] });
			thickness.set(cart.thickness,new int[] { 0 });
			if(cart.thickness != null) {
				rec.setValue("THICKNESS", thickness);
			}
		} else if(geom instanceof IGeometry.Cylindrical) {
			IGeometry.Cylindrical cyl = (IGeometry.Cylindrical)geom;
			rec.setValue("GEOMETRY", "CYLINDRICAL");
			renderSimpleVariant(rec, "LENGTH", cyl.lengthVar);
			// When both are set, the inner radius wins and only one of the two keys is written.
			if(cyl.innerRadius != null) {
				rec.setValue("INNER_RADIUS",cyl.innerRadius);
			} else if(cyl.radius != null) {
				rec.setValue("RADIUS",cyl.radius);
			}
		} else if(geom instanceof IGeometry.Spherical) {
			IGeometry.Spherical spher = (IGeometry.Spherical)geom;
			rec.setValue("GEOMETRY", "SPHERICAL");
			if(spher.innerRadius != null) {
				rec.setValue("INNER_RADIUS",spher.innerRadius);
			} else if(spher.radius != null) {
				rec.setValue("RADIUS",spher.radius);
			}
		}
	}

	/**
	 * A null list writes nothing. Otherwise parallel arrays are built with one slot per injection,
	 * in iteration order, so SPEC_ID, the value key, RAMP_MF and TAU_MF line up by index.
	 */
	private void renderSpecInjs(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, SpecInjList injs) {
		if(injs == null) {
			return;
		}
		Collection<SpeciesInjection> injections = injs.getInjections();
		Object[] values = new Object[injections.size()];
		UnitDouble[] taus = new UnitDouble[injections.size()];
		String[] specNames = new String[injections.size()];
		String[] rampNames = new String[injections.size()];
		
		int ix=0;
		for(SpeciesInjection inj : injs.getInjections()) {
			renderSpecInj(inj,ix,surf,ramps,values,taus,specNames,rampNames);
			++ix;
		}
		
		// Any injection type other than MASS_FLUX is written as MASS_FRACTION.
		String valKey = injs.injType == SpecInjList.MASS_FLUX ? "MASS_FLUX" : "MASS_FRACTION";
		rec.setValue(valKey, Arrays.asList(values),false);
		rec.setValue("SPEC_ID", Arrays.asList(specNames),false);
		rec.setValue("RAMP_MF",Arrays.asList(rampNames),false);
		rec.setValue("TAU_MF", Arrays.asList(taus),false);
	}
		

	/**
	 * Each function kind fills exactly one of taus or rampNames at index ix and leaves the other
	 * null. TanH keeps its time as given, while TSquared stores the negated time, so 60 s becomes
	 * a TAU_MF of -60 s. Any other function is cast to Custom, and its ramp is registered under a
	 * new ID.
	 */
	private void renderSpecInj(SpeciesInjection inj, int ix, Surface surf, Map<String, Ramp> ramps, Object[] values, UnitDouble[] taus, String[] specNames, String[] rampNames) {
		values[ix] = inj.val;
		specNames[ix] = inj.species.getName();
		if(inj.func instanceof TimeFunction.TanH) {
			taus[ix] = ((TimeFunction.TanH)inj.func).val;
		} else if(inj.func instanceof TimeFunction.TSquared) {
			UnitDouble time = ((TimeFunction.TSquared)inj.func).val;
			taus[ix] = time.negate();
		} else {
			Ramp r = ((TimeFunction.Custom)inj.func).val;
			// The ID is derived from the surface name through the shared name map and is stored in
			// both the ramp map and RAMP_MF.
			String rName = RampRenderer.createID(d_nameMap,surf.getName(),"RAMP_MF");
			ramps.put(rName, r);
			rampNames[ix] = rName;
		}
	}

	private void renderParticlInj(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, ParticleInjection inj) {
		// Nothing is written when no particle is assigned, even if other injection fields are set.
		if(inj == null || inj.getParticle() == null) {
			return;
		}
		rec.setValue("PART_ID",d_nameMap.getName(inj.getParticle()));
		rec.setValue("NPPC",inj.d_numPartsPerCell,false);
		// A zero mass-flux value suppresses both PARTICLE_MASS_FLUX and its time function; for
		// example, 0.0 writes neither, while 0.01 writes both.
		if(inj.getMassFlux() != null && inj.getMassFlux().val.getValueNoUnit() != 0) {
			rec.setValue("PARTICLE_MASS_FLUX", inj.getMassFlux().val,false);
			renderTimeFunc(rec, d_nameMap, ramps, surf.getName(), inj.getMassFlux().func, "RAMP_PART", "TAU_PART");
		}
		rec.setValue("DT_INSERT",inj.d_dtInsert,false);
	}

	private void renderBacking(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, Backing backing) {
		// A backing of none of the listed kinds leaves the string null.
		String backingStr = null;
		if(backing instanceof Backing.AirGap) {
			backingStr = "VOID";
			rec.setValue("TMP_BACK",((Backing.AirGap)backing).d_airTemp,false);
			// Only a ramp key is given for the air temperature, since no tau key exists for it.
			renderTimeFunc(rec, d_nameMap, ramps, surf.getName(), ((Backing.AirGap)backing).d_airTempRamp, "RAMP_T_B", null);
		} else if(backing instanceof Backing.Exposed) {
			backingStr = "EXPOSED";
		} else if(backing instanceof Backing.Insulated) {
			backingStr = "INSULATED";
		}
		rec.setValue("BACKING",backingStr,false);
	}

	private void renderHeatRelease(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, HeatRelease hr) {
		// An HRR type writes its value as HRRPUA; every other type is written as MLRPUA. Both
		// share RAMP_Q and TAU_Q.
		String typeKey = hr.d_type instanceof HeatRelease.HRRType ? "HRRPUA" : "MLRPUA";		
		renderTVal(rec, d_nameMap, ramps,
				surf.getName(), hr.d_type,
				typeKey, "RAMP_Q", "TAU_Q", true);
		rec.setValue("E_COEFFICIENT",hr.d_extingCoeff,false);
	}

	/**
	 * Static, and takes the name map as a parameter so it can run without a renderer instance.
	 */
	public static void renderTempRegulation(FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, 
			Surface surf, TempRegulation tr, boolean writeDefaultTemp) {			
		// The log-law model takes precedence, and the heat-transfer coefficient is written only
		// when log law is off.
		if(tr.d_logarithmic) {
			rec.setValue("HEAT_TRANSFER_MODEL", "LOGLAW");
		} else if(tr.d_htCoef != null) {
			rec.setValue("HEAT_TRANSFER_COEFFICIENT",tr.d_htCoef);
		}
			
		// These checks are exclusive: the first matching regulation kind decides which thermal
		// keys are written.
		if(tr.isAdiabaticTR()) {
			rec.setValue("ADIABATIC",true);
		} else if(tr.isNetHeatFluxTR()) {
			rec.setValue("NET_HEAT_FLUX", tr.d_thermalBCs.d_netHeatFlux);
			renderTimeFunc(rec, nameMap, ramps, surf.getName(), tr.d_thermalBCs.d_netFluxRamp, "RAMP_Q", "TAU_Q");
			rec.setValue("EMISSIVITY", Double.valueOf(tr.d_thermalBCs.d_emissivity),false);
		} else if(tr.isGrossFluxTR()) {
			// writeDefaultTemp is passed through here, so callers choose whether a default front
			// temperature is still emitted.
			rec.setValue("TMP_FRONT", tr.d_thermalBCs.d_temp, writeDefaultTemp);
			// The temperature ramp is added only when a front temperature exists.
			if(tr.d_thermalBCs.d_temp != null) {
				renderTimeFunc(rec, nameMap, ramps, surf.getName(), tr.d_thermalBCs.d_tempRamp, "RAMP_T", "TAU_T");
			}
			rec.setValue("EMISSIVITY", Double.valueOf(tr.d_thermalBCs.d_emissivity),false);
			rec.setValue("CONVECTIVE_HEAT_FLUX", tr.d_thermalBCs.d_convHeatFlux,false);
			renderTimeFunc(rec,nameMap,ramps,surf.getName(), tr.d_thermalBCs.d_convFluxRamp, "RAMP_Q", "TAU_Q");		
		} else if(tr.isFixedTempTR()) {
			rec.setValue("TMP_FRONT", tr.d_thermalBCs.d_temp);
			renderTimeFunc(rec, nameMap, ramps, surf.getName(), tr.d_thermalBCs.d_tempRamp, "RAMP_T", "TAU_T");
			rec.setValue("EMISSIVITY", Double.valueOf(tr.d_thermalBCs.d_emissivity),false);
		} else if(tr.isCalcTempTR()) {
			// A calculated temperature writes only the emissivity.
			rec.setValue("EMISSIVITY", Double.valueOf(tr.d_thermalBCs.d_emissivity),false);
		}

	}
	private void renderAirDuct(FDSRenderRecord rec, AirDuct airDuct) {
		if(airDuct == null) {
			return;
		}
		Zone[] zones = airDuct.d_ductPath.getZones();
		if(zones[0] == null || zones[1] == null) {
			return;
		}
	}

	/**
	 * Writes a two-element array of zone indices taken from the zone renderer, or nothing when the
	 * path or either of its first two zones is null.
	 */
	private void renderZoneConnection(FDSRenderRecord rec, String key, ZonePath zc) {
		if(zc == null) {
			return;
		}
		Zone[] zones = zc.getZones();
		if(zones[0] == null || zones[1] == null) {
			return;
		}
		Integer[] ixes = new Integer[] { d_zoneRenderer.indexOf(zones[0]), d_zoneRenderer.indexOf(zones[1])};
		FDSArray<Integer> fdsixes = new FDSArray<Integer>(ixes);
		rec.setValue(key,fdsixes);
	}

	private void renderAirFlow(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, AirFlow airFlow, boolean negateVel) {
		// Only value-based rates write a value key; the key depends on the rate kind, and anything
		// not a normal velocity or volume flux falls back to MASS_FLUX_TOTAL.
		if(airFlow.d_rate instanceof AirFlow.ValRate) {
			String valKey;
			if(airFlow.d_rate instanceof AirFlow.NormalVel) {
				valKey = "VEL";
			} else if(airFlow.d_rate instanceof AirFlow.VolumeFlux) {
				valKey = "VOLUME_FLOW";
			} else {
				valKey = "MASS_FLUX_TOTAL";
			}
					
			AirFlow.ValRate valRate = (AirFlow.ValRate)airFlow.d_rate;
			// For example, a rate of 2 m/s is written as -2 m/s when negateVel is true.
			if(negateVel) {				
				rec.setValue(valKey,valRate.val.negate(),true);
			} else {
				rec.setValue(valKey,valRate.val,true);
			}
		}
		// The time function and tangential velocity are written for every rate kind, not only
		// value rates.
		renderTimeFunc(rec, d_nameMap, ramps, surf.getName(), airFlow.d_rate.func, "RAMP_V", "TAU_V");
		FDSArray<UnitDouble> velt = new FDSArray<UnitDouble>(airFlow.d_rate.tanVelU,airFlow.d_rate.tanVelV);
		rec.setValue("VEL_T",velt,false);
		if(airFlow.d_profile instanceof AirFlow.TopHatProf) {
			rec.setValue("PROFILE",FDS6Const.TOP_HAT,false);
		} else if(airFlow.d_profile instanceof AirFlow.ParabolicProf) {
			rec.setValue("PROFILE","PARABOLIC",false);
		} else if(airFlow.d_profile instanceof AirFlow.AtmosphericProf) {
			rec.setValue("PROFILE","ATMOSPHERIC",false);
			AirFlow.AtmosphericProf prof = (AirFlow.AtmosphericProf)airFlow.d_profile;
			rec.setValue("PLE",Double.valueOf(prof.d_exponent),false);
			rec.setValue("Z0",prof.d_origin,false);			
		}
		// Species carried by the airflow are written only on the negated (blower) path.
		if(negateVel) {
			renderSpecInjs(rec,ramps,surf,airFlow.d_rate.specInj);
		}
	}

	private void renderReaction(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, Fuel.IReaction reac) {
		if(reac instanceof Fuel.MaterialReac) {
			// no data for material reaction
			return;
		}
		// Any reaction that is not a material reaction is cast to ManualReac.
		Fuel.ManualReac mreac = (Fuel.ManualReac)reac;
		renderHeatRelease(rec,ramps,surf,mreac.d_heatRelease);
		rec.setValue("HEAT_OF_VAPORIZATION",mreac.d_heatOfVap,true);
		if(mreac.d_ignition instanceof Fuel.ManualReac.TemperatureIgnite) {
			rec.setValue("IGNITION_TEMPERATURE",((Fuel.ManualReac.TemperatureIgnite)mreac.d_ignition).d_temperature,true);
		}
	}

	private void renderSurfComp(FDSRenderRecord rec, Map<String, Ramp> ramps, Surface surf, SurfComposition sc) {
		Variant val = sc.d_innerTempVariant;
		// A constant inner temperature goes out as TMP_INNER; otherwise the variant is treated as
		// a ramp and registered under a generated RAMP_T_I ID.
		if(val.isConstant()) {
			rec.setValue("TMP_INNER", (UnitDouble)val.val,false);
		} else {
			assert val.isRamp();
			String rName = RampRenderer.createID(d_nameMap,surf.getName(),"RAMP_T_I");
			ramps.put(rName, (Ramp)val.val);
			rec.setValue("RAMP_T_I", rName,false);
		}
		renderBacking(rec, ramps, surf, sc.d_backing);
		// Material IDs and mass fractions are indexed by layer and component, while thicknesses
		// use a one-dimensional array indexed by layer.
		FDSArray<String> matIDs = new FDSArray<String>(FDS6Const.SURF_LAYER_DIMENSIONS);
		FDSArray<Double> massFracs = new FDSArray<Double>(FDS6Const.SURF_LAYER_DIMENSIONS);
		FDSArray<UnitDouble> thicknesses = new FDSArray<UnitDouble>(new int[] { FDS6Const.SURF_LAYER_DIMENSIONS[0] });
		// Index buffer reused for every component, holding layer at [0] and component at [1]; the
		// second component of the first layer writes to [0,1].
		int[] ix = new int[2];
		for(int layerix=0; layerix<sc.d_layers.size(); ++layerix) {
			SurfComposition.SurfLayer layer = sc.d_layers.get(layerix);
			thicknesses.set(layer.d_thickness,new int[] { layerix });
			ix[0] = layerix;
			int compix = 0;
			for(SurfComposition.SurfLayer.SurfComponent comp : layer.getComponents()) {
				ix[1] = compix++;
				massFracs.set(comp.d_massFraction,ix);
				matIDs.set(comp.d_material.getName(),ix);
			}
		}
		rec.setValue("MATL_ID",matIDs);
		rec.setValue("MATL_MASS_FRACTION", massFracs,false);
		rec.setValue("THICKNESS", thicknesses);
		rec.setValue("LAYER_DIVIDE", sc.d_layerDivide,false);
	}

}
