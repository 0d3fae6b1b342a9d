/*
 * Turns each MATL record into a Material in two passes. process runs once per record: it takes the
 * ID, reuses a placeholder of that name if one exists, fills in notes, thermal properties and
 * custom fields, adds the material to the container's material manager and remembers the record in
 * d_parsedMats. postProcess then parses each remembered record's pyrolysis, where residue MATL_ID
 * references either find a registered material or create a placeholder. done needs that pass to
 * have run: it fails if a placeholder name never matches a parsed material, or if a material's
 * residues form a cycle.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class MaterialParser extends AFDS6Parser {
	// Placeholder materials that are referenced before they have been parsed.
	private final Map<String, Material>  d_matPlaceholderMap;
	/**
	 * Record that caused each placeholder, keyed by material ID, so done can point its error at a
	 * record; the key order follows first insertion.
	 */
	private final Map<String, FDSParseRecord> d_placeholderRefMap;

	/**
	 * Each accepted record with its material, in acceptance order; postProcess needs the record to
	 * parse pyrolysis later, and done uses it to point errors at the right record.
	 */
	private final Map<FDSParseRecord, Material> d_parsedMats
		= new LinkedHashMap<>();


	public MaterialParser(FDS6ParsingInfo parsingInfo) {
		super(parsingInfo);
		d_matPlaceholderMap = new HashMap<>();
		d_placeholderRefMap = new LinkedHashMap<>();
	}


	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("MATL");
	}


	@Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		unsupportedFields.put("ALLOW_SWELLING", "UNSUPPORTED");
		unsupportedFields.put("ALLOW_SHRINKING", "UNSUPPORTED");

		unsupportedFields.put("GAS_DIFFUSION_DEPTH", "UNSUPPORTED");
		unsupportedFields.put("N_O2",                "UNSUPPORTED");
		unsupportedFields.put("PCR",                 "UNSUPPORTED");
		unsupportedFields.put("REFERENCE_RATE",      "UNSUPPORTED");
		unsupportedFields.put("THRESHOLD_SIGN",      "UNSUPPORTED");

		unsupportedFields.put("INITIAL_VAPOR_FLUX", "UNSUPPORTED");
    }


	@Override
	public void done() throws FDSRecordFormatException {
		// Each placeholder name is looked up again among registered materials; a name that still
		// finds nothing means a residue named a MATL that was never parsed.
		for (Map.Entry<String, FDSParseRecord> entry : d_placeholderRefMap.entrySet()) {
			// Find the parsed material.
			Material parsedMat = findObject(Material.class, entry.getKey());
			if (parsedMat == null) {
				throw new FDSRecordFormatException(entry.getValue(),
					String.format(Intl.intl("Could not find MATL %s."), entry.getKey()));
			}
		}

		// Residue cycles can only be checked once every residue link exists, which is after
		// postProcess has set all pyrolysis data.
		for (Map.Entry<FDSParseRecord, Material> entr : d_parsedMats.entrySet()) {
			if (!entr.getValue().hasValidResidues()) {
				throw new FDSRecordFormatException(entr.getKey(),
					Intl.intl("Material contains a residue cycle."));
			}
		}
	}


	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String id = parseName(rec, "ID", Material.class);

		if (!checkName(rec, id)) {
			return false;
		}

		// A residue reference may have left a placeholder under this ID; filling in that same
		// object keeps those references pointing at the parsed data.
		Material m = d_matPlaceholderMap.get(id);
		if (m == null) {
			m = new Material(id);
		}

		// notes or other informational items
		String fyi = (String)rec.get("FYI");
		if (fyi != null) {
			m.setFYI(fyi);
		}


		m.setThermalProps(getThermalProps(rec));

		parseCustomFDSProps(m, rec);

		// A non-VALID status returns early, so the material is neither added to the manager nor
		// tracked for pyrolysis parsing.
		int exists = existsStatus(rec, m, Material.class);
		if (exists != AFDS6Parser.VALID) {
			return convertToReturn(exists);
		}

		getContainer().getMaterialMgr().add(m);

		flagObjectAdded(m);
		d_parsedMats.put(rec, m);

		return true;
	}


	/**
	 * Conductivity and specific heat may each be a constant or a ramp over heat; density,
	 * absorption coefficient and emissivity are read as plain values.
	 */
	private ThermalProps getThermalProps(FDSParseRecord rec)
	        throws FDSRecordFormatException {
		IHeatBasedValue conductivity = getRampableValue(rec,
			"CONDUCTIVITY", "CONDUCTIVITY_RAMP", RampInputs.HEAT, UnitSystem.CONDUCTIVITY);

		IHeatBasedValue specHeat = getRampableValue(rec,
			"SPECIFIC_HEAT", "SPECIFIC_HEAT_RAMP", RampInputs.HEAT, UnitSystem.SPEC_HEAT);

		UnitDouble density = rec.getUnitDouble("DENSITY", true);
		UnitDouble absorpCoeff = rec.getUnitDouble("ABSORPTION_COEFFICIENT", true);
		double emissivity = rec.getDouble("EMISSIVITY", true);

		return new ThermalProps(conductivity, density, specHeat, emissivity,
			absorpCoeff);
	}


	/**
	 * A BOILING_TEMPERATURE makes the record a liquid; otherwise it is parsed as a solid.
	 */
	private IPyrolysis getPyrolysis(FDSParseRecord rec)
			throws FDSRecordFormatException {
		LiquidPyrolysis lp = getLiquidPyrolysis(rec);
		if (lp != null) {
			return lp;
		}

		return getSolidPyrolysis(rec);
	}


	private LiquidPyrolysis getLiquidPyrolysis(FDSParseRecord rec)
	        throws FDSRecordFormatException {
		UnitDouble boilingTemp = rec.getUnitDouble("BOILING_TEMPERATURE", false);
		if (boilingTemp == null) {
			// We default to parsing a solid pyrolysis.
			return null;
		}

		// N_REACTIONS is optional for liquids, but if given it must equal 1, so N_REACTIONS=2
		// together with a boiling temperature is rejected.
		Integer numReacs = rec.getInteger("N_REACTIONS", false);
		if (numReacs != null && numReacs != 1) {
			throw new FDSRecordFormatException(rec,
				Intl.intl("Liquid materials must have one reaction."));
		}

		LiquidReaction.Rate rate = new LiquidReaction.Rate(boilingTemp);

		List<ReacByproducts> byproducts = getReacByproducts(rec, 1);
		if (byproducts.get(0).d_heat == null) {
			// Liquid materials should have a heat of reaction specified, so
			// warn that a zero value heat of reaction is assumed.
			UnitDouble hor = SIUS.newud(0.0, UnitSystem.HEAT_OF_VAPORIZATION);
			addWarning(rec,
				String.format(Intl.intl("Liquid materials should specify %s."),
				"HEAT_OF_REACTION"),
				String.format(Intl.intl("Assuming a %1$s of %2$s."),
					"HEAT_OF_REACTION", Global.format(hor)));

			// The single byproduct entry is rebuilt from the old one with the zero heat, and the
			// list is replaced so the reaction below uses the new entry.
			ReacByproducts oldbyp = byproducts.get(0);
			ReacByproducts newbyp = new ReacByproducts(oldbyp);
			newbyp.d_heat = hor;
			byproducts = Arrays.asList(newbyp);
		}

		LiquidReaction reac = new LiquidReaction(rate, byproducts.get(0));

		UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", false);

		return new LiquidPyrolysis(hoc, reac);
	}


	private SolidPyrolysis getSolidPyrolysis(FDSParseRecord rec)
	        throws FDSRecordFormatException {
		UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", true);

		Integer numReacs = rec.getInteger("N_REACTIONS", true);

		if (numReacs == 0) {
			// If the number of reactions isn't set, check that no reaction
			// settings have been specified. If the user has set any settings
			// that should exist on the first reaction, then they should
			// likely set the number of reactions (we will default to 1).
			Predicate<String[]> containsAny = (keys) -> Stream.of(keys).flatMap(k -> {
				List<?> vals = rec.getList(k, false);
				return vals != null ? vals.stream() : Stream.empty();
			}).anyMatch(d -> d != null);

			// Example: a record with A set and no N_REACTIONS gives numReacs 0, A has a non-null
			// value, so one reaction is parsed; with none of these keys it stays 0 and the
			// pyrolysis gets no reactions.
			String[] testKeys = {
				"THRESHOLD_TEMPERATURE",
				"REFERENCE_TEMPERATURE",
				"A",
				"E",
				"HEAT_OF_REACTION",
			};

			if (containsAny.test(testKeys)) {
				numReacs = 1;
			}
		}

		// Both lists hold numReacs entries in reaction order, so index m pairs reaction m's rate
		// with its byproducts.
		List<ReacByproducts> byproducts = getReacByproducts(rec, numReacs);
		List<SolidReaction.Rate> rates = getSolidRates(rec, numReacs);

		List<SolidReaction> reacs = new ArrayList<>(numReacs);
		for (int m = 0; m < numReacs; ++m) {
			reacs.add(new SolidReaction(rates.get(m), byproducts.get(m)));
		}

		return new SolidPyrolysis(hoc, reacs);
	}


	/**
	 * Builds one ReacByproducts per reaction. MATL_ID/NU_MATL and SPEC_ID/NU_SPEC are read as
	 * two-dimensional arrays indexed (residue slot, reaction), with 20 slots scanned per reaction.
	 * A residue is kept only when its fraction is also given; unknown species are skipped with a
	 * warning, while unknown materials become placeholders.
	 */
	private List<ReacByproducts> getReacByproducts(FDSParseRecord rec, int numRequired)
			throws FDSRecordFormatException {
		FDSArray<String> matIDs = rec.getArray("MATL_ID", false);
		FDSArray<String> specIDs = rec.getArray("SPEC_ID", false);

		List<ReacByproducts> byproducts = new ArrayList<>(numRequired);
		List<UnitDouble> heats = rec.getList("HEAT_OF_REACTION", numRequired, true);

		FDSArray<Double> nuMats = rec.getArray("NU_MATL", false);
		FDSArray<Double> nuSpecs = rec.getArray("NU_SPEC", false);

		for (int reacIx = 0; reacIx < numRequired; ++reacIx) {
			List<Material> matlRes = new ArrayList<>();
			List<Double> nuMatlRes = new ArrayList<>();

			// Empty slots are skipped rather than ending the scan, so a gap between filled slots
			// does not hide later ones.
			for (int matIx = 0; matIx < 20; ++matIx) {
				String matId = matIDs.get(matIx, reacIx);

				if (matId == null) {
					continue;
				}

				Material mat = null;
				// Resolved before the fraction is checked, so a residue that ends up skipped can
				// still leave a placeholder that done will require to exist.
				mat = getResidueMat(rec, matId);

				Double nuMatl = nuMats.get(matIx, reacIx);
				if (nuMatl == null) {
					addWarning(new FDSParseWarning(rec,
						String.format(Intl.intl("A material resiude was "
							+ "specified for reaction %d, but no residue "
							+ "fraction was specified."), reacIx),
						Intl.intl("Skipping byproduct.")));
				} else {
					matlRes.add(mat);
					nuMatlRes.add(nuMatl);
				}
			}

			List<ExSpec> specRes = new ArrayList<>();
			List<Double> nuSpecRes = new ArrayList<>();

			for (int specIx = 0; specIx < 20; ++specIx) {
				String specId = specIDs.get(specIx, reacIx);

				if (specId == null) {
					continue;
				}

				ExSpec spec = getResidueSpec(rec, specId);
				if (spec == null) {
					addWarning(new FDSParseWarning(rec,
						String.format(Intl.intl("A reference to the "
							+ "byproduct %s could not be found."), specId),
							Intl.intl("Skipping byproduct.")));

					continue;
				}

				Double nuSpec = nuSpecs.get(specIx, reacIx);
				if (nuSpec == null) {
					addWarning(new FDSParseWarning(rec,
						String.format(Intl.intl("A material residue was "
							+ "specified for reaction %d, but no residue "
							+ "fraction was specified."), reacIx),
						Intl.intl("Skipping byproduct.")));
				} else {
					specRes.add(spec);
					nuSpecRes.add(nuSpec);
				}
			}

			// heats.get(reacIx) relies on HEAT_OF_REACTION having been read as a list of
			// numRequired entries.
			byproducts.add(new ReacByproducts(
				nuMatlRes, matlRes, nuSpecRes, specRes, heats.get(reacIx)));
		}

		return byproducts;
	}


	/**
	 * N_T, N_S and THRESHOLD_TEMPERATURE are read as numRequired-long lists and combined per
	 * reaction with the kinetic specification from getSolidRateSpecs.
	 */
	private List<SolidReaction.Rate> getSolidRates(FDSParseRecord rec,
			int numRequired) throws FDSRecordFormatException {
		List<Double> tempExps      = rec.getList("N_T", numRequired, true);
		List<Double> massFracExps  = rec.getList("N_S", numRequired, true);
		List<UnitDouble> igTemps   = rec.getList("THRESHOLD_TEMPERATURE", numRequired, true);

		List<SolidReaction.Rate.ISpecification> specs = getSolidRateSpecs(rec, numRequired);

		List<SolidReaction.Rate> rates = new ArrayList<>(numRequired);
		for (int m = 0; m < numRequired; ++m) {
			rates.add(new SolidReaction.Rate(
				massFracExps.get(m),
				tempExps.get(m),
				igTemps.get(m),
				specs.get(m)));
		}

		return rates;
	}


	/**
	 * Picks the kinetics per reaction: an explicit E paired with A, or, when E is absent,
	 * REFERENCE_TEMPERATURE with PYROLYSIS_RANGE and HEATING_RATE.
	 */
	private List<SolidReaction.Rate.ISpecification> getSolidRateSpecs(FDSParseRecord rec,
			int numRequired) throws FDSRecordFormatException {
		List<SolidReaction.Rate.ISpecification> specs = new ArrayList<>(numRequired);

		List<UnitDouble> as = rec.getList("A", numRequired, true);
		List<UnitDouble> es = rec.getList("E", numRequired, false);

		List<UnitDouble> refTemps = rec.getList("REFERENCE_TEMPERATURE",
			numRequired, false);

		List<UnitDouble> heatingRates  = rec.getList("HEATING_RATE",     numRequired, true);
		List<UnitDouble> pyrolysisRanges = rec.getList("PYROLYSIS_RANGE", numRequired, true);

		for (int m = 0; m < numRequired; ++m) {
			UnitDouble e = es.get(m);
			if (e != null) {
				specs.add(new SolidReaction.Rate.AESpec(as.get(m), e));
			} else {
				// There is no E, so we need the reference temperature.
				UnitDouble refTemp = refTemps.get(m);
				// Neither E nor a reference temperature leaves the rate undefined; the message
				// counts reactions from 1, so index m = 0 is reported as reaction 1.
				if (refTemp == null) {
					throw new FDSRecordFormatException(rec,
						String.format(Intl.intl("Material is missing A and E "
							+ "parameters for reaction %d."), m + 1));
				}

				specs.add(new SolidReaction.Rate.RefSpec(
					refTemp, pyrolysisRanges.get(m), heatingRates.get(m)));
			}
		}

		return specs;
	}


	private Material getResidueMat(FDSParseRecord refRec, String resName) {
		Material resMat = findObject(Material.class, resName);
		if (resMat == null) {
			// Hold on to a placeholder for this material that we will populate
			// once we parse it. We track placeholders using a map from the
			// material ID to placeholder and a map from the material ID to the
			// first reference to the placeholder. Both are keyed on the material
			// name and will be used to complete parsing at the end by finding
			// the real material. If we don't ever find the real material, we
			// can use the reference we saved to report a parsing error.
			resMat = new Material(resName);
			d_matPlaceholderMap.put(resName, resMat);
			d_placeholderRefMap.put(resName, refRec);
		}

		return resMat;
	}


	/**
	 * Looks the name up in the container's ExSpec list; the caller treats a null result as a
	 * byproduct to skip.
	 */
	private ExSpec getResidueSpec(FDSParseRecord refRec, String resName) {
		return getContainer().getExSpecList().get(resName);
	}


	/**
	 * A ramp ID takes precedence: with CONDUCTIVITY_RAMP set, CONDUCTIVITY is never read. A named
	 * ramp that cannot be resolved is an error, while a null constant read gives a null value.
	 */
	private IHeatBasedValue getRampableValue(FDSParseRecord rec, String valID,
			String rampID, IRampInput input, int fUnit)
			throws FDSRecordFormatException {
		String valueRampID = rec.getString(rampID);

		IHeatBasedValue value;
		if (valueRampID != null) {
			Ramp r = getParsingInfo().getRamp(valueRampID, input, fUnit, true);
			if (r == null) {
				throw new FDSRecordFormatException(rec,
					Intl.intl("Invalid ramp specified."));
			}
			value = new IHeatBasedValue.Custom(r);
		} else {
			UnitDouble udval = rec.getUnitDouble(valID, true);
			if (udval != null) {
				value = new IHeatBasedValue.Constant(udval);
			} else {
				value = null;
			}
		}

		return value;
	}


	/**
	 * Pyrolysis is deferred to this pass, after process has registered materials, so residue
	 * references to materials from other records can be resolved by findObject before falling back
	 * to placeholders.
	 */
	@Override
	public void postProcess() throws FDSRecordFormatException {
		for (Map.Entry<FDSParseRecord, Material> entr : d_parsedMats.entrySet()) {
			entr.getValue().setPyrolysis(getPyrolysis(entr.getKey()));
		}

		super.postProcess();
	}
}
