package eltabex.io.eltabexV5V6;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpecList;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.reaction.PredefReac;
import eltabex.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.reaction.Byproducts;
import eltabex.legacy_2012_1.domain.reaction.Soot;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Converts legacy 2012.1 objects to the current domain.
 */
public class Convert
	{
	private WarningReport<Warning> d_warnings;

	private Map<Object,DelayedRef> d_delayLoadMap;      // Keys are legacy objects, values are references to delay-loaded new objects.

	private Map<ExSpec,eltabex.domain.ExSpec> d_mixFracMap;     // Legacy mixture fraction species mapped to their new counterparts

	private AirFlow.Rate fromLegacySurfAirflowRate(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.Rate legacy)
		{
		AirFlow.Rate newRate = null;
		// The four instanceof checks are independent; a rate of any other type returns null.
		// ExSpecMassFlux has no value of its own, so only the tangential velocities, the time
		// function and the injections are carried over.
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.NormalVel oldRate)
			newRate = new AirFlow.NormalVel( ConvertUtil.c(oldRate.val), ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV), fromLegacyTimeFunc(oldRate.func),
			                                 fromLegacySurfSpecInjList(oldRate.specInj)
			                               );

		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux oldRate)
			newRate = new AirFlow.VolumeFlux( ConvertUtil.c(oldRate.val), ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV), fromLegacyTimeFunc(oldRate.func),
			                                  fromLegacySurfSpecInjList(oldRate.specInj)
			                                );

		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TotalMassFlux oldRate)
			newRate = new AirFlow.TotalMassFlux( ConvertUtil.c(oldRate.val), ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV), fromLegacyTimeFunc(oldRate.func),
			                                     fromLegacySurfSpecInjList(oldRate.specInj)
			                                   );

		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.ExSpecMassFlux)
			newRate = new AirFlow.ExSpecMassFlux( ConvertUtil.c(legacy.tanVelU), ConvertUtil.c(legacy.tanVelV), fromLegacyTimeFunc(legacy.func),
			                                      fromLegacySurfSpecInjList(legacy.specInj)
			                                    );

		return(newRate);
		}

	private SpecInjList fromLegacySurfSpecInjList(eltabex.legacy_2012_1.domain.boundcond.surf.SpecInjList legacy)
		{
		if (legacy == null) return(null);
		List<SpeciesInjection> newList = new ArrayList<>();
		for (eltabex.legacy_2012_1.domain.boundcond.surf.SpeciesInjection spInj : legacy.getInjections())
			newList.add(fromLegacySurfSpecInj(spInj));
		return(new SpecInjList(legacy.injType, newList));
		}

	private SpeciesInjection fromLegacySurfSpecInj(eltabex.legacy_2012_1.domain.boundcond.surf.SpeciesInjection legacy)
		{
		Object newVal;
		// A legacy value is either a UnitDouble, which gets converted, or a plain Double, which is
		// kept as is.
		if (legacy.val instanceof eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble)
			newVal = ConvertUtil.c( (eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble)legacy.val );
		else
			{
			assert(legacy.val instanceof Double);
			newVal = ( ((Double)legacy.val) );
			}

		SpeciesInjection newInject = new SpeciesInjection(null, newVal, fromLegacyTimeFunc(legacy.func));
		try
			{
			// The species field is filled later by the delayed-load pass, once the referenced new
			// species exists. Until then the injection carries null.
			registerForDelayLoad(newInject, SpeciesInjection.class.getDeclaredField("species"), legacy.species);
			}
		catch (Throwable t)
			{ throw new RuntimeException(t); }

		return(newInject);
		}

	private AirFlow.IProfile fromLegacySurfAirflowProf(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.IProfile legacy)
		{
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf) 
			return(new AirFlow.AtmosphericProf(
			             ((eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf)legacy).d_exponent,
			             ConvertUtil.c(((eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf)legacy).d_origin)
			             ));
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.ParabolicProf) return(new AirFlow.ParabolicProf());
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TopHatProf) return(new AirFlow.TopHatProf());
		return(null);
		}

	private ParticleInjection fromLegacySurfPartInj(eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection legacy)
		{
		if (legacy == null) return(null);
		ParticleInjection newInject = new ParticleInjection(null, legacy.d_numPartsPerCell, fromLegacyTBV(legacy.getMassFlux()), ConvertUtil.c(legacy.d_dtInsert));
		try
			{
			// The d_particle field stays null here and is resolved by the delayed-load pass from
			// the legacy particle.
			registerForDelayLoad(newInject, ParticleInjection.class.getDeclaredField("d_particle"), legacy.getParticle());
			}
		catch (Throwable t)
			{ throw new RuntimeException(t); }

		return(newInject);
		}

	private HeatRelease fromLegacySurfHeatRelease(eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease legacy)
		{
		eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.Type legType = legacy.d_type;
		UnitDouble legExtingCoeff = ConvertUtil.c(legacy.d_extingCoeff);

		// Re-express the extinction coefficient in the matching unit system's unit
		Unit legExtingCoeffUnit = legExtingCoeff.getUnit();
		// Only these three legacy units are re-expressed: the two SI forms map to SI unit 21 and
		// the pound-foot form to English unit 21, keeping the raw number. Any other unit is passed
		// on as converted, so the number never changes, only the unit it is labelled with.
		if (legExtingCoeffUnit == SI.SECOND.pow(-1) || legExtingCoeffUnit == SI.METER.pow(2).multiply(SI.SECOND).divide(SI.KILOGRAM))
			legExtingCoeff = new UnitDouble(legExtingCoeff.getRawValue(), SIUS.unit(21));
		else if (legExtingCoeffUnit == NonSI.FOOT.pow(2).multiply(SI.SECOND).divide(NonSI.POUND))
			legExtingCoeff = new UnitDouble(legExtingCoeff.getRawValue(), EnglishUS.unit(21));
		if (legType instanceof eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.HRRType) 
			{
			HeatRelease.HRRType newType = new HeatRelease.HRRType(ConvertUtil.c(legType.val), fromLegacyTimeFunc(legType.func));
			return(new HeatRelease(newType, legExtingCoeff));
			}
		if (legType instanceof eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.MLRType) 
			{
			HeatRelease.MLRType newType = new HeatRelease.MLRType(ConvertUtil.c(legType.val), fromLegacyTimeFunc(legType.func));
			return(new HeatRelease(newType, legExtingCoeff));
			}

		return(null);
		}

	private ISlip fromLegacySurfSlip(eltabex.legacy_2012_1.domain.boundcond.surf.ISlip legacy)
		{
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.FreeSlip) return(ISlip.FREE_SLIP);
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.NoSlip) return(ISlip.NO_SLIP);
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.RoughSlip)
			{
			return(new ISlip.RoughSlip(ConvertUtil.c(((eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.RoughSlip)legacy).roughness)));
			}
		// Any slip type not matched above becomes a rough slip with zero roughness.
		return(new ISlip.RoughSlip(new UnitDouble(0d, SI.METER)));      // Should never happen
		}

	private SurfComposition fromLegacySurfComp(eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition legacy, MaterialManager matMan)
		{
		List<SurfComposition.SurfLayer> newLayers = new ArrayList<>();
		for (eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer layer : legacy.d_layers) 
			newLayers.add(fromLegacySurfLayer(layer, matMan));
		// The internal temperature ramp always takes its default, and an air-gap backing always
		// gets a default time function, since neither is taken from the legacy data.
		return(new SurfComposition(SurfComposition.TEMP_RAMP_INTERNAL.getDefault(), fromLegacySurfBacking(legacy.d_backing), legacy.d_layerDivide, newLayers));
		}

	private Backing fromLegacySurfBacking(eltabex.legacy_2012_1.domain.boundcond.surf.Backing legacy)
		{
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.Exposed) return(Backing.EXPOSED);
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.Insulated) return(Backing.INSULATED);
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap)
			{
			eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap airgap = (eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap)legacy;
			return(new Backing.AirGap(ConvertUtil.c(airgap.d_airTemp), TimeFunction.newDefault()));
			}
		return(null);
		}

	private SurfComposition.SurfLayer fromLegacySurfLayer(eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer legacy, MaterialManager matMan)
		{
		List<SurfComposition.SurfLayer.SurfComponent> newList = new ArrayList<>();
		for (eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent comp : legacy.getComponents())
			{
			// A material with no delayed reference is converted again under a name not used by any
			// existing material, added to matMan, and reported as a warning. A material that does
			// have a reference is taken from that reference.
			DelayedRef dref = d_delayLoadMap.get(comp.d_material);
			if (dref == null)
				{
				// The name generator is rebuilt for every unmatched component, so a material added
				// on an earlier pass is already registered and its name is not handed out twice.
				NameGenerator ng = new NameGenerator( Intl.intl("Materials") );
				for (eltabex.domain.boundcond.mat.Material m : matMan.flatten()) 
					ng.registerName(m.getName());
				
				String newMatName = ng.generateValidName(comp.d_material.getName());
				eltabex.domain.boundcond.mat.Material newMat = fromLegacyMatl(comp.d_material);
				newMat.setName(newMatName);
				matMan.add(newMat);
				newList.add(new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, newMat));

				d_warnings.addWarning(new Warning(String.format(Intl.intl("The material %s could not be found."), comp.d_material.getName()),
				                                  String.format(Intl.intl("Generated a new material called %s."), newMatName)
				                                 ));
				}
			else
				newList.add(new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, (eltabex.domain.boundcond.mat.Material)d_delayLoadMap.get(comp.d_material).get()));
			}

		return(new SurfComposition.SurfLayer(ConvertUtil.c(legacy.d_thickness), newList));
		}

	private TimeBasedValue<UnitDouble> fromLegacyTBV(eltabex.legacy_2012_1.domain.TimeBasedValue<eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble> legacy)
		{
		return(legacy == null ? null : new TimeBasedValue<>(ConvertUtil.c(legacy.val), fromLegacyTimeFunc(legacy.func)));
		}

	private ReactionList fromLegacyReacList(eltabex.legacy_2012_1.domain.reaction.ReactionList legacy, ReactionList newList, SimParams misc, ExSpecList specList)
		{
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers())
			{
			// A Composite member is treated as a nested reaction list and converted recursively
			// into a new sub-list that keeps the same name.
			if (legObj instanceof Composite) 
				{
				eltabex.legacy_2012_1.domain.reaction.ReactionList oldSubComp = (eltabex.legacy_2012_1.domain.reaction.ReactionList)legObj;
				ReactionList newSubComp = new ReactionList(oldSubComp.getName());
				newList.add(fromLegacyReacList(oldSubComp, newSubComp, misc, specList));
				}
			else
				{
				eltabex.legacy_2012_1.domain.reaction.Reaction legReac = (eltabex.legacy_2012_1.domain.reaction.Reaction)legObj;
				eltabex.domain.reaction.Reaction convertedReac = fromLegacyReaction(legReac, misc, specList);
				assert(convertedReac != null);
				if (convertedReac != null)
					{
					// Adding the reaction to the list can change its active flag, so the flag is
					// read first and put back after the add.
					boolean isActive = convertedReac.isActive();
					newList.add(convertedReac);
					convertedReac.setActive(isActive);
					}
				else
					addUnableToLoadWarn(legReac.getName(), Intl.intl("reaction"));
				}
			}

		// Without any reaction, fall back to an active propane reaction
		if (newList.isEmpty()) 
			{
			// The fallback reaction is built only when the list is still empty after conversion.
			// Because this method recurses, a nested sub-list that ends up empty also gets its own
			// propane reaction.
			eltabex.domain.reaction.Reaction propane = new eltabex.domain.reaction.Reaction(PredefReac.PROPANE.name() + "_REAC", true, eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
			propane.setFYI(Intl.intl("SFPE Handbook"));
			eltabex.domain.ExSpec propaneSpec = specList.get("PROPANE");
			// The PROPANE species is reused if the list already has one; otherwise a copy of the
			// predefined species is added, so the reaction's fuel always points to a species in
			// specList.
			if (propaneSpec == null)
				{
				propaneSpec = new eltabex.domain.ExSpec(ExSpecList.getPredefinedSpecies("PROPANE"));
				propaneSpec.setType( 1 );
				specList.add(propaneSpec);
				}
			propane.setFuel(propaneSpec);
			propane.setSootYield(0.024);
			propane.setCOYield(0.005);
			newList.add(propane);
			// The active flag is set after the add for the same reason as above: the add may reset
			// it.
			propane.setActive(true);
			}

		return(newList);
		}

	private eltabex.domain.reaction.Reaction fromLegacyReaction(eltabex.legacy_2012_1.domain.reaction.Reaction legacy, SimParams misc, ExSpecList specList)
		{
		eltabex.domain.reaction.Reaction newReac = new eltabex.domain.reaction.Reaction(legacy.getName(), eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
		newReac.setFYI( legacy.getFYI() );
		newReac.setActive(legacy.isActive());

		NameGenerator ng = new NameGenerator(Intl.intl("Species"));
		for (eltabex.domain.ExSpec spec : specList.flatten()) ng.registerName(spec.getName());
		newReac.setFuel(ExSpecList.getDefaultFuel(specList, ng, true));

		Soot legacySoot = legacy.getByproducts().d_soot;
		// The ambient oxygen fraction and visibility are written to the shared environment only
		// for active reactions, so the last active reaction converted decides these settings.
		if (newReac.isActive())
			{
			misc.getEnvironment().setAmbMFO2( SIUS.newud(legacy.getFuel().d_ambMassFracO2, 18) );

			if (legacySoot == null)
				{
				// With no legacy soot data, visibility falls back to 30 m and a visibility factor
				// of 3.
				misc.getEnvironment().setMaxVisibility( new UnitDouble(30d, SI.METER) );
				misc.getEnvironment().setVisibilityFactor(3d);
				}
			else
				{
				misc.getEnvironment().setMaxVisibility( ConvertUtil.c(legacySoot.d_maxVisibility) );
				misc.getEnvironment().setVisibilityFactor(legacySoot.d_visFactor);
				}
			}

		// The fuel set above is the list's default fuel, not the legacy fuel; only the legacy
		// fuel's composition numbers are carried over.
		newReac.setFuelComp (legacy.getFuel().d_hydrogen, legacy.getFuel().d_carbon, legacy.getFuel().d_oxygen, legacy.getFuel().d_nitrogen);

		if (legacy.getSuppression() != null)
			{
			newReac.setCritFlameTemp( ConvertUtil.c(legacy.getSuppression().d_criticalFlameTemp) );
			// Suppression is turned on only when the legacy limiting oxygen index is above zero.
			newReac.setSuppression( legacy.getSuppression().d_limitingOxygenIndex > 0d );
			}

		newReac.setHrrpuaSheet( ConvertUtil.c(legacy.getHRR().hrrpuaUpperLimit) );
		newReac.setHrrpuvAvg  ( ConvertUtil.c(legacy.getHRR().hrrpuvUpperLimit) );

		Byproducts.Energy legEnergy = legacy.getByproducts().d_energy;

		newReac.setIdeal( legacy.getByproducts().d_energy.d_ideal );
		// Any energy that is not FuelEnergy is cast to OxygenEnergy.
		if (legEnergy instanceof Byproducts.FuelEnergy)
			{
			newReac.setHeatOfCombustion( ConvertUtil.c( ((Byproducts.FuelEnergy)legEnergy).d_heatOfCombustion ));
			newReac.setEnergyType(eltabex.domain.reaction.Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
			}
		else
			{
			newReac.setEpumo2( ConvertUtil.c( ((Byproducts.OxygenEnergy)legEnergy).d_epumo2 ));
			newReac.setEnergyType(eltabex.domain.reaction.Reaction.EnergyRelease.EPUMO2);
			}

		newReac.setCOYield (legacy.getByproducts().d_coYield);
		newReac.setSootYield (legacy.getByproducts().d_sootYield);
		newReac.setHCNYield(0d);
		if (legacySoot == null)
			newReac.setSootHFraction(0.1d);                                     // No legacy soot data -> use a valid default.
		else
			newReac.setSootHFraction (legacySoot.d_hydrogenFrac);

		newReac.setCustomFDSProps(fromLegacyCustomFDS(legacy.getCustomFDSProps()));

		return(newReac);
		}

	// ----------------------------------------------------
	//   Helper methods for dealing with ExSpecList
	// ----------------------------------------------------

	private void addMixFracDelayLoad(int mixFracIx, eltabex.domain.ExSpec newReference)
		{
		// The same new species is stored in d_mixFracMap and registered for delayed loading under
		// the legacy mixture fraction species.
		ExSpec mixFracSpec = eltabex.legacy_2012_1.domain.ExSpecList.MIXFRAC_EXSPECS[mixFracIx];
		d_mixFracMap.put(mixFracSpec, newReference);
		makeAvailableForDelayLoad(newReference, mixFracSpec);
		}

	private void addMixFracDelayLoad(int mixFracIx, String predefName)
		{
		eltabex.domain.ExSpec predefCopy = new eltabex.domain.ExSpec( ExSpecList.getPredefinedSpecies(predefName) );
		addMixFracDelayLoad(mixFracIx, predefCopy);
		}

	private ExSpecList fromLegacySpecList(eltabex.legacy_2012_1.domain.ExSpecList legacy, ExSpecList newList, Serialized ser, boolean isRoot)
		{
		if (isRoot)
			{
			// Populate d_delayLoadMap with the mixture fraction and predefined species
			// before any species are converted.

			// A temporary model is used to query the names of all new species.
			PyroMod tempMod = new PyroMod(ser, false, false);

			NameGenerator specNames = tempMod.getNames(eltabex.domain.ExSpec.class);
			// The indices 0 to 7 follow the order of the legacy MIXFRAC_EXSPECS array; index 0
			// maps to the default fuel of the new list rather than to a fixed predefined name.
			addMixFracDelayLoad(0, ExSpecList.getDefaultFuel(newList, specNames, true));
			addMixFracDelayLoad(1, "OXYGEN");
			addMixFracDelayLoad(2, "NITROGEN");
			addMixFracDelayLoad(3, "WATER VAPOR");
			addMixFracDelayLoad(4, "CARBON DIOXIDE");
			addMixFracDelayLoad(5, "CARBON MONOXIDE");
			addMixFracDelayLoad(6, "HYDROGEN");
			addMixFracDelayLoad(7, "SOOT");

			for (ExSpec oldSpec : eltabex.legacy_2012_1.domain.ExSpecList.PREDEFINED.values())
				{
				String name = oldSpec.getName();
				eltabex.domain.ExSpec newPredefSpec = ExSpecList.getPredefinedSpecies(name);
				// The legacy predefined name is misspelled.
				if (name.equals("HYDROGEN FLOURIDE")) newPredefSpec = ExSpecList.getPredefinedSpecies("HYDROGEN FLUORIDE");
				// Predefined species registered here are given type 0, while the fallback propane
				// species in the reaction list is given type 1.
				newPredefSpec.setType(0);
				makeAvailableForDelayLoad(newPredefSpec, oldSpec);
				}
			}

		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers())
			{
			// A Composite member is treated as a nested species list and converted recursively
			// with isRoot set to false.
			if (legObj instanceof Composite) 
				{
				eltabex.legacy_2012_1.domain.ExSpecList oldSubComp = (eltabex.legacy_2012_1.domain.ExSpecList)legObj;
				ExSpecList newSubComp = new ExSpecList(oldSubComp.getName());
				newList.add(fromLegacySpecList(oldSubComp, newSubComp, ser, false));
				}
			else
				{
				ExSpec oldSpec = (ExSpec)legObj;
				eltabex.domain.ExSpec convertedReac = fromLegacySpecies(oldSpec);
				assert(convertedReac != null);
				if (convertedReac != null)
					newList.add(convertedReac);
				else
					addUnableToLoadWarn(oldSpec.getName(), "species");
				}
			}

		return(newList);
		}

	}
