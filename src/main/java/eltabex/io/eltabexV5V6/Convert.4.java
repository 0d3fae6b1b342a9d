package eltabex.io.eltabexV5V6;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.FloorManager;
import eltabex.domain.ModelImage;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Floor;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.mat.Reaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidPyrolysis;
import eltabex.legacy_2012_1.domain.particle.FuelPartDesc;
import eltabex.legacy_2012_1.domain.particle.FuelPyrolysis;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Pyrolysis;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.particle.ThermalProps;
import eltabex.legacy_2012_1.domain.particle.TracerPartDesc;
import eltabex.legacy_2012_1.domain.particle.WaterPartDesc;
import eltabex.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class Convert
{
	private WarningReport<Warning> d_warnings;

	private FloorManager fromLegacyFloorMgr(eltabex.legacy_2012_1.domain.FloorManager legacy,
											 FloorManager newMgr){
		// Clears the target first, so existing floors in newMgr are discarded before conversion.
		newMgr.clear();
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers())
		{
			if (legObj instanceof Composite)
			{
				// Composite members are assumed to be sub-managers; recursion rebuilds the same
				// nesting in the new manager.
				eltabex.legacy_2012_1.domain.FloorManager oldSubComp =
						(eltabex.legacy_2012_1.domain.FloorManager) legObj;
				FloorManager newSubComp = new FloorManager(oldSubComp.getName());
				newMgr.add(fromLegacyFloorMgr(oldSubComp, newSubComp));
			}
			else
			{
				Floor legFloor = (Floor) legObj;
				eltabex.domain.Floor convertedFloor = fromLegacyFloor(legFloor);
				// The null check below only matters with assertions disabled; with them enabled a
				// null result stops conversion here.
				assert (convertedFloor != null);
				if (convertedFloor != null)
				{
					newMgr.add(convertedFloor);
				}
				else
				{
					addUnableToLoadWarn(legFloor.getName(), Intl.intl("floor"));
				}
			}
		}
		return newMgr;
	}

	private eltabex.domain.Floor fromLegacyFloor(Floor legacy){
		eltabex.domain.Floor newFloor = new eltabex.domain.Floor(legacy.getName(),
				ConvertUtil.c(legacy.getElevation()),
				ConvertUtil.c(legacy.getSlabThickness()),
				ConvertUtil.c(legacy.getWallHeight()),
				fromLegacyImg(legacy.getBgImage()),
				eltabex.domain.Floor.DEFAULT_COLOR);
		return newFloor;
	}

	private ModelImage fromLegacyImg(eltabex.legacy_2012_1.domain.texture.ModelImage legacy){
		// A floor without a background image converts to a null image rather than an empty one.
		return (legacy != null)
				? new ModelImage(fromLegacyImage(legacy.getImage()),
				ConvertUtil.c(legacy.getLWTransform()),
				legacy.getOpacity())
				: null;
	}

	private ParticleList fromLegacyPartList(eltabex.legacy_2012_1.domain.particle.ParticleList legacy,
											ParticleList newList, ExSpecList specList){

		// Built with defaults but never read afterwards in this method.
		eltabex.legacy_2012_1.domain.particle.ParticleList legDefList = new eltabex.legacy_2012_1.domain.particle.ParticleList();
		legDefList.addDefaults();

		for(eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()){
			if (legObj instanceof Composite)
			{
				eltabex.legacy_2012_1.domain.particle.ParticleList oldSubComp =
						(eltabex.legacy_2012_1.domain.particle.ParticleList) legObj;
				ParticleList newSubComp = new ParticleList(oldSubComp.getName());
				// Nested lists receive their own name-collision scope, since fromLegacyParticle
				// searches only the list it is given.
				newList.add(fromLegacyPartList(oldSubComp, newSubComp, specList));
			}
			else{
				eltabex.legacy_2012_1.domain.particle.Particle legPart = (eltabex.legacy_2012_1.domain.particle.Particle) legObj;
				Particle newPart = fromLegacyParticle(legPart, newList, specList);
				assert(newPart != null);
				if (newPart != null){
					newList.add(newPart);
				}
				else{
					addUnableToLoadWarn(legPart.getName(), Intl.intl("particle"));
				}
			}
		}
		return newList;
	}

	private Particle fromLegacyParticle(eltabex.legacy_2012_1.domain.particle.Particle legacy,
										ParticleList partList, ExSpecList specList){

		// Output age and sampling factor come from the description's output block, which must be
		// non-null for every description type.
		Output output = new Output(ConvertUtil.c(legacy.getDescription().getOutput().d_age),
				legacy.getDescription().getOutput().d_samplingFactor);
		IColoring coloring = createColoringFromLegacyPartDesc(legacy.getDescription());
		// The type starts as LIQUID and is corrected by setTypeFromLegacyPartDesc, which also
		// fills the size distribution.
		Particle newPart = new Particle(legacy.getName(), Particle.Type.LIQUID, output, coloring);

		setTypeFromLegacyPartDesc(legacy.getDescription(), newPart);
		//Create the species required by the FDS6 namelist
		eltabex.domain.ExSpec partSpec = createSpeciesFromLegacyPartDesc(legacy, legacy.getDescription());
		// Spec may be null if Tracer
		if (partSpec != null){
			specList.add(partSpec);
			newPart.setSpecies(partSpec);
		}
		//Convert the params stored in the Particle Description
		CustomFDSProps newCustomProps = CustomFDSProps.get(
				convertDataFromLegacyPartDesc(legacy.getDescription(), newPart));
		// Also convert any custom FDS props stored in the Particle
		newPart.setCustomFDSProps(CustomFDSProps.union(
				fromLegacyCustomFDS(legacy.getCustomFDSProps()),
				newCustomProps));
		newPart.setFYI(legacy.getFYI());

		// Solve name-stealing scenarios
		String partName = newPart.getName();
		Particle nameStealer = partList.get(partName);
		if (nameStealer != null){
			// A new particle takes its legacy name and any earlier particle in the same list
			// already holding that name is renamed with a "_1" suffix, so the newest particle
			// keeps the original name. Only the direct list is searched, and a second collision
			// would produce "_1" again.
			nameStealer.setName(partName + "_1");
		}

		// Registered after the name fix so the delay-loaded link refers to the final particle.
		makeAvailableForDelayLoad(newPart, legacy);
		return newPart;
	}

	private void setSizeDistFromLegacyPartSize(SizeDistribution sizeDist, Particle newPart){

		//Set the median diameter as a baseline
		newPart.setDiameter(ConvertUtil.c(sizeDist.d_medianDiameter));

		// Any distribution type other than Rosin-Rammler is mapped to a constant distribution,
		// with the median diameter set above as its size.
		if (sizeDist.d_type instanceof SizeDistribution.RosinRammler){
			// The Rosin Rammler distribution is subsumed wholly into the Rosin distribution
			SizeDistribution.RosinRammler rosin = (SizeDistribution.RosinRammler) sizeDist.d_type;
			newPart.setGammaD(rosin.d_gammaD);
			newPart.setMinDiameter(ConvertUtil.c(rosin.d_minDiameter));
			newPart.setMaxDiameter(ConvertUtil.c(rosin.d_maxDiameter));
			// A null sigma leaves the particle's existing sigma untouched rather than clearing it.
			if (rosin.d_sigma != null) newPart.setSigmaD(rosin.d_sigma);
			newPart.setDistribution(Particle.Distribution.ROSIN);
		}
		else{
			newPart.setDistribution(Particle.Distribution.CONST);
		}
	}

	private void setTypeFromLegacyPartDesc(IParticleDesc desc, Particle newPart){
		if (desc instanceof FuelPartDesc){
			newPart.setType(Particle.Type.LIQUID);
			setSizeDistFromLegacyPartSize(((FuelPartDesc) desc).d_sizeDist, newPart);
		}
		else if (desc instanceof TracerPartDesc){
			newPart.setType(Particle.Type.TRACER);
		}
		else if (desc instanceof WaterPartDesc){
			newPart.setType(Particle.Type.LIQUID);
			setSizeDistFromLegacyPartSize(((WaterPartDesc) desc).d_sizeDist, newPart);
		}
		else if (desc instanceof GenericPartDesc){
			newPart.setType(Particle.Type.LIQUID);
			setSizeDistFromLegacyPartSize(((GenericPartDesc) desc).d_sizeDist, newPart);
		}
		else {
			throw new RuntimeException("Unknown particle description class: " +
					desc.getClass().getName());
		}
	}

	// Transfers the params held in a legacy Particle Desc (init. temp, HoC) into
	// advanced Particle params.
	private Map<String, String> convertDataFromLegacyPartDesc(IParticleDesc desc, Particle newPart){

		// Set up a Map for packing parameters into, plus required Namelist and FDSRenderProps
		// objects to translate into FDS strings.
		Map<String, String> advancedParams = new HashMap<>();
		// Parameters are rendered through the FDS6 PART record so keys and values come out as FDS
		// text; values equal to the record's default are skipped entirely.
		FDSRecordSpec partSpec = FDS6Const.getRecordSpecs().get("PART");
		// Without a running application, default render props are used so conversion still works
		// outside the UI.
		FDSRenderProps renderProps = (EltaBex.getApp() != null)
				? EltaBex.getApp().getFDSRenderProps()
				: new FDSRenderProps();

		if (desc instanceof TracerPartDesc){
			return advancedParams;
		}
		// Every non-tracer description is cast to GenericPartDesc here, so fuel and water
		// descriptions must be subclasses of it or this cast throws ClassCastException.
		GenericPartDesc genericDesc = (GenericPartDesc) desc;

		// Set initial temperature if not null
		if (genericDesc.d_thermalProps.d_initTemp != null){
			addPropIfNotDefault(advancedParams, renderProps, partSpec,
					"INITIAL_TEMPERATURE", ConvertUtil.c(genericDesc.d_thermalProps.d_initTemp));
		}

		// Set any new parameters from Legacy Fuel Particles
		if (genericDesc instanceof FuelPartDesc){
			FuelPartDesc fuelDesc = (FuelPartDesc) desc;
			// The fuel pyrolysis is always assumed to be FuelPyrolysis; any other pyrolysis type
			// fails the cast.
			UnitDouble hoc = ConvertUtil.c(((FuelPyrolysis) fuelDesc.d_pyrolysis).d_heatOfCombustion);
			addPropIfNotDefault(advancedParams, renderProps, partSpec,
					"HEAT_OF_COMBUSTION", hoc);
		}

		//Return the advanced parameters
		return advancedParams;
	}

	private void convertDataFromLegacySizeDist(eltabex.legacy_2012_1.domain.particle.Particle legPart,
											   Particle newPart){

		IParticleDesc desc = legPart.getDescription();
		SizeDistribution sizeDistro = null;

		if (desc instanceof FuelPartDesc fuelDesc){
			sizeDistro = fuelDesc.d_sizeDist;
		} else if (desc instanceof WaterPartDesc waterDesc){
			sizeDistro = waterDesc.d_sizeDist;
		} else if (desc instanceof GenericPartDesc genericDesc){
			sizeDistro = genericDesc.d_sizeDist;
		}

		// Tracer and unknown descriptions carry no size distribution, so nothing is set.
		if (sizeDistro == null){
			return;
		}

		// Transfer params from Legacy SizeDistribution to Particle
		newPart.setDiameter(ConvertUtil.c(sizeDistro.d_medianDiameter));
		if (sizeDistro.d_type instanceof SizeDistribution.Constant){
			newPart.setDistribution(Particle.Distribution.CONST);
			return;
		}
		// Every non-constant type is assumed to be Rosin-Rammler; unlike the size-setting path
		// above, a null sigma is passed straight through.
		SizeDistribution.RosinRammler rosRam = (SizeDistribution.RosinRammler) sizeDistro.d_type;
		newPart.setMaxDiameter(ConvertUtil.c(rosRam.d_maxDiameter));
		newPart.setMinDiameter(ConvertUtil.c(rosRam.d_minDiameter));
		newPart.setGammaD(rosRam.d_gammaD);
		newPart.setSigmaD(rosRam.d_sigma);
		newPart.setDistribution(Particle.Distribution.ROSIN);
	}

	// Creates the species backing a converted particle; tracers get none.
	private eltabex.domain.ExSpec createSpeciesFromLegacyPartDesc(
			eltabex.legacy_2012_1.domain.particle.Particle legacyPart,
			IParticleDesc desc){
		//Copy over the parameters from a particle to a species
		if (desc instanceof FuelPartDesc fuel){
			eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName() + "_SPEC", 1);
			setSpeciesParamsFromLegacyParticle(legacyPart, specData,
					fuel.d_thermalProps, fuel.d_pyrolysis, fuel.d_sizeDist);
			return specData;
		} else if (desc instanceof TracerPartDesc){
			return null;
		} else if (desc instanceof WaterPartDesc water){
			eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName() + "_SPEC", 1);
			setSpeciesParamsFromLegacyParticle(legacyPart, specData,
					water.d_thermalProps, water.d_pyrolysis, water.d_sizeDist);
			return specData;
		} else if (desc instanceof GenericPartDesc generic){
			eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName() + "_SPEC", 1);
			setSpeciesParamsFromLegacyParticle(legacyPart, specData,
					generic.d_thermalProps, generic.d_pyrolysis, generic.d_sizeDist);
			return specData;
		} else {
			throw new RuntimeException("Unknown particle description class: " +
					desc.getClass().getName());
		}
	}

	private void setSpeciesParamsFromLegacyParticle(eltabex.legacy_2012_1.domain.particle.Particle parent,
													eltabex.domain.ExSpec destSpecies,
													ThermalProps thermalProps,
													Pyrolysis pyrolysis,
													SizeDistribution sizeDist){

		eltabex.domain.ExSpec.PrimitiveParams params = destSpecies.getPrimParams();

		//Set the melting temperature
		params.setMeltingTemp(ConvertUtil.c(pyrolysis.d_meltingTemp));
		// Vaporization temperature and heat are only copied for evaporating pyrolysis; otherwise
		// the species keeps its defaults.
		if (pyrolysis.evaporates()){
			params.setVapTemp(ConvertUtil.c(pyrolysis.d_vapTemp));
			params.setHoVaporization(ConvertUtil.c(pyrolysis.d_heatOfVap));
			// FDS6 has no per-particle vaporization species, so it is dropped with a warning
			// naming the particle.
			if (pyrolysis.getVaporizationSpecies() != null){
				d_warnings.addWarning(new Warning(
						Intl.intl("No FDS6 equivalent exists for Particle Vaporization Species."),
						String.format(
								Intl.intl("Vaporization Species dropped from Particle %s."),
								parent.getName())));
			}
		}

		//Set the density and specific heat (specific heat is stored differently)
		params.setDensityLiquid(ConvertUtil.c(thermalProps.d_density));
		// The new species stores liquid specific heat as a variant, so the legacy scalar is
		// wrapped as a constant.
		params.setSpecHeatLiquid(Variant.constant(ConvertUtil.c(thermalProps.d_specificHeat)));
		//Set the diameter
		params.setMeanDiameter(ConvertUtil.c(sizeDist.d_medianDiameter));
	}


	private IColoring createColoringFromLegacyPartDesc(IParticleDesc desc){
		if (desc instanceof FuelPartDesc fuel){
			//Pick the coloring
			if (fuel.d_coloring == null){
				return new ConstColoring(Color.YELLOW);
			}
			return fromLegacyIColor(fuel.d_coloring);
		} else if (desc instanceof TracerPartDesc tracer){
			// Tracers always carry a plain color, never droplet coloring.
			return new ConstColoring(tracer.d_color);
		} else if (desc instanceof WaterPartDesc water){
			if (water.d_coloring == null){
				return new ConstColoring(Color.BLUE);
			}
			return fromLegacyIColor(water.d_coloring);
		} else if (desc instanceof GenericPartDesc generic){
			if (generic.d_coloring == null){
				return new ConstColoring(Color.YELLOW);
			}
			return fromLegacyIColor(generic.d_coloring);
		}
		throw new RuntimeException("Unknown particle description class: " +
				desc.getClass().getName());
	}


	private void addPropIfNotDefault(Map<String, String> props, FDSRenderProps renderProps, FDSRecordSpec spec,
									 String paramName, Object value){
		// Only non-default values are rendered, keeping the advanced parameter map minimal.
		if (!spec.isDefault(paramName, value)) {
			Pair<String, String> fdsStrings = spec.renderField(renderProps, paramName, value);
			props.put(fdsStrings.v1, fdsStrings.v2);
		}
	}

	private CustomFDSProps fromLegacyCustomFDS(eltabex.legacy_2012_1.domain.CustomFDSProps legacy) {
		return CustomFDSProps.get(legacy.getProps());
	}

	private IColoring fromLegacyIColor(eltabex.legacy_2012_1.domain.particle.IColoring legacy){
		// A null legacy coloring falls back to constant yellow.
		if (legacy == null){
			return new ConstColoring(Color.YELLOW);
		}
		if (legacy instanceof eltabex.legacy_2012_1.domain.particle.ConstColoring){
			return new ConstColoring(((eltabex.legacy_2012_1.domain.particle.ConstColoring) legacy).d_color);
		}
		// Every legacy coloring that is not constant is assumed to be droplet coloring.
		return new DropletColoring(((eltabex.legacy_2012_1.domain.particle.DropletColoring) legacy).d_properties);
	}

	private MaterialManager fromLegacyMatMgr(eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager legacy,
											 MaterialManager newMgr){
		// Unlike the floor manager, the target is not cleared, so converted materials are appended
		// to existing members.
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers())
		{
			if (legObj instanceof Composite)
			{
				eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager oldSubComp =
						(eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager) legObj;
				MaterialManager newSubComp = new MaterialManager(oldSubComp.getName());
				newMgr.add(fromLegacyMatMgr(oldSubComp, newSubComp));
			}
			else
			{
				Material legMat = (Material) legObj;
				eltabex.domain.boundcond.mat.Material convertedMaterial = fromLegacyMatl(legMat);
				assert (convertedMaterial != null);
				if (convertedMaterial != null)
				{
					newMgr.add(convertedMaterial);
				}
				else
				{
					addUnableToLoadWarn(legMat.getName(), Intl.intl("material"));
				}
			}
		}
		return newMgr;
	}

	private eltabex.domain.boundcond.mat.Material fromLegacyMatl(Material legacy){
		eltabex.domain.boundcond.mat.Material newMat = new eltabex.domain.boundcond.mat.Material(
				legacy.getName(),
				fromLegacyPyrolysis(legacy.getPyrolysis()),
				fromLegacyMatlThermal(legacy.getThermalProps()));
		newMat.setFYI(legacy.getFYI());
		makeAvailableForDelayLoad(newMat, legacy);

		CustomFDSProps props = fromLegacyCustomFDS(legacy.getCustomFDSProps());

		// Pack INITIAL_VAPOR_FLUX into advanced namelist if it exists
		if (legacy.getPyrolysis() instanceof LiquidPyrolysis){
			UnitDouble vapFlux = ConvertUtil.c(((LiquidPyrolysis) legacy.getPyrolysis()).d_iniVaporFlux);
			Map<String, String> newPropsMap = new HashMap<>();
			// The flux is written as a plain number in the units of SIUS.unit(73), so the advanced
			// parameter carries no unit text and depends on that unit staying fixed.
			newPropsMap.put("INITIAL_VAPOR_FLUX", Double.toString(vapFlux.getValue(SIUS.unit(73))));
			// The union merges the legacy custom props with the new INITIAL_VAPOR_FLUX entry; the
			// warning below is raised for every liquid material, whatever the flux value.
			props = CustomFDSProps.union(props, CustomFDSProps.get(newPropsMap));

			// Add warning about unsupported variable
			d_warnings.addWarning(new Warning(
					"The variable Initial Vapor Flux is no longer supported.",
					String.format(
							Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."),
							legacy.getName())));
		}
		newMat.setCustomFDSProps(props);



		//Return the new Material
		return newMat;
	}

	private IPyrolysis fromLegacyPyrolysis(eltabex.legacy_2012_1.domain.boundcond.mat.IPyrolysis legacy){
		// Liquid pyrolysis keeps only the heat of combustion, boiling temperature and byproducts;
		// the initial vapor flux is handled separately in fromLegacyMatl.
		if (legacy instanceof LiquidPyrolysis pyro){
			LiquidReaction reac = pyro.d_reaction;
			return new eltabex.domain.boundcond.mat.LiquidPyrolysis(
					ConvertUtil.c(pyro.d_heatOfCombust),
					new eltabex.domain.boundcond.mat.LiquidReaction(
							new eltabex.domain.boundcond.mat.LiquidReaction.Rate(
									ConvertUtil.c(reac.d_rate.d_boilingTemp)
							),
							fromLegacyMatlReac(reac.d_byproducts)));
		}
		// Anything not liquid is assumed to be solid pyrolysis, and each reaction must be a solid
		// reaction.
		SolidPyrolysis pyro = (SolidPyrolysis) legacy;
		List<SolidReaction> newReacs = new ArrayList<SolidReaction>();
		for (Reaction solidReac : pyro.getReactions()){
			eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction reac = (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction)solidReac;
			// Reactions specified by Arrhenius A and E map to AESpec; all others are assumed to
			// use reference temperature, pyrolysis range and heating rate.
			if (reac.d_rate.d_spec instanceof eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec){
				eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec spec = (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec)reac.d_rate.d_spec;
				newReacs.add(new SolidReaction(new SolidReaction.Rate(
						reac.d_rate.d_massFracExponent,
						reac.d_rate.d_tempExponent,
						ConvertUtil.c(reac.d_rate.d_thresholdTemp),
						new SolidReaction.Rate.AESpec(
								ConvertUtil.c(spec.d_a),
								ConvertUtil.c(spec.d_e)
						)
				),
						fromLegacyMatlReac(reac.d_byproducts)));
			}
			else{
				eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.RefSpec spec = (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.RefSpec) reac.d_rate.d_spec;
				newReacs.add(new SolidReaction(new SolidReaction.Rate(
						reac.d_rate.d_massFracExponent,
						reac.d_rate.d_tempExponent,
						ConvertUtil.c(reac.d_rate.d_thresholdTemp),
						new SolidReaction.Rate.RefSpec(
								ConvertUtil.c(spec.d_refTemp),
								ConvertUtil.c(spec.d_pyrolysisRange),
								ConvertUtil.c(spec.d_heatingRate)
						)),
						fromLegacyMatlReac(reac.d_byproducts)));
			}
		}
		return new eltabex.domain.boundcond.mat.SolidPyrolysis(ConvertUtil.c(pyro.d_heatOfCombustion), newReacs);
	}

}
