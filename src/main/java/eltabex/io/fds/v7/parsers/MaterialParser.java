/*
 * Turns each MATL record into a Material in two passes. process reads the ID, FYI text, thermal
 * properties and custom properties, adds the material and keeps its record. postProcess then reads
 * each kept record again to build its liquid or solid pyrolysis, looking up residue materials and
 * byproduct species by name. A residue material that cannot be found yet is created as a
 * placeholder, and process reuses that placeholder when a record with the same ID arrives, so the
 * references and the parsed material are one object. done rejects residue names that never
 * resolved and materials whose residues form a cycle.
 */
package eltabex.io.fds.v7.parsers;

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

/**
 * Parser for the FDS {@code &MATL} record.
 */
public class MaterialParser extends AFDS7Parser
{
    /**
     * Residue ID to the placeholder Material made for it before its own record was seen; process
     * takes its Material from here when present.
     */
    private final Map<String, Material> d_matPlaceholderMap;
    /**
     * Residue ID to a record that referenced it, in first-insertion order, so done can report an
     * unresolved name against that record.
     */
    private final Map<String, FDSParseRecord> d_placeholderRefMap;

    /**
     * Each material that process added, keyed by its record and kept in parse order; postProcess
     * and done both walk it.
     */
    private final Map<FDSParseRecord, Material> d_parsedMats = new LinkedHashMap<>();

