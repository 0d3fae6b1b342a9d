package eltabex.io.fds.v7.parsers;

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
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;

import thunderheadeng.units.UnitDouble;

public class ReactionParser extends AFDS7Parser {
	private Map<FDSParseRecord, Reaction> d_reactions;

	public ReactionParser(FDS7ParsingInfo parsingInfo) {
		super(parsingInfo);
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
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// Parse the ID
		String id = parseName(rec, "ID", Reaction.class);
		Reaction reac = new Reaction(id, false, Reaction.ReacType.SIMPLE);
		// Parse the FYI
		reac.setFYI(rec.getString("FYI", false));
		// Parse custom props
		parseCustomFDSProps(reac, rec);
		// Parse the fuel and its composition
		parseFuel(rec, reac);

		parseSuppression(rec, reac);
		parseByProducts(rec, reac);

		// Whether additional species have been defined, e.g., CO2 and H2O
		boolean complexReaction = rec.contains("SPEC_ID_NU") && rec.contains("NU");

		if (complexReaction) {
			reac.setReacType(Reaction.ReacType.COMPLEX);
			ExSpecList specList = getContainer().getExSpecList();
			List<String> specNames = rec.getList("SPEC_ID_NU", false);
			List<Double> fracs = rec.getList("NU", false);

			// Attempt to pre-load available species
			List<ExSpec> specs = specNames.stream().sequential()
					.map(
							(name) -> {
								return getKnownSpec(specList, name);
							})
					.collect(Collectors.toList());

			// Species that could not be resolved are dropped together with the NU value at the
			// same index, so the three lists stay aligned position by position. Each pass removes
			// the first null, and the loop ends only when indexOf finds none.
			int nullIx = 0;
			while (nullIx != -1) {
				nullIx = specs.indexOf(null);
				if (nullIx != -1) {
					specs.remove(nullIx);
					fracs.remove(nullIx);
					String badSpec = specNames.remove(nullIx);
					this.addWarning(rec,
							String.format(Intl.intl("Unable to parse dependent species %s."), badSpec),
							String.format(Intl.intl("Unparsed species, %s, will be dropped from the reaction chemistry."),
									badSpec));
				}
			}

			// Assure proper mapping of fractions to specs
			int mapSize = Math.min(specNames.size(), fracs.size());
			// When SPEC_ID_NU and NU differ in length, only the first min(n, m) pairs are kept.
			// For example, 3 species and 2 fractions yields 2 entries and a warning that 1 value
			// is ignored.
			if (!(specNames.size() == fracs.size())) {
				int numDropped = Math.abs(specNames.size() - fracs.size());
				addWarning(rec, String.format(Intl.intl("An inconsistent number of values for %s and %s detected."),
						"NU", "SPEC_ID_NU"),
						String.format(Intl.intl("%d mismatched values will be ignored."), numDropped));
			}

			// Collectors.toMap throws IllegalStateException if the same ExSpec appears twice, as
			// with a species listed twice in SPEC_ID_NU.
			Map<ExSpec, Double> chemMap = IntStream.range(0, mapSize).boxed()
					.collect(Collectors.toMap(specs::get, fracs::get));

			reac.setComplexStoichiometry(chemMap);

			// Only complex reactions copy these fields into the custom props as well.
			collectAdvancedFields(rec, reac);
		}

		// A non-zero status means the reaction already exists or conflicts. It is then converted
		// to the return value without adding anything to the container.
		int exists = existsStatus(rec, reac, Reaction.class);
		if (exists != AFDS7Parser.VALID)
			return convertToReturn(exists);

		ReactionList reacs = getContainer().getReactions();
		reacs.add(reac);
		flagObjectAdded(reac);
		// Each reaction that is added becomes the active one, so the last REAC record processed
		// wins.
		reacs.setActiveReaction(reac);
		d_reactions.put(rec, reac);

		return true;
	}

