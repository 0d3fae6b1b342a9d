/*
 * Parses MATL records into Material objects with thermal properties, a pyrolysis model and custom
 * FDS values, and adds them to the container's material manager. A residue named before its own
 * MATL record gets a placeholder Material, and that same object is filled in when the record
 * arrives, so earlier references see the final material. done() is meant to run after every
 * record: it first fails on any placeholder name that never became a parsed material, then on any
 * material whose residue chain loops. A BOILING_TEMPERATURE marks a liquid with exactly one
 * reaction; otherwise N_REACTIONS solid reactions are built.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.IHeatBasedValue;
import eltabex.legacy_2012_1.domain.boundcond.mat.IPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.mat.ReacByproducts;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps;
import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class MaterialParser extends AFDS5Parser{
	
	/**
	 * Placeholders created for residue names not yet parsed, keyed by name; process reuses them so
	 * identity with earlier residue references is kept.
	 */
	private final Map<String, Material> d_matPlaceholderMap;
	/**
	 * The first record that referred to each placeholder, used as the error location when the
	 * material never appears.
	 */
	private final Map<String, FDSParseRecord> d_placeholderRefMap;
	/**
	 * Every stored material with its record, kept so residue cycles can be checked once all
	 * materials exist.
	 */
	private final List<Pair<Material, FDSParseRecord>> d_parsedMats;
	
	public MaterialParser(FDS5ParsingInfo parsingInfo){
		super(parsingInfo);
		d_matPlaceholderMap = new HashMap<>();
		d_placeholderRefMap = new HashMap<>();
		d_parsedMats = new ArrayList<>();
	}
	
	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("MATL");
	}

	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
	}
	
	@Override
	public void done() throws FDSRecordFormatException{
		// Unresolved placeholders are checked before cycles, since a cycle check over an undefined
		// residue would be meaningless.
		for(Map.Entry<String, FDSParseRecord> entry : d_placeholderRefMap.entrySet()){
			Material parsedMat = getParsingInfo().findObject(Material.class, entry.getKey());
			if(parsedMat == null){
				throw new FDSRecordFormatException(entry.getValue(), String.format(Intl.intl("Could not find MATL %s."), entry.getKey()));
			}
		}
		for(Pair<Material, FDSParseRecord> pair : d_parsedMats){
			if(!pair.v1.hasValidResidues()){
				// Material has cycle of residues
				throw new FDSRecordFormatException(pair.v2, Intl.intl("Material contains a residue cycle."));
			}
		}
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String id = (String) rec.get("ID", false);
		if(!checkName(rec, id)) return false;
		// Reusing the placeholder object is what ties earlier residue references to this
		// definition.
		Material m = d_matPlaceholderMap.get(id);
		if(m == null) m = new Material(id);
		String fyi = (String) rec.get("FYI");
		if(fyi != null) m.setFYI(fyi);
		// Thermal properties and pyrolysis modeling
		m.setThermalProps(getThermalProps(rec));
		m.setPyrolysis(getPyrolysis(rec));
		m.setCustomFDSProps(getCustomVals(rec));
		// Store the material
		int exists = existsStatus(rec, m, Material.class);
		// Any status other than VALID returns early, so the material is neither stored nor tracked
		// for the cycle check.
		if(exists != AFDS5Parser.VALID) return convertToReturn(exists);
		getContainer().getMaterialMgr().add(m);
		flagObjectAdded(m);
		d_parsedMats.add(new Pair<>(m, rec));
		return true;
	}
	
	private ThermalProps getThermalProps(FDSParseRecord rec)throws FDSRecordFormatException{
		IHeatBasedValue
			conductivity = getRampableValue(rec, "CONDUCTIVITY", "CONDUCTIVITY_RAMP", RampInputs.HEAT, UnitSystem.CONDUCTIVITY),
			specHeat = getRampableValue(rec, "SPECIFIC_HEAT", "SPECIFIC_HEAT_RAMP", RampInputs.HEAT, UnitSystem.SPEC_HEAT);
		UnitDouble
			density = rec.getUnitDouble("DENSITY", true),
			absorpCoeff = rec.getUnitDouble("ABSORPTION_COEFFICIENT", true);
		double emissivity = rec.getDouble("EMISSIVITY", true);
		return new ThermalProps(conductivity, density, specHeat, emissivity, absorpCoeff);
	}
	
	private IPyrolysis getPyrolysis(FDSParseRecord rec) throws FDSRecordFormatException{
		LiquidPyrolysis lp = getLiquidPyrolysis(rec);
		// Liquid parsing is tried first; it returns null when BOILING_TEMPERATURE is absent, which
		// selects the solid model.
		if(lp != null) return lp;
		return getSolidPyrolysis(rec);
	}
	
	private LiquidPyrolysis getLiquidPyrolysis(FDSParseRecord rec) throws FDSRecordFormatException{
		UnitDouble boilingTemp = rec.getUnitDouble("BOILING_TEMPERATURE", false);
		if(boilingTemp == null) return null; // Material is not a liquid
		Integer numReacs = rec.getInteger("N_REACTIONS", false);
		// An absent N_REACTIONS is accepted as one reaction.
		if((numReacs != null)&&(numReacs != 1)){
			// Liquids allow exactly one reaction
			throw new FDSRecordFormatException(rec, Intl.intl("Liquid materials must have one reaction."));
		}
		LiquidReaction.Rate rate = new LiquidReaction.Rate(boilingTemp);
		List<ReacByproducts> byproducts = getReacByproducts(rec, 1);
		// Without HEAT_OF_REACTION the byproducts are rebuilt with the same yields and residue but
		// a zero heat, after a warning.
		if(byproducts.get(0).d_heat == null){
			UnitDouble hor = SIUS.newud(0.0, UnitSystem.HEAT_OF_VAPORIZATION); // Assume no heat of reaction
			String w1 = String.format(Intl.intl("Liquid materials should specify %s."), "HEAT_OF_REACTION");
			String ac = String.format(Intl.intl("Assuming a %1$s of %2$s."), "HEAT_OF_REACTION", Global.format(hor));
			addWarning(rec, w1, ac);
			ReacByproducts oldbyp = byproducts.get(0);
			ReacByproducts newbyp = new ReacByproducts(oldbyp.d_nuFuel, oldbyp.d_nuWater, oldbyp.d_nuResidue, oldbyp.getResidue(), hor);
			byproducts = Arrays.asList(newbyp);
		}
		LiquidReaction reac = new LiquidReaction(rate, byproducts.get(0));
		UnitDouble
			hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", false),
			iniVaporFlux = rec.getUnitDouble("INITIAL_VAPOR_FLUX", true);
		return new LiquidPyrolysis(hoc, iniVaporFlux, reac);
	}
	
	private SolidPyrolysis getSolidPyrolysis(FDSParseRecord rec)throws FDSRecordFormatException{
		UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", true);
		// Used as the reaction count for every per-reaction list below.
		Integer numReacs = rec.getInteger("N_REACTIONS", true);
		List<ReacByproducts> byproducts = getReacByproducts(rec, numReacs);
		List<SolidReaction.Rate> rates = getSolidRates(rec, numReacs);
		List<SolidReaction> reacs = new ArrayList<>(numReacs);
		for(int m = 0; m < numReacs; m++){
			reacs.add(new SolidReaction(rates.get(m), byproducts.get(m)));
		}
		return new SolidPyrolysis(hoc, reacs);
	}
	
	/**
	 * Reads each per-reaction list with numRequired entries and builds one ReacByproducts per
	 * reaction, resolving a residue material only when its NU_RESIDUE is positive.
	 */
	private List<ReacByproducts> getReacByproducts(FDSParseRecord rec, int numRequired) throws FDSRecordFormatException{
		List<ReacByproducts> byproducts = new ArrayList<>(numRequired);
		List<Double>
			nuFuels = rec.getList("NU_FUEL", numRequired, true),
			nuWaters = rec.getList("NU_WATER", numRequired, true),
			nuResidues = rec.getList("NU_RESIDUE", numRequired, true);
		List<String> residues = rec.getList("RESIDUE", numRequired, true);
		List<UnitDouble> heats = rec.getList("HEAT_OF_REACTION", numRequired, true);
		for(int m = 0; m < numRequired; m++){
			double nuRes = nuResidues.get(m);
			Material resMat = null;
			if(nuRes > 0){
				// Get the residue material
				String resName = residues.get(m);
				// A positive residue fraction without a RESIDUE name is a hard error, not a
				// warning.
				if(resName == null){
					// No residue specified
					throw new FDSRecordFormatException(rec, String.format(Intl.intl("A residue fraction was specified for reaction %d, "+
																	"but no residue material was specified."), m + 1));
				}
				// May create a placeholder if the residue is defined in a later MATL record.
				resMat = getResidueMat(rec, resName);
			}
			// Check that the overall yield for the reaction is <= 1
			final double 
				nuFuel = nuFuels.get(m),
				nuWater = nuWaters.get(m),
				nuResidue = nuResidues.get(m);
			// Over-unity yields only warn: NU_FUEL=0.7, NU_WATER=0.2, NU_RESIDUE=0.2 sums to 1.1,
			// warns, and the byproducts are still built.
			if(nuFuel + nuWater + nuResidue > 1){
				addWarning(rec, Intl.intl("The total yield for a reaction must be less than or equal to 1."), Intl.intl("None"));
			}
			byproducts.add(new ReacByproducts(nuFuels.get(m), nuWaters.get(m), nuRes, resMat, heats.get(m)));
		}
		return byproducts;
	}
	
	/**
	 * Combines the N_S and N_T exponents, the THRESHOLD_TEMPERATURE and the rate specification of
	 * each reaction, index by index.
	 */
	private List<SolidReaction.Rate> getSolidRates(FDSParseRecord rec, int numRequired) throws FDSRecordFormatException{
		List<Double>
			tempExps = rec.getList("N_T", numRequired, true),
			massFracExps = rec.getList("N_S", numRequired, true);
		List<UnitDouble> igTemps = rec.getList("THRESHOLD_TEMPERATURE", numRequired, true);
		List<SolidReaction.Rate.ISpecification> specs = getSolidRateSpecs(rec, numRequired);
		List<SolidReaction.Rate> rates = new ArrayList<>(numRequired);
		for(int m = 0; m < numRequired; m++){
			rates.add(new SolidReaction.Rate(massFracExps.get(m), tempExps.get(m), igTemps.get(m), specs.get(m)));
		}
		return rates;
	}
	
	/**
	 * Chooses per reaction between an A/E specification and a reference-temperature specification.
	 */
	private List<SolidReaction.Rate.ISpecification> getSolidRateSpecs(FDSParseRecord rec, int numRequired) throws FDSRecordFormatException{
		// Get list of specifications, one per reaction
		List<SolidReaction.Rate.ISpecification> specs = new ArrayList<>(numRequired);
		// Get internal specification parameters
		List<UnitDouble>
			as = rec.getList("A", numRequired, true),
			es = rec.getList("E", numRequired, false),
			refTemps = rec.getList("REFERENCE_TEMPERATURE", numRequired, false),
			heatingRates = rec.getList("HEATING_RATE", numRequired, true),
			pyrolysisRanges = rec.getList("PYROLYSIS_RANGE", numRequired, true);
		// Check each reaction for its specification parameters
		for(int m = 0; m < numRequired; m++){
			UnitDouble e = es.get(m);
			// A present E wins, even if REFERENCE_TEMPERATURE is also given for that reaction.
			if(e != null){
				// A E specification
				specs.add(new SolidReaction.Rate.AESpec(as.get(m), e));
			}
			else{
				// REFERENCE_TEMPERATURE specification
				UnitDouble refTemp = refTemps.get(m);
				if(refTemp == null){
					// No E or REF specified
					throw new FDSRecordFormatException(rec, String.format(Intl.intl("Material is missing A and E parameters for reaction %d."), (m + 1)));
				}
				// This form uses the reference temperature with that reaction's PYROLYSIS_RANGE
				// and HEATING_RATE.
				specs.add(new SolidReaction.Rate.RefSpec(refTemp, pyrolysisRanges.get(m), heatingRates.get(m)));
			}
		}
		return specs;
	}
	
	/**
	 * Looks up a residue first among registered materials, then among placeholders, and only then
	 * creates a placeholder.
	 */
	private Material getResidueMat(FDSParseRecord refRec, String resName){
		Material resMat = getParsingInfo().findObject(Material.class, resName);
		if(resMat == null) resMat = d_matPlaceholderMap.get(resName);
		if(resMat == null){
			// Material has not been defined yet
			// Might be defined later
			resMat = new Material(resName);
			d_matPlaceholderMap.put(resName, resMat);
			// Only the first referring record is stored, because later lookups find the
			// placeholder and skip this branch.
			d_placeholderRefMap.put(resName, refRec);
		}
		return resMat;
	}
	
	/**
	 * A ramp ID takes precedence over a constant value; the result is null when neither is given.
	 */
	private IHeatBasedValue getRampableValue(FDSParseRecord rec, String valID, String rampID, IRampInput input, int fUnit) throws FDSRecordFormatException{
		String valueRampID = rec.getString(rampID);
		IHeatBasedValue value;
		if(valueRampID != null){
			// The ramp is resolved with the given input and unit, and an unresolved ID is a hard
			// error.
			Ramp r = getParsingInfo().getRamp(valueRampID, input, fUnit, true);
			if(r == null){
				throw new FDSRecordFormatException(rec, Intl.intl("Invalid ramp specified."));
			}
			value = new IHeatBasedValue.Custom(r);
		}
		else{
			UnitDouble udval = rec.getUnitDouble(valID, true);
			if(udval != null) value = new IHeatBasedValue.Constant(udval);
			else value = null;
		}
		return value;
	}

}