    public MaterialParser(FDS7ParsingInfo parsingInfo)
    {
        super(parsingInfo);
        d_matPlaceholderMap = new HashMap<>();
        d_placeholderRefMap = new LinkedHashMap<>();
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.add("MATL");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
    {
        // These MATL fields are declared unsupported, so none of the methods below read them.
        unsupportedFields.put("ALLOW_SWELLING", "UNSUPPORTED");
        unsupportedFields.put("ALLOW_SHRINKING", "UNSUPPORTED");
        unsupportedFields.put("GAS_DIFFUSION_DEPTH", "UNSUPPORTED");
        unsupportedFields.put("N_O2", "UNSUPPORTED");
        unsupportedFields.put("PCR", "UNSUPPORTED");
        unsupportedFields.put("REFERENCE_RATE", "UNSUPPORTED");
        unsupportedFields.put("THRESHOLD_SIGN", "UNSUPPORTED");
        unsupportedFields.put("INITIAL_VAPOR_FLUX", "UNSUPPORTED");
    }

    @Override
    public void done() throws FDSRecordFormatException
    {
        //Ensure that every referenced material was found
        for (Map.Entry<String, FDSParseRecord> entry : d_placeholderRefMap.entrySet())
        {
            // Each name that fell back to a placeholder must be findable by now; if not, the error
            // points at the record that referenced it.
            Material parsedMat = this.findObject(Material.class, entry.getKey());

            if (parsedMat == null)
                throw new FDSRecordFormatException(entry.getValue(),
                        String.format(Intl.intl("Could not find MATL %s."), entry.getKey()));
        }

        //Ensure that no materials contain any cycle of residue materials
        for (Map.Entry<FDSParseRecord, Material> parsedEntry : d_parsedMats.entrySet())
        {
            // A cycle means, for example, material A leaving B as a residue while B leaves A.
            if (!parsedEntry.getValue().hasValidResidues())
                throw new FDSRecordFormatException(parsedEntry.getKey(),
                        Intl.intl("Material contains a residue cycle."));
        }
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
    {
        String id = this.parseName(rec, "ID", Material.class);
        if (!this.checkName(rec, id))
            return false;

        // Reusing the placeholder keeps earlier residue references pointing at the object that
        // this record fills in.
        Material m = d_matPlaceholderMap.get(id);
        if (m == null)
            m = new Material(id);

        String fyi = (String) rec.get("FYI");
        if (fyi != null)
            m.setFYI(fyi);

        // Pyrolysis is not read here; it needs residues and species that may be defined later, so
        // postProcess builds it.
        m.setThermalProps(this.getThermalProps(rec));

        this.parseCustomFDSProps(m, rec);

        // When the status is not VALID the material is neither added nor kept in d_parsedMats, so
        // no pyrolysis is built for it.
        int exists = this.existsStatus(rec, m, Material.class);
        if (exists != AFDS7Parser.VALID)
            return this.convertToReturn(exists);

        this.getContainer().getMaterialMgr().add(m);
        this.flagObjectAdded(m);
        // The record is kept so that postProcess can read its reaction fields.
        d_parsedMats.put(rec, m);

        return true;
    }

    private ThermalProps getThermalProps(FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        // A ramp ID takes precedence over a constant value; see getRampableValue.
        IHeatBasedValue conductivity = this.getRampableValue(rec, "CONDUCTIVITY",
                "CONDUCTIVITY_RAMP", RampInputs.HEAT, UnitSystem.CONDUCTIVITY);

        IHeatBasedValue specHeat = this.getRampableValue(rec, "SPECIFIC_HEAT",
                "SPECIFIC_HEAT_RAMP", RampInputs.HEAT, UnitSystem.SPEC_HEAT);

        UnitDouble density = rec.getUnitDouble("DENSITY", true);

        UnitDouble absorpCoeff = rec.getUnitDouble("ABSORPTION_COEFFICIENT", true);

        double emissivity = rec.getDouble("EMISSIVITY", true);

        return new ThermalProps(conductivity, density, specHeat, emissivity, absorpCoeff);
    }

    private IPyrolysis getPyrolysis(FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        // A BOILING_TEMPERATURE makes the material a liquid; without one it is parsed as a solid.
        LiquidPyrolysis lp = getLiquidPyrolysis(rec);
        if (lp != null)
            return lp;

        return getSolidPyrolysis(rec);
    }

    private LiquidPyrolysis getLiquidPyrolysis(FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        UnitDouble boilingTemp = rec.getUnitDouble("BOILING_TEMPERATURE", false);
        if (boilingTemp == null)
            return null;

        // N_REACTIONS may be omitted for a liquid; any value other than 1, such as 2, is an error.
        Integer numReacs = rec.getInteger("N_REACTIONS", false);

        if (numReacs != null && numReacs != 1)
            throw new FDSRecordFormatException(rec, Intl.intl("Liquid materials must have one reaction."));

        LiquidReaction.Rate rate = new LiquidReaction.Rate(boilingTemp);

        // Exactly one reaction's byproducts are read, so index 0 is the only entry.
        List<ReacByproducts> byproducts = this.getReacByproducts(rec, 1);
        // Without a heat of reaction the user is warned that zero is assumed, and the byproducts
        // are replaced with a copy that has that zero heat.
        if (byproducts.get(0).d_heat == null)
        {
            UnitDouble hor = SIUS.newud(0.0, UnitSystem.HEAT_OF_VAPORIZATION);
            this.addWarning(rec, String.format(Intl.intl("Liquid materials should specify %s."),
                    "HEAT_OF_REACTION"),
                    String.format(Intl.intl("Assuming a %1$s of %2$s."), "HEAT_OF_REACTION",
                            Global.format(hor)));
            ReacByproducts oldbyp = byproducts.get(0);
            // The heat is set on a copy, and the list is replaced by a new one-element list
            // holding that copy.
            ReacByproducts newbyp = new ReacByproducts(oldbyp);
            newbyp.d_heat = hor;
            byproducts = Arrays.asList(newbyp);
        }

        LiquidReaction reac = new LiquidReaction(rate, byproducts.get(0));

        UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", false);

        return new LiquidPyrolysis(hoc, reac);
    }

    private SolidPyrolysis getSolidPyrolysis(FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", true);

        // Here zero stands for no N_REACTIONS, per the comment below.
        Integer numReacs = rec.getInteger("N_REACTIONS", true);

        // Without N_REACTIONS, any reaction parameter implies a single reaction
        if (numReacs == 0)
        {
            // The test is true when any of the given keys has a list with at least one non-null
            // entry.
            Predicate<String[]> containsAny = keys ->
                    Stream.of(keys).flatMap(k ->
                            {
                                List<?> vals = rec.getList(k, false);
                                return vals != null ? vals.stream() : Stream.empty();
                            }).
                            anyMatch(d -> d != null);

            String[] testKeys = new String[] {"THRESHOLD_TEMPERATURE", "REFERENCE_TEMPERATURE",
                    "A", "E", "HEAT_OF_REACTION"};
            // For example, a record with A but no N_REACTIONS gets one reaction; a record with
            // none of these keys keeps zero and yields an empty reaction list.
            if (containsAny.test(testKeys))
                numReacs = 1;
        }

        // Byproducts and rates each hold numReacs entries and are paired by reaction index in the
        // loop below.
        List<ReacByproducts> byproducts = this.getReacByproducts(rec, numReacs);

        List<SolidReaction.Rate> rates = this.getSolidRates(rec, numReacs);

        List<SolidReaction> reacs = new ArrayList<>(numReacs);
        for (int m = 0; m < numReacs; m++)
        {
            reacs.add(new SolidReaction(rates.get(m), byproducts.get(m)));
        }

        return new SolidPyrolysis(hoc, reacs);
    }

    private List<ReacByproducts> getReacByproducts(FDSParseRecord rec, int numRequired)
            throws FDSRecordFormatException
    {
        // Residue IDs are addressed as (product index, reaction index), as are the NU_MATL and
        // NU_SPEC fractions read below.
        FDSArray<String> matIDs = rec.getArray("MATL_ID", false);
        FDSArray<String> specIDs = rec.getArray("SPEC_ID", false);

        List<ReacByproducts> byproducts = new ArrayList<>(numRequired);

        // One heat of reaction per reaction, indexed by reacIx when the byproducts are built.
        List<UnitDouble> heats = rec.getList("HEAT_OF_REACTION", numRequired, true);

        FDSArray<Double> nuMats = rec.getArray("NU_MATL", false);
        FDSArray<Double> nuSpecs = rec.getArray("NU_SPEC", false);

        for (int reacIx = 0; reacIx < numRequired; reacIx++)
        {
            List<Material> matlRes = new ArrayList<>();
            List<Double> nuMatlRes = new ArrayList<>();
            // Up to 20 product slots are scanned for each reaction; empty slots are skipped, so
            // the filled positions need not be contiguous.
            for (int matIx = 0; matIx < 20; matIx++)
            {
                String matId = matIDs.get(matIx, reacIx);
                if (matId == null)
                    continue;

                Material mat = null;
                // The lookup comes before the fraction check, so a residue that is later skipped
                // for lacking NU_MATL still registers a placeholder that done requires to resolve.
                mat = this.getResidueMat(rec, matId);

                Double nuMatl = nuMats.get(matIx, reacIx);

                if (nuMatl == null)
                {
                    this.addWarning(new FDSParseWarning(rec,
                                    String.format(Intl.intl("A material resiude was specified for reaction %d, " +
                                    "but no residue fraction was specified."), reacIx),
                            Intl.intl("Skipping byproduct.")));
                }
                else
                {
                    // Materials and fractions are added together, keeping the two lists the same
                    // length and aligned by position.
                    matlRes.add(mat);
                    nuMatlRes.add(nuMatl);
                }
            }

            List<ExSpec> specRes = new ArrayList<>();
            List<Double> nuSpecRes = new ArrayList<>();
            for (int specIx = 0; specIx < 20; specIx++)
            {
                String specId = specIDs.get(specIx, reacIx);
                if (specId == null)
                    continue;

                // Species are not given placeholders; one that cannot be found now is skipped with
                // a warning rather than failing the record.
                ExSpec spec = this.getResidueSpec(rec, specId);
                if (spec == null)
                {
                    this.addWarning(new FDSParseWarning(rec,
                            String.format(Intl.intl("A reference to the byproduct %s could not be found."), specId),
                            Intl.intl("Skipping byproduct.")));
                }
                else
                {
                    Double nuSpec = nuSpecs.get(specIx, reacIx);
                    if (nuSpec == null)
                    {
                        this.addWarning(new FDSParseWarning(rec,
                                        String.format(Intl.intl("A material residue was specified for reaction %d, " +
                                        "but no residue fraction was specified."), reacIx),
                                Intl.intl("Skipping byproduct.")));
                    }
                    else
                    {
                        specRes.add(spec);
                        nuSpecRes.add(nuSpec);
                    }
                }
            }

            // Skipped products leave no gaps, since only matched pairs were added.
            byproducts.add(new ReacByproducts(nuMatlRes, matlRes,
                    nuSpecRes, specRes, heats.get(reacIx)));
        }

        return byproducts;
    }

    private List<SolidReaction.Rate> getSolidRates(FDSParseRecord rec, int numRequired)
            throws FDSRecordFormatException
    {
        // The exponent and threshold lists each have numRequired entries, indexed by reaction.
        List<Double> tempExps = rec.getList("N_T", numRequired, true);

        List<Double> massFracExps = rec.getList("N_S", numRequired, true);

        List<UnitDouble> igTemps = rec.getList("THRESHOLD_TEMPERATURE", numRequired, true);

        List<SolidReaction.Rate.ISpecification> specs = this.getSolidRateSpecs(rec, numRequired);

        List<SolidReaction.Rate> rates = new ArrayList<>(numRequired);
        for (int m = 0; m < numRequired; m++)
        {
            // The mass-fraction exponent N_S comes before the temperature exponent N_T in this
            // constructor.
            rates.add(new SolidReaction.Rate(massFracExps.get(m), tempExps.get(m), igTemps.get(m), specs.get(m)));
        }

        return rates;
    }

    private List<SolidReaction.Rate.ISpecification> getSolidRateSpecs(FDSParseRecord rec,
            int numRequired) throws FDSRecordFormatException
    {
        List<SolidReaction.Rate.ISpecification> specs = new ArrayList<>(numRequired);

        List<UnitDouble> as = rec.getList("A", numRequired, true);
        List<UnitDouble> es = rec.getList("E", numRequired, false);
        List<UnitDouble> refTemps = rec.getList("REFERENCE_TEMPERATURE", numRequired, false);
        List<UnitDouble> heatingRates = rec.getList("HEATING_RATE", numRequired, true);
        List<UnitDouble> pyrolysisRanges = rec.getList("PYROLYSIS_RANGE", numRequired, true);

        for (int m = 0; m < numRequired; m++)
        {
            // A given E selects an A and E pair; otherwise REFERENCE_TEMPERATURE is used with the
            // pyrolysis range and heating rate, and if neither is given the record fails, numbered
            // from 1, so the second reaction reports 2.
            UnitDouble e = es.get(m);
            if (e != null)
            {
                specs.add(new SolidReaction.Rate.AESpec(as.get(m), e));
            }
            else
            {
                UnitDouble refTemp = refTemps.get(m);
                if (refTemp == null)
                {
                    throw new FDSRecordFormatException(rec,
                            String.format(Intl.intl("Material is missing A and E parameters for reaction %d."),
                            m + 1));
                }
                specs.add(new SolidReaction.Rate.RefSpec(refTemp, pyrolysisRanges.get(m), heatingRates.get(m)));
            }
        }

        return specs;
    }

    // Returns the named residue material, creating a placeholder if it has not
    // been parsed yet.
    private Material getResidueMat(FDSParseRecord refRec, String resName)
    {
        // An already known material is returned as is; otherwise a new placeholder is recorded in
        // both maps under this name.
        Material resMat = findObject(Material.class, resName);

        if (resMat == null)
        {
            resMat = new Material(resName);
            d_matPlaceholderMap.put(resName, resMat);
            d_placeholderRefMap.put(resName, refRec);
        }

        return resMat;
    }

    private ExSpec getResidueSpec(FDSParseRecord refRec, String resName)
    {
        // A null result means the species is unknown; the caller warns and skips it.
        return this.getContainer().getExSpecList().get(resName);
    }

    private IHeatBasedValue getRampableValue(FDSParseRecord rec,
            String valID, String rampID, IRampInput input, int fUnit) throws FDSRecordFormatException
    {
        IHeatBasedValue value;

        // The ramp ID is checked first, so a record giving both the ramp and the constant uses the
        // ramp.
        String valueRampID = rec.getString(rampID);
        if (valueRampID != null)
        {
            // The ramp is resolved with the expected input type and the unit of the value, and a
            // ramp that cannot be resolved fails the record.
            Ramp r = this.getParsingInfo().getRamp(valueRampID, input, fUnit, true);
            if (r == null)
                throw new FDSRecordFormatException(rec, Intl.intl("Invalid ramp specified."));

            value = new IHeatBasedValue.Custom(r);
        }
        else
        {
            UnitDouble udval = rec.getUnitDouble(valID, true);
            if (udval != null)
            {
                value = new IHeatBasedValue.Constant(udval);
            }
            else
            {
                // Neither field given leaves the property null.
                value = null;
            }
        }

        return value;
    }

    @Override
    public void postProcess() throws FDSRecordFormatException
    {
        // Pyrolysis is built for each material that process added, in parse order, using the
        // record kept for it.
        for (Map.Entry<FDSParseRecord, Material> parsedEntry : d_parsedMats.entrySet())
        {
            parsedEntry.getValue().setPyrolysis(this.getPyrolysis(parsedEntry.getKey()));
        }
        // The parent's post-processing runs only after every material has its pyrolysis set.
        super.postProcess();
    }
}