	/**
	 * Populate a Reaction fuel's chemical composition information.
	 * 
	 * If the fuel is predefined, the composition from the record is stored in the
	 * custom props instead.
	 * 
	 * @param rec        Data sourced from the fuel record.
	 */
	private void parseFuel(FDSParseRecord rec, Reaction reac) {
		// Set the fuel : if unfound, add predef fuel or alias
		reac.setFuel(getFuelSpec(rec));

		// Elements not found in FORMULA, or not given as H, C, O or N, stay at zero.
		double hydrogen = 0;
		double carbon = 0;
		double oxygen = 0;
		double nitrogen = 0;

		// Populate the chemical formula
		if (rec.contains("FORMULA")) {
			Map<Character, Integer> pairMap = new HashMap<>();
			String origStr = rec.getString("FORMULA");
			char[] original = origStr.toCharArray();

			int i = 0;
			while (i < original.length) {
				if (Character.isLetter(original[i])) {
					char letter = original[i];
					int numIxBegin = i + 1;
					int numIxEnd = numIxBegin;
					int numIxIter = numIxBegin;
					// Collect the digits following the letter
					while (numIxIter < origStr.length() && Character.isDigit(original[numIxIter])) {
						numIxIter++;
						numIxEnd = numIxIter;
					}
					// A letter with no digits after it counts as one atom. Element letters are read
					// one character at a time, so a two-letter symbol is split into two letters.
					Integer digits = numIxEnd == numIxBegin ? 1
							: Integer.parseInt(origStr.substring(numIxBegin, numIxEnd));
					// A repeated letter overwrites its earlier count rather than adding to it. For
					// example, "CH3OH" keeps H=1, not 4.
					pairMap.put(letter, digits);
					i = numIxIter;
				} else {
					i++;
				}
			}

			// Set the composition members
			for (Map.Entry<Character, Integer> pair : pairMap.entrySet()) {
				// Upper- and lower-case letters are both accepted. Any other element letter is
				// ignored.
				if (pair.getKey() == 'H' || pair.getKey() == 'h') {
					hydrogen = pair.getValue();
				} else if (pair.getKey() == 'C' || pair.getKey() == 'c') {
					carbon = pair.getValue();
				} else if (pair.getKey() == 'O' || pair.getKey() == 'o') {
					oxygen = pair.getValue();
				} else if (pair.getKey() == 'N' || pair.getKey() == 'n') {
					nitrogen = pair.getValue();
				}
			}
		} else {
			hydrogen = rec.getDouble("H", true);
			carbon = rec.getDouble("C", true);
			oxygen = rec.getDouble("O", true);
			nitrogen = rec.getDouble("N", true);
		}

		// If the fuel is not predefined, set composition, else, add to props
		if (!ExSpecList.isPredefinedSpecies(reac.getFuel().getName())) {
			reac.setFuelComp(hydrogen, carbon, oxygen, nitrogen);
		} else {
			Map<String, String> newProps = new HashMap<>();
			if (hydrogen > 0.)
				newProps.put("H", Double.toString(hydrogen));
			if (carbon > 0.)
				newProps.put("C", Double.toString(carbon));
			if (oxygen > 0.)
				newProps.put("O", Double.toString(oxygen));
			if (nitrogen > 0.)
				newProps.put("N", Double.toString(nitrogen));

			// Add the composition to the props
			reac.setCustomFDSProps(CustomFDSProps.union(
					CustomFDSProps.get(newProps),
					reac.getCustomFDSProps()));
		}
	}

	/**
	 * Populate a Reaction object's extinction and fire suppression information.
	 */
	private void parseSuppression(FDSParseRecord rec, Reaction reac) {
		// Set interaction with reacs
		if (rec.contains("CRITICAL_FLAME_TEMPERATURE") || rec.contains("AUTO_IGNITION_TEMPERATURE")) {
			// Suppression is turned on when either temperature is present. The temperatures
			// themselves are read regardless, and may be null.
			reac.setSuppression(true);
		}
		// Parse
		reac.setCritFlameTemp(rec.getUnitDouble("CRITICAL_FLAME_TEMPERATURE", true));
		reac.setAutoIgnitionTemp(rec.getUnitDouble("AUTO_IGNITION_TEMPERATURE", true));
	}

