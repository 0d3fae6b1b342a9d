/*
 * Turns each &REAC namelist record into a Reaction and registers it in the container's reaction
 * list. process resolves the fuel species, creating one from the record if needed, and reads the
 * suppression, yield and energy fields. It switches the reaction to COMPLEX stoichiometry when
 * both SPEC_ID_NU and NU are given. Species that are not yet in the species list but are
 * predefined get added to that list as a side effect. Accepted reactions are remembered per record
 * so that postProcess can later link reaction-fuel species back to their reaction.
 */
package eltabex.io.fds.v6.parsers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

import thunderheadeng.units.UnitDouble;

public class ReactionParser extends AFDS6Parser {

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//	M E M B E R   F I E L D S
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------

	private final Map<FDSParseRecord, Reaction> d_reactions;

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//	P U B L I C   M E M B E R   F U N C T I O N S
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------

	public ReactionParser(FDS6ParsingInfo parsingInfo)
	{
		super(parsingInfo);
		// Holds every reaction accepted by process, keyed by its source record; only postProcess
		// reads it.
		d_reactions = new HashMap<>();
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("REAC");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		unsupportedFields.put("AIT_EXCLUSION_ZONE", "UNSUPPORTED");
		unsupportedFields.put("EQUATION", "UNSUPPORTED");
		unsupportedFields.put("FUEL_RADCAL_ID", "UNSUPPORTED");
		unsupportedFields.put("HRRPUA_SHEET", "FDS Version 6.3");
		unsupportedFields.put("HRRPUV_AVERAGE", "FDS Version 6.3");
		unsupportedFields.put("A", "UNSUPPORTED");
		unsupportedFields.put("E", "UNSUPPORTED");
		unsupportedFields.put("N_S", "UNSUPPORTED");
		unsupportedFields.put("SPEC_ID_N_S", "UNSUPPORTED");
		unsupportedFields.put("N_T", "UNSUPPORTED");
		unsupportedFields.put("CHECK_ATOM_BALANCE", "UNSUPPORTED");
		unsupportedFields.put("REAC_ATOM_ERROR", "UNSUPPORTED");
		unsupportedFields.put("REAC_MASS_ERROR", "UNSUPPORTED");
		unsupportedFields.put("SOOT_H_FRACTION", "FDS Version 6.8");
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String id = parseName(rec, "ID", Reaction.class);
        // Every reaction starts as SIMPLE and is promoted to COMPLEX below only when both
        // SPEC_ID_NU and NU are present.
        Reaction reac = new Reaction(id, false, Reaction.ReacType.SIMPLE);
        reac.setFYI(rec.getString("FYI", false));
        
        parseCustomFDSProps(reac, rec);
        
        // parseFuel throws FDSRecordFormatException when no fuel species is obtained, which aborts
        // the whole record before anything is added.
        parseFuel(rec, reac);
        parseSuppression(rec, reac);
        parseByProducts(rec, reac);
        
        //Handle COMPLEX reacs, if necessary
        if(rec.contains("SPEC_ID_NU") && rec.contains("NU")) {
        	reac.setReacType(Reaction.ReacType.COMPLEX);
            ExSpecList specList = getContainer().getExSpecList();
            List<String> specNames = rec.getList("SPEC_ID_NU", false);
            List<Double> fracs = rec.getList("NU", false);
            // Each name is resolved through getKnownSpec, which yields null for a name that is
            // neither in the species list nor predefined; specs stays in the same order as
            // specNames so indexes line up.
            List<ExSpec> specs = specNames.stream().sequential()
            		.map(name -> getKnownSpec(specList, name))
            		.collect(Collectors.toList());
            
            //Drop any species that could not be resolved
            int nullIx = 0;
            // Each pass removes one unresolved species until indexOf finds no null; for names [A,
            // X, B] with X unknown, index 1 is dropped from all three lists, leaving [A, B].
            while(nullIx != -1) {
            	nullIx = specs.indexOf(null);
            	if(nullIx != -1) {
            		specs.remove(nullIx);
            		// The three lists are pruned at the same index so names, species and NU values
            		// stay aligned; an NU value is removed only if one exists at that index.
            		if(nullIx < fracs.size())
            			fracs.remove(nullIx);
            		String badSpec = specNames.remove(nullIx);
            		addWarning(rec,
            				String.format(Intl.intl("Unable to parse dependent species %s."), badSpec),
            				String.format(Intl.intl("Unparsed species, %s, will be dropped from the reaction chemistry."), badSpec)
            				);
            	}
            }
            
            // Only the first min(names, values) pairs are used; for example 3 species and 2 NU
            // values gives mapSize 2, and the warning reports 1 ignored value.
            int mapSize = Math.min(specNames.size(), fracs.size());
            if(specNames.size() != fracs.size()) {
            	int numDropped = Math.abs(specNames.size() - fracs.size());
            	addWarning(rec, 
            			String.format(Intl.intl("An inconsistent number of values for %s and %s detected."), "NU", "SPEC_ID_NU"), 
            			String.format(Intl.intl("%d mismatched values will be ignored."), numDropped)
            			);
            }
            
            // If the same species appears twice in SPEC_ID_NU, both entries resolve to one key
            // and the later NU value is kept.
            Map<ExSpec, Double> chemMap = IntStream.range(0, mapSize).boxed()
            		.collect(Collectors.toMap(specs::get, fracs::get, (a, b) -> b));
            reac.setComplexStoichiometry(chemMap);
            
            //Copy selected fields into custom properties.
            collectAdvancedFields(rec, reac);
        }
        //end COMPLEX reac handling
        
        int exists = existsStatus(rec, reac, Reaction.class);
        // Any existsStatus result other than VALID is converted by convertToReturn, and the
        // reaction is then neither added to the container nor remembered for postProcess.
        if(exists != AFDS6Parser.VALID)
        	return convertToReturn(exists);
        
        //Otherwise, Properly defined Reaction - add to the container.
        ReactionList reacs = getContainer().getReactions();
        reacs.add(reac);
        flagObjectAdded(reac);
        // Each accepted reaction becomes the active one, so after parsing, the last valid &REAC
        // record's reaction is active.
        reacs.setActiveReaction(reac);
        d_reactions.put(rec, reac);
        
        return true;
	}
	
