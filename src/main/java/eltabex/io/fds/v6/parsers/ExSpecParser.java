/*
 * Turns SPEC and REAC records into species in the container's species list; a REAC record only
 * records that a reaction exists. For each SPEC, process either reuses or creates a predefined
 * species or creates a primitive one. A plain species has its primitive parameters read directly,
 * while a lumped or predefined species is queued and its primitive fields are moved into custom
 * FDS props with a warning. done adds implicit species when a reaction was seen and air species
 * otherwise. postProcess then settles background flags and resolves queued compositions, so it
 * needs every SPEC record processed first, because compositions look up species that other records
 * define.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v6.renderers.FDSNameMap;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;
import eltabex.io.fds.v6.renderers.RampRenderer;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

public class ExSpecParser extends AFDS6Parser{

	private int d_specIx = 0; 
	private boolean d_isReactionDefined = false;
	/**
	 * Species accepted by process, in record order; getSpec indexes into it and the duplicate-ID
	 * check consults it.
	 */
	private final List<ExSpec> d_parsedSpecs = new ArrayList<ExSpec>();
	/**
	 * Records of lumped or predefined species waiting for composition parsing in postProcess; the
	 * linked map keeps them in record order.
	 */
	private final Map<FDSParseRecord, ExSpec> d_lumpedSpecs = new LinkedHashMap<FDSParseRecord, ExSpec>();
	
	public ExSpecParser(FDS6ParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("SPEC");
		types.add("REAC");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		unsupportedFields.put("ALIAS", "UNSUPPORTED");
		unsupportedFields.put("CONDUCTIVITY", "UNSUPPORTED");
		unsupportedFields.put("FIC_CONCENTRATION", "UNSUPPORTED");
		unsupportedFields.put("FLD_LETHAL_DOSE", "UNSUPPORTED");
		unsupportedFields.put("MASS_EXTINCTION_COEFFICIENT", "UNSUPPORTED");
		unsupportedFields.put("PR_GAS", "UNSUPPORTED");
		unsupportedFields.put("PRIMITIVE", "UNSUPPORTED");
		unsupportedFields.put("RAMP_K", "UNSUPPORTED");
		unsupportedFields.put("THIRD_BODY", "UNSUPPORTED");
		
	}
	
	/** Return a Species according to its order of definition, or null if
	 * the index is past the parsed species.
	 */
	public ExSpec getSpec(int ix) {
		// A negative index is not caught here and reaches List.get.
		if(ix >= d_parsedSpecs.size())
			return null;
		
		return d_parsedSpecs.get(ix);
	}

	/**
	 * @return true if the species wasn't rejected
	 */
	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// REAC records carry nothing this parser stores; they only switch done() to add implicit
		// species instead of air.
		if(rec.getType().equals("REAC")) {
			d_isReactionDefined = true;
			return true;
		} 
		if (!rec.contains("ID")) {
			addWarning(rec, Intl.intl("Unable to process SPEC record: ID missing"),
				Intl.intl("SPEC Record Ignored"));
			return false;
		}
		ExSpecList specs = getContainer().getExSpecList();
		String id = rec.getString("ID");
		boolean predef = ExSpecList.isPredefinedSpecies(id);
		
		// An ID is a duplicate only if the listed species with that ID came from this parser; a
		// species already in the list from elsewhere, such as a predefined one, is reused below
		// instead of rejected.
		if (specs.get(id) != null && d_parsedSpecs.contains(specs.get(id))) {
			addWarning(rec, Intl.intl("Unable to process SPEC record: Duplicate ID"),
				Intl.intl("SPEC Record Ignored"));
			return false;
		}
		
		ExSpec spec;
		if (predef) {
			if(specs.contains(ExSpecList.getPredefinedSpecies(id)))
				spec = specs.get(id);
			else 
				spec = new ExSpec(ExSpecList.getPredefinedSpecies(id));
			
		} else {
			spec = new ExSpec(id, ExSpec.TYPE_PRIMITIVE);
		}
		
		spec.setFYI(rec.getString("FYI", false));
		if (rec.contains("MASS_FRACTION_0")) {
			spec.setMassFrac0(rec.getDouble("MASS_FRACTION_0"));
		}
		// Tri-state rule: an explicit TRUE or FALSE from the record, or AUTO when the field is
		// absent.
		if(rec.contains("LUMPED_COMPONENT_ONLY")) {
			boolean rule = rec.getBoolean("LUMPED_COMPONENT_ONLY");
			if (rule)
				spec.setLumpedComponentOnlyRule(ExSpec.LUMPED_RULE.TRUE);
			else
				spec.setLumpedComponentOnlyRule(ExSpec.LUMPED_RULE.FALSE);	
		} else {
			spec.setLumpedComponentOnlyRule(ExSpec.LUMPED_RULE.AUTO);
		}

		spec.setIsBackgroundSpec(rec.getBoolean("BACKGROUND", true));
		
		// Any one of these three fields marks the species as lumped, for example a record with
		// only SPEC_ID.
		boolean isLumped = rec.contains("MASS_FRACTION") || rec.contains("VOLUME_FRACTION") || rec.contains("SPEC_ID");
		
		//if lumped species or predefined species do not parse primitive props
		if (isLumped || predef) {
			//Store lumped species to be parsed in postProcess
			d_lumpedSpecs.put(rec, spec);
		} else {
			//fill everything from records
			if(!predef) {
				// Parameters read below are set only when their field is present or a value is
				// returned, so fields left out keep whatever the new ExSpec holds.
				spec.setType(ExSpec.TYPE_PRIMITIVE);
				
				ExSpec.PrimitiveParams primParams = spec.getPrimParams();
				// A RAMP_D name takes precedence over a constant DIFFUSIVITY; see
				// getRampableValue.
				Variant diffusivity = getRampableValue(rec, "DIFFUSIVITY", "RAMP_D",
						RampInputs.HEAT, UnitSystem.DIFFUSION);
				if(diffusivity != null)
					primParams.setDiffusivity(diffusivity);
				
				Variant viscosity = getRampableValue(rec, "VISCOSITY", "RAMP_MU",
					RampInputs.HEAT, UnitSystem.VISCOSITY);
				if (viscosity != null)
					primParams.setViscosity(viscosity);
				
				if (rec.contains("SIGMALJ"))
					primParams.setSigmaLJ(rec.getDouble("SIGMALJ", true), true);
				if (rec.contains("EPSILONKLJ"))
					primParams.setEpsilonKLJ(rec.getDouble("EPSILONKLJ", true), true);
				if (rec.contains("RADCAL_ID"))
					primParams.setRadCalSurrogate(rec.getString("RADCAL_ID", true));
				
				// The solid density, conductivity and mean diameter are read only when AEROSOL is
				// true.
				boolean aerosol = rec.getBoolean("AEROSOL", true);
				if (aerosol) {
					primParams.setAerosol(aerosol);
					primParams.setDensitySolid(rec.getUnitDouble("DENSITY_SOLID", true));
					primParams.setConductivitySolid(rec.getUnitDouble("CONDUCTIVITY_SOLID", true));
					primParams.setMeanDiameter(rec.getUnitDouble("MEAN_DIAMETER", true));
				}
				
				Variant specHeat = getRampableValue(rec, "SPECIFIC_HEAT", "RAMP_CP",
					RampInputs.TIME, UnitSystem.SPEC_HEAT);
				if(specHeat != null)
					primParams.setSpecHeat(specHeat);
				
				if (rec.contains("REFERENCE_TEMPERATURE"))
					primParams.setRefTemp(rec.getUnitDouble("REFERENCE_TEMPERATURE", true), true);
				if (rec.contains("REFERENCE_ENTHALPY"))
					primParams.setRefEnthalpy(rec.getUnitDouble("REFERENCE_ENTHALPY", true));
				if (rec.contains("DENSITY_LIQUID")) 
					primParams.setDensityLiquid(rec.getUnitDouble("DENSITY_LIQUID", true));
				
				Variant specHeatLiquid = getRampableValue(rec, "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L",
					RampInputs.TIME, UnitSystem.SPEC_HEAT);
				if(specHeatLiquid != null)
					primParams.setSpecHeatLiquid(specHeatLiquid);
					
				if (rec.contains("VAPORIZATION_TEMPERATURE"))
					primParams.setVapTemp(rec.getUnitDouble("VAPORIZATION_TEMPERATURE", true));
				if (rec.contains("MELTING_TEMPERATURE"))
					primParams.setMeltingTemp(rec.getUnitDouble("MELTING_TEMPERATURE", true));
				if (rec.contains("HEAT_OF_VAPORIZATION"))
					primParams.setHoVaporization(rec.getUnitDouble("HEAT_OF_VAPORIZATION", true));
				if (rec.contains("ENTHALPY_OF_FORMATION"))
					primParams.setEoFormation(rec.getUnitDouble("ENTHALPY_OF_FORMATION", true));
				if (rec.contains("H_V_REFERENCE_TEMPERATURE"))
					primParams.setHVRefTemp(rec.getUnitDouble("H_V_REFERENCE_TEMPERATURE", true));
				
				//basic props
				if(rec.contains("MW"))
					spec.setMolecularWeight(rec.getUnitDouble("MW"));
				if(rec.contains("FORMULA"))
					spec.setChemFormula(rec.getString("FORMULA", true));
				
			} 
		}
		
		// Custom props are parsed before parsePrimforAdvanced, which merges its moved fields into
		// whatever this call stored.
		parseCustomFDSProps(spec, rec);
		
		if(isLumped || predef) {
			// Lumped and predefined species keep none of their primitive fields as parameters;
			// this call turns them into custom props and ramp records.
			parsePrimforAdvanced(rec, spec, predef);	
		}
		
		addSpec(rec, spec);	
		return true;
	}
	
	/** Adds the species to the container's species list and records it as parsed. */
	private void addSpec(FDSParseRecord rec, ExSpec spec) {
		ExSpecList specs = getContainer().getExSpecList();
		specs.add(spec);
		flagObjectAdded(spec);
		d_parsedSpecs.add(spec);
	}
	
	/**
	 * Returns a ramp-backed Variant when the ramp field is set, a constant from the value field
	 * otherwise, and null when neither is present so the caller keeps its current value. A named
	 * ramp that was never defined throws instead of falling back to the constant.
	 */
	private Variant getRampableValue(FDSParseRecord rec, String valID, String rampID, IRampInput input,
		int fUnit) throws FDSRecordFormatException {
			String valueRampID = rec.getString(rampID);
			Variant value;
			if (valueRampID!=null) {
				// Passing true lets a ramp that names a DEVC be queued in the parsing info for
				// later input wiring.
				Ramp r = getParsingInfo().getRamp(valueRampID, input, fUnit, true);
				if(r == null)
					throw new FDSRecordFormatException(rec, Intl.intl("Invalid ramp specified."));
				value = Variant.ramp(r);
			} else {
				UnitDouble udval = rec.getUnitDouble(valID, true);
				if (udval != null)
					value = Variant.constant(udval);
				else 
					value = null;
			}
			return value;
	}
	
	private void parsePrimforAdvanced(FDSParseRecord rec, ExSpec spec, boolean isPredef) {
		
		// Every primitive-parameter field that process reads directly; for lumped or predefined
		// species any of these present is kept only as custom FDS text.
		List<String> keys = new ArrayList<String>();
		keys.add("MW");
		keys.add("FORMULA");
		keys.add("DIFFUSIVITY");
		keys.add("VISCOSITY");
		keys.add("SIGMALJ");
		keys.add("EPSILONKLJ");
		keys.add("RADCAL_ID");
		keys.add("AEROSOL");
		keys.add("DENSITY_SOLID");
		keys.add("CONDUCTIVITY_SOLID");
		keys.add("MEAN_DIAMETER");
		keys.add("SPECIFIC_HEAT");
		keys.add("REFERENCE_TEMPERATURE");
		keys.add("REFERENCE_ENTHALPY");
		keys.add("DENSITY_LIQUID");
		keys.add("SPECIFIC_HEAT_LIQUID");
		keys.add("VAPORIZATION_TEMPERATURE");
		keys.add("MELTING_TEMPERATURE");
		keys.add("HEAT_OF_VAPORIZATION");
		keys.add("ENTHALPY_OF_FORMATION");
		keys.add("H_V_REFERENCE_TEMPERATURE");
		
		Map<String, String> props = new LinkedHashMap<String, String>();
		// Without a running app, default render props are used to format the values.
		FDSRenderProps renderer = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
			new FDSRenderProps();
		
		for(String key : keys) {
			Object val = rec.get(key);
			if(val != null) {
				FDSRecordSpec.Field field = rec.getSpec().fields.get(key);
				// A key with a value but no field spec for this record type is skipped and does
				// not trigger the warning.
				if(field != null) {
					String strval = field.render(renderer, val);
					// Adds the rendered text to props, so a non-empty props map means at least one
					// field was moved and a warning follows.
					collectCustomVal(props, strval);
				}
			}
		}
		
		if(!props.isEmpty()) {
			String problem;
			
			if(isPredef)
				problem = Intl.intl("EltaBex does not support modifying predefined species.");
			else
				problem = Intl.intl("EltaBex does not support changing primitive parameters for lumped species.");
			addWarning(rec, problem,
				String.format(Intl.intl("Nonbasic fields used by Species %s moved" +
				" to Advanced Records."), spec.getName()));
		}
		
		// Keyed by ramp name, so two fields naming the same ramp render that ramp once.
		Map<String, Ramp> ramps = new LinkedHashMap<String, Ramp>();
		
		if (rec.contains("RAMP_D")) {
			String rampName = rec.getString("RAMP_D");
			// The ramp name is quoted because it goes back out as an FDS string field.
			props.put("RAMP_D", "'" + rampName + "'");
			ramps.put(rampName, getParsingInfo().getRamp(rampName, RampInputs.TIME, UnitSystem.DIFFUSION, true));
		}
		if (rec.contains("RAMP_MU")) {
			String rampName = rec.getString("RAMP_MU");
			props.put("RAMP_MU", "'" + rampName + "'");
			ramps.put(rampName, getParsingInfo().getRamp(rampName, RampInputs.TIME, UnitSystem.VISCOSITY, true));
		}
		if (rec.contains("RAMP_CP")) {
			String rampName = rec.getString("RAMP_CP");
			props.put("RAMP_CP", "'" + rampName + "'");
			ramps.put(rampName,	getParsingInfo().getRamp(rampName, RampInputs.TIME, UnitSystem.SPEC_HEAT, true));
		}
		if (rec.contains("RAMP_CP_L")) {
			String rampName = rec.getString("RAMP_CP_L");
			props.put("RAMP_CP_L", "'" + rampName + "'");
			ramps.put(rampName,	getParsingInfo().getRamp(rampName, RampInputs.TIME, UnitSystem.SPEC_HEAT, true));
		}
		
		if(!ramps.isEmpty()) {
			String problem;
			
			if(isPredef)
				problem = Intl.intl("EltaBex does not support modifying predefined species.");
			else
				problem = Intl.intl("EltaBex does not support changing primitive parameters for lumped species.");
			addWarning(rec, problem,
				String.format(Intl.intl("Ramps used by Species %s moved to Additional Records."), spec.getName()));
			
			// Falls back to default render props when no app exists, as the loop above does.
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
				new FDSRenderProps();
			FDSNameMap nameMap = new FDSNameMap();
			PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
			FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			// The referenced ramps are rendered as FDS text into stringRenderer, using a fresh
			// name map.
			RampRenderer.render(stringRenderer, ramps, pinConnRenderer);
			
			//Add rendered string to unprocessed records
			getParsingInfo().getContainer().setUnprocessedRecords(
				getParsingInfo().getContainer().getUnprocessedRecords() + stringRenderer.toString());
		}
		
		CustomFDSProps primProps = CustomFDSProps.get(props);
		// Merges the moved fields with the custom props from parseCustomFDSProps, so both sets end
		// up on the species.
		spec.setCustomFDSProps(CustomFDSProps.union(primProps, spec.getCustomFDSProps()));
	}

	/* If a reaction is defined, adds the species implied by it;
	 * otherwise adds the air species. */
	@Override
	protected void done() throws FDSRecordFormatException {
		// Picks between implicit species and air species based on whether any REAC record was
		// seen.
		if (d_isReactionDefined) {			
			getContainer().getExSpecList().addImplicitSpecs();
		} else {
			getContainer().getExSpecList().addAirSpecs();
		}
	}
	
	@Override
	public void postProcess() throws FDSRecordFormatException {
		
		List<ExSpec> backGroundSpecs = d_parsedSpecs.stream()
			.filter(spec -> spec.isBackgroundSpec())
			.collect(Collectors.toList());
		
		// Two or more species marked as background cancel each other out: with two marked, both
		// end up unmarked. A single marked species keeps its flag.
		if(backGroundSpecs.size() > 1) {	
			for(ExSpec spec : backGroundSpecs) {
				spec.setIsBackgroundSpec(false);
			}
		}
		
		ExSpecList specList = getContainer().getExSpecList();
		
		//Deal with lumped species
		for(Map.Entry<FDSParseRecord, ExSpec> entr : d_lumpedSpecs.entrySet()) {
			
			// Queued records without SPEC_ID, such as a predefined species given by ID alone, have
			// no composition to resolve.
			if(!entr.getKey().contains("SPEC_ID"))
				continue;
			
			List<Double> composition = new ArrayList<Double>();
			List<String> species = new ArrayList<String>();
			
			species = entr.getKey().getList("SPEC_ID", false);
			
			if (entr.getKey().contains("SPEC_ID")
					&& !entr.getKey().contains("MASS_FRACTION")
					&& !entr.getKey().contains("VOLUME_FRACTION")) {
				// Several SPEC_IDs without fractions cannot be weighted, so the composition is
				// left unset and only a warning is added.
				if(species.size()>1) {
					addWarning(entr.getKey(), 
						Intl.intl("Failed to parse lumped species parameters."),
						Intl.intl(String.format("Species %s imported as a primitive species.", entr.getValue().getName())));
				} else {
					Map<ExSpec, Double> compMap = new LinkedHashMap<ExSpec, Double>();
					// A single component becomes a mass composition with weight 1.0; a predefined
					// component not yet in the list is created and added first.
					ExSpec comp = specList.get(species.get(0));
					if(comp == null && ExSpecList.isPredefinedSpecies(species.get(0))) {
						comp = new ExSpec(ExSpecList.getPredefinedSpecies(species.get(0)));
						specList.add(comp);
					}
					// If the referenced ID is neither in the list nor predefined, the map key is null.
					compMap.put(comp, 1.0);
					entr.getValue().setComposition(ExSpec.TYPE_LUMPED_MASS, compMap);
				}
			} else {
				int compositionType;
				// MASS_FRACTION wins when both fraction fields are present; the type code is 2 for
				// mass and 3 for volume.
				if (entr.getKey().contains("MASS_FRACTION")) {
					composition = entr.getKey().getList("MASS_FRACTION", false);
					compositionType = 2;
				} else {
					composition = entr.getKey().getList("VOLUME_FRACTION", false);
					compositionType = 3;
				}
	
				// The composition is set only if the ID and fraction lists are non-empty and the
				// same length; otherwise the species keeps what process gave it.
				if (composition.size()>0 && species.size() == composition.size()) {
					Map<ExSpec, Double> compositionMap = new LinkedHashMap<ExSpec, Double>();
	
					for (int i = 0; i < composition.size(); i++) {
						// Unknown non-predefined IDs are skipped along with their fraction: with
						// SPEC_ID 'A','B', MASS_FRACTION 0.3,0.7 and B unknown, the map is {A:
						// 0.3}.
						ExSpec spec = specList.get(species.get(i));
						if(spec == null) {
							if(ExSpecList.isPredefinedSpecies(species.get(i))) {
								spec = new ExSpec(ExSpecList.getPredefinedSpecies(species.get(i)));
								specList.add(spec);
							} else {
								continue;
							}
						}
						compositionMap.put(spec, composition.get(i));
					}
					
					entr.getValue().setComposition(compositionType, compositionMap);
				} 
			}
		}
		// Runs after compositions are set, so the base post-processing sees the finished species.
		super.postProcess();
	}
}