	/**
	 * Populate a Reaction object's fire combustion by-product data.
	 */
	private void parseByProducts(FDSParseRecord rec, Reaction reac) {
		// Parse the yields of combustion by-products
		reac.setCOYield(rec.getDouble("CO_YIELD", true));
		reac.setSootYield(rec.getDouble("SOOT_YIELD", true));
		reac.setHCNYield(rec.getDouble("HCN_YIELD", true));

		// Check for heat of combustion
		UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", true);
		// Always parse EPUMO2
		UnitDouble epumo2 = rec.getUnitDouble("EPUMO2", true);
		// Always save EPUMO2
		reac.setEpumo2(epumo2);

		// EPUMO2 is stored in both cases. HEAT_OF_COMBUSTION, when it is present, decides which
		// energy-release mode is used.
		if (hoc == null) {
			reac.setHeatOfCombustion(null);
			reac.setEnergyType(Reaction.EnergyRelease.EPUMO2);
		} else {
			reac.setHeatOfCombustion(hoc);
			reac.setEnergyType(Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
		}

		reac.setSootHFraction(rec.getDouble("SOOT_H_FRACTION", true));
		reac.setIdeal(rec.getBoolean("IDEAL", true));
		reac.setRadiativeFraction(rec.getUnitDouble("RADIATIVE_FRACTION", true));
	}

	/**
	 * Parse the fuel or species alias and return it.
	 * 
	 * If no fuel is given, the default fuel is returned.
	 * 
	 * If the fuel is pre-defined but not in the ExSpecList, it will be added.
	 * 
	 * If the fuel is not listed and undefined - a default fuel will be defined.
	 */
	private ExSpec getFuelSpec(FDSParseRecord rec) {
		ExSpecList specs = getContainer().getExSpecList();
		String fuelName = rec.getString("FUEL", true);

		// When no FUEL is given, the default fuel is used and the species list is left unchanged.
		if (fuelName == null) {
			return ExSpecList.getDefaultFuel(true);
		}

		ExSpec fuelSpec = specs.get(fuelName);

		if (fuelSpec != null) {
			return fuelSpec;
		}

		// If not in the list, then load from pre-defined
		boolean isPredef = ExSpecList.isPredefinedSpecies(fuelName);

		// A predefined species is copied into the container's species list, so later lookups find
		// it there.
		if (isPredef) {
			// Create and set the fuel and return it
			ExSpec predefSpec = new ExSpec(ExSpecList.getPredefinedSpecies(fuelName));
			predefSpec.setType(ExSpec.TYPE_PRIMITIVE);
			specs.add(predefSpec);
			return predefSpec;
		} else {
			// It's not predefined and thus is unknown
			specs.setReacDefaultAlias(fuelName);
			return ExSpecList.getDefaultFuel(getContainer().getExSpecList(),
					getContainer().getNames(ExSpec.class), true);
		}
	}
	
	/**
	 * Retrieve a known spec, or null if not found and not known.
	 */
	private static ExSpec getKnownSpec(ExSpecList specs, String name) {
		// This has the same side effect as getFuelSpec: a predefined species is added to the list
		// when first looked up. Unknown names return null, and process drops them.
		ExSpec fuelSpec = specs.get(name);

		if (fuelSpec != null) {
			return fuelSpec;
		}

		// If not in the list, then load from pre-defined
		boolean isPredef = ExSpecList.isPredefinedSpecies(name);

		if (isPredef) {
			// Create and set the spec and return it
			ExSpec predefSpec = new ExSpec(ExSpecList.getPredefinedSpecies(name));
			predefSpec.setType(ExSpec.TYPE_PRIMITIVE);
			specs.add(predefSpec);
			return predefSpec;
		} else {
			return null;
		}
	}

	/*
	 * If Reaction is used, then several species are implicitly defined by FDS.
	 */
	private void addImplicitSpecs() {
		ExSpecList specs = getContainer().getExSpecList();
		specs.addImplicitSpecs();
	}

	/**
	 * Some REAC parameters are treated as advanced fields.
	 * 
	 * They are saved to CustomFDSProps.
	 */
	private static void collectAdvancedFields(FDSParseRecord rec, Reaction reac) {
		List<String> keysOfInterest = Stream.of(new String[] {
				"CRITICAL_FLAME_TEMPERATURE",
				"AUTO_IGNITION_TEMPERATURE",
				"EPUMO2",
				"RADIATIVE_FRACTION"
		}).collect(Collectors.toList());

		Map<String, String> newProps = new HashMap<>();

		for (String key : keysOfInterest) {
			Object value = rec.get(key, false);
			String result = "";
			if (value == null) {
				continue;
			} else if (value instanceof String) {
				// String values are written back in single quotes. Absent keys are skipped, so
				// they add no prop at all.
				result = "'" + (String) value + "'";
			} else if (value instanceof Integer) {
				result = Integer.toString((Integer) value);
			} else if (value instanceof Double) {
				result = Double.toString((Double) value);
			} else if (value instanceof UnitDouble) {
				// Save the UnitDouble as a Double in the unit associated in the spec file
				Unit u = ((FDSRecordSpec.UnitDoubleFld) rec.getSpec().fields.get(key)).unit;
				double dblVal = ((UnitDouble) value).get(u);
				result = Double.toString(dblVal);
			}

			newProps.put(key, result);
		}

		// When both sides hold the same key, which value wins depends on CustomFDSProps.union.
		reac.setCustomFDSProps(CustomFDSProps.union(CustomFDSProps.get(newProps), reac.getCustomFDSProps()));
	}

}