	@Override
	public void postProcess() {
		// Only fuels that report isReacFuel are linked back to their reaction; other fuels are
		// left untouched.
		for(Reaction r : d_reactions.values()) {
			if(r.getFuel().isReacFuel())
				r.getFuel().setReactionForFuel(r);
		}
	}

	private void parseFuel(FDSParseRecord rec, Reaction reac) throws FDSRecordFormatException {
		//Get the fuel
        ExSpec fuel = getFuelSpec(rec);
        if(fuel == null)
        	throw new FDSRecordFormatException(rec, 
        			Intl.intl("Fuel Species required for &REAC records."));
        
        reac.setFuel(fuel);
        
        // C, H, O, N and FORMULA are never applied to an existing fuel; they are read only by
        // generateInlineFuelSpecies when the fuel species has to be created, yet the warning is
        // issued whenever any of them appears.
        if(rec.contains("C") ||
        		rec.contains("H") ||
        		rec.contains("O") ||
        		rec.contains("N") ||
        		rec.contains("FORMULA")) {
        	addWarning(new FDSParseWarning(rec,
        			Intl.intl("EltaBex no longer supports specifying Fuel chemistry on the &REAC namelist."),
        			Intl.intl("Fuel chemistry parameters ignored.")));
        }
	}
	
	private void parseSuppression(FDSParseRecord rec, Reaction reac) {
		// Suppression is switched on when either temperature is present and is never switched off
		// here.
		if(rec.contains("CRITICAL_FLAME_TEMPERATURE") ||
				rec.contains("AUTO_IGNITION_TEMPERATURE"))
			reac.setSuppression(true);
		reac.setCritFlameTemp(rec.getUnitDouble("CRITICAL_FLAME_TEMPERATURE", true));
		reac.setAutoIgnitionTemp(rec.getUnitDouble("AUTO_IGNITION_TEMPERATURE", true));
	}
	
