package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v7.renderers.FDSNameMap;
import eltabex.io.fds.v7.renderers.PinConnectionRenderer;
import eltabex.io.fds.v7.renderers.RampRenderer;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream
{

	/**
	 * This collects the warnings raised by every migration step run through this stream instance.
	 */
	private final WarningReport<Warning> d_warnings =
		new WarningReport<Warning>(Warning.class, Warning.getWarningInfoTypes(),
			Warning.getWarningInfoDescriptions(), 0);

	/**Compares every predefined species with ExSpecList's predefined definition. Fields that
	 * differ are moved into the species' custom FDS properties (Advanced Parameters) and reset
	 * to the predefined value. Ramps that were set on these fields are rendered into the
	 * unprocessed records.
	 *
	 * For example, if the Enthalpy of Formation of O2 was changed to 100, the species O2 gets
	 * the custom property ENTHALPY_OF_FORMATION = 100.0
	 */
	private void fixPre57Species(final Serialized ser)
	{
		// The ramps are collected by their generated ID and rendered together after the loop. All
		// species share one nameMap, so the generated ramp IDs come from a single name space.
		Map<String, Ramp> ramps = new HashMap<>();
		FDSNameMap nameMap = new FDSNameMap();
		for(ExSpec spec : ser.exSpecs.flatten())
		{
			if(ExSpecList.isPredefinedSpecies(spec.getName()))
			{
				if(!ExSpecList.equalsPredefinedSpecies(spec))
				{
					d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports modifying predefined species."), String.format(Intl.intl("Non-default fields for Species %s moved to Advanced Parameters."),spec.getName())));
					Map<String, String> newCustomProps = new HashMap<>();
					ExSpec oneTrue = ExSpecList.getPredefinedSpecies(spec.getName());

					if(!spec.getMolecularWeight().equals(oneTrue.getMolecularWeight()))
					{
						newCustomProps.put("MW", Double.toString(spec.getMolecularWeight().getValue(SI.GRAM.divide(SI.MOLE))));
						spec.setMolecularWeight(oneTrue.getMolecularWeight());
					}
					if(!(spec.getChemFormula().equals(oneTrue.getChemFormula())))
					{
						newCustomProps.put("FORMULA", "'" + spec.getChemFormula() + "'");
						spec.setChemFormula(oneTrue.getChemFormula());
					}

					ExSpec.PrimitiveParams specParams = spec.getPrimParams();
					ExSpec.PrimitiveParams trueParams = oneTrue.getPrimParams();

					if(!specParams.getDiffusivity().isDefault())
					{
						if(specParams.getDiffusivity().isRamp())
						{
							// The ramp ID is built from the species name and the FDS keyword. The
							// custom property holds that ID in quotes so it can refer to the ramp
							// record appended to the unprocessed records.
							String rampName = RampRenderer.createID(nameMap, spec.getName(), "RAMP_D");
							ramps.put(rampName, (Ramp) specParams.getDiffusivity().val);
							newCustomProps.put("RAMP_D", "'" + rampName + "'");
						}
						else
							newCustomProps.put("DIFFUSIVITY", Double.toString(((UnitDouble)specParams.getDiffusivity().val).getValue(SI.METER.pow(2).divide(SI.SECOND))));
						// After a value is moved into the custom properties, the field is reset to
						// default. This stops the same value from also being written from the
						// field itself.
						specParams.setDiffusivity(Variant.<UnitDouble>def());
					}

					if(!specParams.getViscosity().isDefault())
					{
						if(specParams.getViscosity().isRamp())
						{
							String rampName = RampRenderer.createID(nameMap, spec.getName(), "RAMP_MU");
							ramps.put(rampName, (Ramp) specParams.getViscosity().val);
							newCustomProps.put("RAMP_MU", "'" + rampName + "'");
						}
						else
							newCustomProps.put("VISCOSITY", Double.toString(((UnitDouble)specParams.getViscosity().val).getValue(SI.KILOGRAM.divide(SI.METER.multiply(SI.SECOND)))));
						specParams.setViscosity(Variant.<UnitDouble>def());
					}

					if(specParams.isSigmaLJSet())
					{
						newCustomProps.put("SIGMALJ", Double.toString(specParams.getSigmaLJ()));
						// The false flag marks the value as not set, so the 0.0 is only a
						// placeholder.
						specParams.setSigmaLJ(0.0, false);
					}
					if(specParams.isEpsilonKLJSet())
					{
						newCustomProps.put("EPSILONKLJ", Double.toString(specParams.getEpsilonKLJ()));
						specParams.setEpsilonKLJ(0.0, false);
					}
					if(!(specParams.getRadCalSurrogate().equals(trueParams.getRadCalSurrogate())))
					{
						newCustomProps.put("RADCAL_ID", "'" + specParams.getRadCalSurrogate() + "'");
						specParams.setRadCalSurrogate(trueParams.getRadCalSurrogate());
					}
					if(specParams.isAerosol())
					{
						newCustomProps.put("AEROSOL", ".TRUE.");
						//Move changed aerosol values to custom props and reset them to the predefined values
						if(!(specParams.getDensitySolid().equals(trueParams.getDensitySolid())))
						{
							newCustomProps.put("DENSITY_SOLID", Double.toString(specParams.getDensitySolid().getValue(SI.KILOGRAM.divide(SI.METER.pow(3)))));
							specParams.setDensitySolid(trueParams.getDensitySolid());
						}
						if(!(specParams.getConductivitySolid().equals(trueParams.getConductivitySolid())))
						{
							newCustomProps.put("CONDUCTIVITY_SOLID",Double.toString(specParams.getConductivitySolid().getValue(SI.WATT.divide(SI.KELVIN.multiply(SI.METER)))));
							specParams.setConductivitySolid(trueParams.getConductivitySolid());
						}
						if(!(specParams.getMeanDiameter().equals(trueParams.getMeanDiameter())))
						{
							newCustomProps.put("MEAN_DIAMETER", Double.toString(specParams.getMeanDiameter().getValue(SI.METER)));
							specParams.setMeanDiameter(trueParams.getMeanDiameter());
						}
					}
					if(!specParams.getSpecHeat().isDefault())
					{
						if(specParams.getSpecHeat().isRamp())
						{
							String rampName = RampRenderer.createID(nameMap, spec.getName(), "RAMP_CP");
							ramps.put(rampName, (Ramp) specParams.getSpecHeat().val);
							newCustomProps.put("RAMP_CP", "'" + rampName + "'");
						}
						else
							newCustomProps.put("SPECIFIC_HEAT", Double.toString(((UnitDouble)specParams.getSpecHeat().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))));
						specParams.setSpecHeat(Variant.<UnitDouble>def());
					}
					if(specParams.isRefTempSet())
					{
						newCustomProps.put("REFERENCE_TEMPERATURE", Double.toString(specParams.getRefTemp().getValue(SI.CELSIUS)));
						specParams.setRefTemp(trueParams.getRefTemp(),false);
					}
					if(specParams.isRefEnthalpySet() && specParams.getRefEnthalpy().isConstant())
					{
						newCustomProps.put("REFERENCE_ENTHALPY", Double.toString(((UnitDouble)specParams.getRefEnthalpy().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						// Only a constant reference enthalpy is moved. A non-constant value stays
						// on the species.
						specParams.setRefEnthalpy(null);
					}
					if(!specParams.getSpecHeatLiquid().isDefault())
					{
						if(specParams.getSpecHeatLiquid().isRamp())
						{
							String rampName = RampRenderer.createID(nameMap, spec.getName(), "RAMP_CP_L");
							ramps.put(rampName, (Ramp) specParams.getSpecHeatLiquid().val);
							newCustomProps.put("RAMP_CP_L", "'" + rampName + "'");
						}
						else
							newCustomProps.put("SPECIFIC_HEAT_LIQUID", Double.toString(((UnitDouble)specParams.getSpecHeatLiquid().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))));
						specParams.setViscosity(Variant.<UnitDouble>def());
					}
					if(specParams.isDensityLiquidSet())
					{
						newCustomProps.put("DENSITY_LIQUID", Double.toString(((UnitDouble)specParams.getDensityLiquid().val).getValue(SI.KILOGRAM.divide(SI.METER.pow(3)))));
						specParams.setDensityLiquid(null);
					}
					if(specParams.isVapTempSet())
					{
						newCustomProps.put("VAPORIZATION_TEMPERATURE", Double.toString(((UnitDouble)specParams.getVapTemp().val).getValue(SI.CELSIUS)));
						specParams.setVapTemp((Variant<UnitDouble>)null);
					}
					if(specParams.isMeltingTempSet())
					{
						newCustomProps.put("MELTING_TEMPERATURE", Double.toString(((UnitDouble)specParams.getMeltTemp().val).getValue(SI.CELSIUS)));
						specParams.setMeltingTemp((Variant<UnitDouble>)null);
					}
					if(specParams.isHoVaporizationSet())
					{
						newCustomProps.put("HEAT_OF_VAPORIZATION", Double.toString(((UnitDouble)specParams.getHoVaporization().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						specParams.setHoVaporization(null);
					}
					if(specParams.isEoFormationSet())
					{
						newCustomProps.put("ENTHALPY_OF_FORMATION", Double.toString(((UnitDouble)specParams.getEoFormation().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						specParams.setEoFormation(null);
					}
					if(specParams.isHVRefTempSet())
					{
						newCustomProps.put("H_V_REFERENCE_TEMPERATURE", Double.toString(((UnitDouble)specParams.getHVRefTemp().val).getValue(SI.CELSIUS)));
						specParams.setHVRefTemp(null);
					}
					if(spec.getComposition().size() > 0)
					{
						// AIR is dropped from the composition before the SPEC_ID entries are
						// written, so AIR never appears as a component in the custom properties.
						// The second call further down then finds nothing left to remove.
						fixAirReferences(ser.exSpecs.get("AIR"), spec, d_warnings);
						// FDS array indices start at 1, so a two-component mixture gives
						// SPEC_ID(1) and SPEC_ID(2) with matching fraction keys. Iteration order
						// follows the composition map.
						int i = 1;
						for(Map.Entry<ExSpec, Double> entr : spec.getComposition().entrySet())
						{
							newCustomProps.put(String.format("%s(%d)","SPEC_ID",i), "'" + entr.getKey().getName() + "'");
							// Type 2 writes mass fractions and type 3 writes volume fractions. Any
							// other type gets SPEC_ID entries without fractions.
							if(spec.getType() == 2)
								newCustomProps.put(String.format("%s(%d)","MASS_FRACTION",i), entr.getValue().toString());
							else if(spec.getType() == 3)
								newCustomProps.put(String.format("%s(%d)","VOLUME_FRACTION",i), entr.getValue().toString());
							i++;
						}
						// Type 0 is passed with an empty LinkedHashMap so that the composition now
						// exists only as SPEC_ID(n) and MASS_FRACTION(n) or VOLUME_FRACTION(n)
						// entries.
						spec.setComposition(0, new LinkedHashMap<ExSpec, Double>());//Clear the composition, it now lives in the custom props
					}
					CustomFDSProps newProps = CustomFDSProps.get(newCustomProps);
					// The new properties are passed as the first argument to union, together with
					// any custom properties the species already had.
					spec.setCustomFDSProps(CustomFDSProps.union(newProps, spec.getCustomFDSProps()));
				}
				//Reset the type of every predefined species; custom FDS properties are kept
				spec.setType(0);
			}
			// This runs for every species, so user lumped species also lose AIR. fixAirReferences
			// returns early unless the species has type 2 or 3.
			fixAirReferences(ser.exSpecs.get("AIR"), spec, d_warnings);//Remove AIR from lumped species compositions
			// This runs after the predefined species have been reset to type 0. Only type 1
			// species are converted.
			fixEnthalpyOfFormation(spec);
		}
		if(!ramps.isEmpty())
		{
			d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports modifying predefined species."),  Intl.intl("Unsupported ramps moved to Additional Records.")));

			// With no running application, default render properties are used, so the migration
			// still works without a GUI.
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
			FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			RampRenderer.render(stringRenderer, ramps, pinConnRenderer);
			// The ramps are appended to any records already in the unprocessed text, not written
			// over them.
			ser.unprocessedRecords += stringRenderer.toString();
		}
		// This runs after the loop, so any predefined species missing from the file are added
		// without being checked against it.
		ser.exSpecs.addDefaults();//Add any predefined species that are missing
	}

	/**Fix possible AIR references in a lumped species. AIR may no longer be used in a lumped species;
	 * if it is, the mass/volume fraction entry for AIR is removed from the composition of the
	 * lumped species and a warning is added.*/
	private void fixAirReferences(ExSpec airSpec, ExSpec lumpedSpec, WarningReport<Warning> warns)
	{
		// Only lumped species with type 2 (mass fraction) or type 3 (volume fraction) have a
		// composition to clean.
		if(!(lumpedSpec.getType() == 2 || lumpedSpec.getType() == 3))
			return;
		if(airSpec == null)//no AIR species to remove
			return;
		Map<ExSpec,Double> compositionMap = lumpedSpec.getComposition();
		if(compositionMap.containsKey(airSpec))
		{
			warns.addWarning(new Warning(Intl.intl("The lumped species AIR can not be used as a component of another lumped species."), String.format(Intl.intl("AIR removed from the composition of species %s."),lumpedSpec.getName())));
			// The composition map returned by the species is changed directly, so the species
			// loses the AIR entry.
			compositionMap.remove(airSpec);
		}
	}

	/**Reinterprets a constant enthalpy of formation stored in kJ/kg as kJ/mol.*/
	private void fixEnthalpyOfFormation(ExSpec spec)
	{
		if(spec.getType() == 1)
		{
			Variant<UnitDouble> v = spec.getPrimParams().getEoFormation();
			if(v.isConstant())
			{
				// The number is kept and only its unit changes. For example, 100 kJ/kg becomes 100
				// kJ/mol, with no conversion by molecular weight.
				double val = ((UnitDouble) v.val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
				spec.getPrimParams().setEoFormation(new UnitDouble(val, SI.KILO(SI.JOULE).divide(SI.MOLE)));
			}
		}
	}

	private void fixPre59Species(final Serialized ser)
	{
		fixPre59Species(ser, d_warnings);
	}

	private static void fixPre59Species(final Serialized ser, final WarningReport<Warning> warns)
	{
		List<ExSpec> toBeRemoved = new ArrayList<>();
		for (ExSpec spec : ser.exSpecs.flatten())
			if (ExSpecList.equalsPredefinedSpecies(spec))
			{
				toBeRemoved.add(spec);
			}
	}

	private void removePre60InitVaporFlux(final Serialized ser)
	{
		for(Material mat : ser.matmgr.flatten())
		{
			if(mat.getPyrolysis() instanceof LiquidPyrolysis)
			{
				Map<String, String> newAdvanced = new HashMap<>();
				// The flux is read in the unit-system unit with index 73 and stored as plain text
				// under INITIAL_VAPOR_FLUX.
				newAdvanced.put("INITIAL_VAPOR_FLUX", Double.toString(((LiquidPyrolysis)mat.getPyrolysis()).d_iniVaporFlux.getValue(SIUS.unit(73))));
				CustomFDSProps newProps = CustomFDSProps.get(newAdvanced);
				// Every material with liquid pyrolysis gets this property and a warning, whatever
				// its flux value.
				mat.setCustomFDSProps(CustomFDSProps.union(newProps, mat.getCustomFDSProps()));
				d_warnings.addWarning(new Warning("The variable Initial Vapor Flux is no longer supported.", String.format(Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."),mat.getName())));
			}
		}
	}

	private void reorganizePre62HVAC(Serialized ser)
	{
		Collection<IHvacGeomComp> hvacGeom = ser.hvacSystem.flatten(IHvacGeomComp.class);
		if (hvacGeom.isEmpty())
			return;
		// This copy is iterated while components are moved between composites. Looping over the
		// flattened collection directly could be affected by those moves.
		hvacGeom = new ArrayList<>(hvacGeom);

		//create a copy of parents for each hvac comp that is not the hvacSystem.  This is kind of complicated
		// because there can be arbitrarily several levels of nested composites

		//create a copy parent hierarchy for the hvac stuff
		Composite root = ser.obstructions.newGroup(Intl.intl("HVAC"));
		ser.obstructions.add(root);
		// Identity keys are used so that composites are matched by instance, not by equals. The
		// HVAC system itself maps to the new "HVAC" root group.
		Map<Composite, Composite> parentMap = new IdentityHashMap<>();
		parentMap.put(ser.hvacSystem, root);
		new PyroMod(ser, false, false);

		for (IHvacGeomComp comp : hvacGeom)
		{
			IPyroObject oldParent = comp.getParent();
			// Components whose parent is not a Composite are left in place.
			if (!(oldParent instanceof Composite))
				continue;
			Composite newParent = getCopyParent(ser, parentMap, comp);
			((Composite)oldParent).remove(comp);
			newParent.add(comp);
		}

		// Only composites that appear as keys in parentMap are passed to the filter given to
		// prune.
		ser.hvacSystem.prune(Filters.accept(parentMap.keySet()));

		// The domain is set to null after the tree has been rearranged.
		ser.setDomain(null);

		d_warnings.addWarning(new Warning(
			String.format(Intl.intl("HVAC ducts and nodes are now stored in the \"%s\" group."), ser.obstructions.getName()),
			String.format(Intl.intl("Ducts and nodes have been moved to \"%s\"."),
			ser.obstructions.getName() + "->" + root.getName())));
	}

	/**
	 * This walks up the old parent chain recursively and creates a group under the obstructions
	 * tree for each ancestor not yet mapped. Each old composite is copied only once, because
	 * results are cached in oldToNewMap. An object with no Composite parent maps to the
	 * obstructions root.
	 */
	private static Composite getCopyParent(Serialized ser, Map<Composite, Composite> oldToNewMap, IPyroObject obj)
	{
		IPyroObject oldParentObj = obj.getParent();
		if (!(oldParentObj instanceof Composite))
		{
			return ser.obstructions;
		}
		Composite oldParent = (Composite)oldParentObj;
		Composite newParent = oldToNewMap.get(oldParent);
		if (newParent != null)
			return newParent;

		Composite parentParent = getCopyParent(ser, oldToNewMap, oldParent);
		newParent = parentParent.newGroup(Util.getName(oldParent));
		parentParent.add(newParent);
		oldToNewMap.put(oldParent, newParent);
		return newParent;
	}

	private void updatePre63Surfs(final Serialized ser)
	{
		updatePre63Surfs(ser, d_warnings);
	}

	/**Updates surfaces that use the Adiabatic surface description. The slip condition is moved
	 * into the custom FDS properties. The predefined ADIABATIC surface is reset and loses its slip
	 * conditions and custom properties. Other adiabatic surfaces that end up with custom properties
	 * are converted to the Heater/Cooler type, with a warning for the user.*/
	public static void updatePre63Surfs(final Serialized ser, final WarningReport<Warning> warns)
	{
		for (Surface surf : ser.surfmgr.flatten())
		{
			//Skip processing if not ADIABATIC
			if (!(surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic))
				continue;

			// This starts from the existing custom properties, so a surface with custom properties
			// but no slip setting still counts as having properties.
			Map<String, String> newCustomProps = new LinkedHashMap<>(surf.getCustomFDSProps().getProps());

			SurfDescStatic.Adiabatic desc = (SurfDescStatic.Adiabatic) surf.getSurfDesc();

			if (desc.slip instanceof ISlip.FreeSlip)
				newCustomProps.put("FREE_SLIP", ".TRUE.");
			else if (desc.slip instanceof ISlip.NoSlip)
				newCustomProps.put("NO_SLIP", ".TRUE.");
			else if (((ISlip.RoughSlip) desc.slip).roughness.getValueNoUnit() > 0)//no property for a roughness of 0
				newCustomProps.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip)desc.slip).roughness.getValue(SI.METER)));

			//A predefined surface is reset to a plain Adiabatic description without custom props
			if(surf.isPredefined())
			{
				surf.setSurfDesc(new SurfDescStatic.Adiabatic());
				surf.setCustomFDSProps(CustomFDSProps.EMPTY);
			}

			if(newCustomProps.size() > 0)
			{
				if(surf.isPredefined())
				{
					warns.addWarning(new Warning(Intl.intl("The default surface ADIABATIC can no longer be modified."),Intl.intl("Slip conditions and custom properties removed from surface, ADIABATIC.")));
					// Predefined surfaces skip the conversion below and stay plain Adiabatic.
					continue;
				}
				//Keep the properties on the surface and convert it to a Heater/Cooler surface
				surf.setCustomFDSProps(CustomFDSProps.get(newCustomProps));
				surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null, false), new ParticleInjection(), IGeometry.DEFAULT));
				warns.addWarning(new Warning(Intl.intl("Adiabatic surfaces are now specified using the Heater/Cooler type."), String.format(Intl.intl("Surface %s is being converted to a Heater/Cooler surface type."),surf.getName())));
			}
		}
	}

	private void updatePre69Adiabatic(final Serialized ser)
	{
		updatePre69Adiabatic(ser, d_warnings);
	}

	/**Converts every surface that is not predefined and uses the Adiabatic surface description
	 * into an adiabatic ConstantTempSurfDesc.
	 * @param ser
	 * @param warnings */
	public static void updatePre69Adiabatic(final Serialized ser, final WarningReport<Warning> warnings)
	{
		for (Surface surf : ser.surfmgr.flatten())
		{
			//Skip surfaces that are not Adiabatic and predefined surfaces
			if (!(surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic) || surf.isPredefined())
				continue;

			surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null, false), new ParticleInjection(), IGeometry.DEFAULT));
		}
	}

	private void updatePre65Surfs(final Serialized ser)
	{
		updatePre65Surfs(ser, d_warnings);
	}
}