	private void parseByProducts(FDSParseRecord rec, Reaction reac) {
		reac.setCOYield(rec.getDouble("CO_YIELD", true));
		reac.setSootYield(rec.getDouble("SOOT_YIELD", true));
		reac.setHCNYield(rec.getDouble("HCN_YIELD", true));
		
		UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", true);
		UnitDouble epumo2 = rec.getUnitDouble("EPUMO2", true);
		reac.setEpumo2(epumo2);
		// The energy release mode follows HEAT_OF_COMBUSTION: when it is absent the reaction uses
		// EPUMO2, otherwise heat of combustion, while EPUMO2 is stored in both cases.
		if(hoc == null) {
			reac.setHeatOfCombustion(null);
			reac.setEnergyType(Reaction.EnergyRelease.EPUMO2);
		} else {
			reac.setHeatOfCombustion(hoc);
			reac.setEnergyType(Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
		}
		
		reac.setIdeal(rec.getBoolean("IDEAL", true));
		reac.setRadiativeFraction(rec.getUnitDouble("RADIATIVE_FRACTION", true));
	}

	/**
	 * Resolves the fuel in this order: a missing FUEL creates a species from the record, an
	 * existing species is reused, a predefined name is copied into the list as TYPE_PREDEFINED,
	 * and any other name creates a new species named after FUEL, with a warning.
	 */
	private ExSpec getFuelSpec(FDSParseRecord rec) {
		ExSpecList specs = getContainer().getExSpecList();
		String fuelName = rec.getString("FUEL", true);
		
		if(fuelName == null)
		{
			addWarning(new FDSParseWarning(rec,
					Intl.intl("FUEL is required for all &REAC records."),
					Intl.intl("Generating a new Species based on the &REAC record.")));
			return generateInlineFuelSpecies(rec);
		}
		
		ExSpec fuelSpec = specs.get(fuelName);
		
		//Exists, we're good to go.
		if(fuelSpec != null)
			return fuelSpec;
		
		boolean isPredef = ExSpecList.isPredefinedSpecies(fuelName);
	
		//Is it a predefined species with no special properties?
		if(isPredef)
		{
			// The copy is added to the species list so later lookups of the same name find it
			// directly.
			ExSpec predefSpec = new ExSpec(ExSpecList.getPredefinedSpecies(fuelName));
			predefSpec.setType(ExSpec.TYPE_PREDEFINED);
			specs.add(predefSpec);
			return predefSpec;
		}
		else
		{	
			addWarning(new FDSParseWarning(rec,
					Intl.intl("As of FDS 6.8, a Reaction's FUEL must be defined on a SPEC line."),
					String.format(Intl.intl("Creating new Species %s with default parameters."), fuelName)
					));
			return generateInlineFuelSpecies(rec);
		}
	}
	
	/**
	 * Builds a TYPE_PRIMITIVE species without registering it; the caller must add it to the
	 * species list.
	 */
	private static ExSpec generateInlineFuelSpecies(String requestedName, String chemFormula) {
		ExSpec spec = new ExSpec(requestedName, ExSpec.TYPE_PRIMITIVE);
		spec.setChemFormula(chemFormula);
		return spec;
	}
	
	private ExSpec generateInlineFuelSpecies(FDSParseRecord rec) {
		//Get the chemical formula information for it
		String formula = "";
		if(rec.contains("FORMULA"))
			formula = rec.getString("FORMULA");
		else if(rec.contains("C") || rec.contains("H") ||
				rec.contains("O") || rec.contains("N"))
		{
			// FORMULA takes precedence, so these counts are read only when it is absent. Each
			// count is appended in Java's double form and skipped when theUtil.eq0 treats it as
			// zero within 1e-06, so C=3 and H=8 give C3.0H8.0, while C=0 adds nothing.
			if(rec.contains("C")) {
				double c = rec.getDouble("C");
				if(!theUtil.eq0(c, 1e-06))
					formula += "C" + c;
			}
			if(rec.contains("H")) {
				double h = rec.getDouble("H");
				if(!theUtil.eq0(h, 1e-06))
					formula += "H" + h;
			}
			if(rec.contains("O")) {
				double o = rec.getDouble("O");
				if(!theUtil.eq0(o, 1e-06))
					formula += "O" + o;
			}
			if(rec.contains("N")) {
				double n = rec.getDouble("N");
				if(!theUtil.eq0(n, 1e-06))
					formula += "N" + n;
			}
		}
		
		//By this point, formula may be empty.
		
		//Create a new species for this and add.
		String requestedName = "";
		// With FUEL present the species takes that name; otherwise it is ID followed by an
		// underscore and the translated word fuel.
		if(rec.contains("FUEL"))
			requestedName = rec.getString("FUEL");
		else {
			//No FUEL parameter: name the species after the ID, ID + "_fuel"
			String parentName = rec.getString("ID");
			requestedName = parentName + "_" + Intl.intl("fuel");
		}
		
		ExSpec fuelSpecies = generateInlineFuelSpecies(requestedName, formula);
		getContainer().getExSpecList().add(fuelSpecies);
		return fuelSpecies;
	}

	/**
	 * Works like getFuelSpec but never creates a species for an unknown name, returning null
	 * instead, and it copies predefined species in as TYPE_PRIMITIVE rather than TYPE_PREDEFINED.
	 */
	private static ExSpec getKnownSpec(ExSpecList specs, String name) {
		ExSpec fuelSpec = specs.get(name);
		
		//Exists, we're good to go.
		if(fuelSpec != null)
			return fuelSpec;
		
		boolean isPredef = ExSpecList.isPredefinedSpecies(name);
	
		//Is it a predefined species with no special properties?
		if(isPredef)
		{
			ExSpec predefSpec = new ExSpec(ExSpecList.getPredefinedSpecies(name));
			predefSpec.setType(ExSpec.TYPE_PRIMITIVE);
			specs.add(predefSpec);
			return predefSpec;
		}
		else
		{	
			return null;
		}
	}
	
	/**
	 * Copies the flame temperature, ignition temperature, EPUMO2 and
	 * radiative fraction fields of the record into the reaction's custom props.
	 * @param rec the parsed record
	 * @param reac the reaction receiving the props
	 */
	private static void collectAdvancedFields(FDSParseRecord rec, Reaction reac) {
		List<String> keysOfInterest = Stream.of("CRITICAL_FLAME_TEMPERATURE",
				"AUTO_IGNITION_TEMPERATURE",
				"EPUMO2",
				"RADIATIVE_FRACTION").collect(Collectors.toList());
		Map<String, String> newProps = new HashMap<>();
		for(String key : keysOfInterest) {
			Object value = rec.get(key, false);
			String result = "";
			// Keys absent from the record are skipped. Strings are single-quoted and Integer and
			// Double values keep their Java string form. A UnitDouble is converted to the unit
			// declared for that field in the record spec, so only the bare number is kept. A value
			// of any other type is stored as an empty string.
			if(value == null)
				continue;
			else if(value instanceof String)
				result = "'" + value + "'";
			else if(value instanceof Integer)
				result = Integer.toString((Integer)value);
			else if(value instanceof Double)
				result = Double.toString((Double)value);
			else if(value instanceof UnitDouble) {
				Unit u = ((FDSRecordSpec.UnitDoubleFld)rec.getSpec().fields.get(key)).unit;
				double dblVal = ((UnitDouble)value).get(u);
				result = Double.toString(dblVal);
			}
			newProps.put(key, result);
		}
		
		// The collected props are merged with the props the reaction already carries through
		// CustomFDSProps.union.
		reac.setCustomFDSProps(CustomFDSProps.union(CustomFDSProps.get(newProps), reac.getCustomFDSProps()));
	}
}
