/*
 * Turns SPEC records into species in the container's species list, and notes whether any REAC
 * record appeared. For each SPEC, process either reuses a predefined species already in the list,
 * builds one from the predefined template, or creates a primitive species, and then fills in the
 * common settings. Plain primitive species have their properties read directly. Predefined and
 * lumped species instead have their extra fields and ramps stored as custom FDS properties, with a
 * warning. Lumped records are kept until postProcess, when every species exists and compositions
 * can be resolved. done adds either implicit or air species depending on the reaction flag.
 */
package eltabex.io.fds.v7.parsers;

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
import eltabex.io.fds.v7.renderers.FDSNameMap;
import eltabex.io.fds.v7.renderers.PinConnectionRenderer;
import eltabex.io.fds.v7.renderers.RampRenderer;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

/**
 * Parsing records that describes chemical substances and their transport properties.
 */
public class ExSpecParser extends AFDS7Parser {

    private int d_specIx;
    /**
     * Set by any REAC record; done reads it to choose which extra species to add to the list.
     */
    private boolean d_isReactionDefined;
    /**
     * Species accepted by process, in the order they were seen; used for duplicate-ID checks,
     * index lookup in getSpec and the background check in postProcess.
     */
    private final List<ExSpec> d_parsedSpecs;
    /**
     * Records that took the lumped-or-predefined branch in process, mapped to their species;
     * insertion order is kept, so postProcess resolves compositions in file order.
     */
    private final Map<FDSParseRecord, ExSpec> d_lumpedSpecs;

    /**
     * Creates a ExSpecParser object
     * @param parsingInfo Information about the parsing of a particular FDS file.
     */
    public ExSpecParser(final FDS7ParsingInfo parsingInfo) {
        super(parsingInfo);

        d_specIx = 0;
        d_isReactionDefined = false;
        d_parsedSpecs = new ArrayList<>();
        d_lumpedSpecs = new LinkedHashMap<>();
    }

    /**
     * Adds a list of records of types that can be processed by this parser
     * @param types A list of record types that can be processed by this parser.
     */
    @Override
    public void getRecordTypes(final Set<String> types) {
        // Nothing from a REAC record is read here except its presence, which sets the reaction
        // flag.
        types.add("SPEC");
        types.add("REAC");
    }

    /**
     * Gets fields that cannot yet be processed, together with the reason for their being unsupported.
     * @param type Gets unsupported fields of records with this type.
     * @param unsupportedFields A map returning unsupported fields and the reason they are unsupported.
     */
    @Override
    public void getUnsupportedFields(final String type, final Map<String, String> unsupportedFields) {

        // The same set is reported for SPEC and REAC alike; the type argument is not consulted.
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

    /**
     * Gets a specified specie
     * @param ix index of the specie
     * @return ExSpec object representing the specie
     */
    public ExSpec getSpec(final int ix) {
        // Indexes follow the order in which process accepted species; an index past the end gives
        // null instead of an exception.
        if (ix >= d_parsedSpecs.size()) {
            return null;
        }
        return d_parsedSpecs.get(ix);
    }

    /**
     * Process an individual record.
     * @param rec The record to be processed.
     * @return true if the record was successfully processed, false otherwise.
     * @throws FDSRecordFormatException
     */
    @Override
    public boolean process(final FDSParseRecord rec) throws FDSRecordFormatException {

        // A REAC record only sets the flag and counts as processed; none of the SPEC checks below
        // apply to it.
        if (rec.getType().equals("REAC")) {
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
        // A duplicate is an ID already in the list whose species was also added by this parser; a
        // species put in the list another way is not a duplicate and can be reused below.
        if (specs.get(id) != null && d_parsedSpecs.contains(specs.get(id))) {
            addWarning(rec, Intl.intl("Unable to process SPEC record: Duplicate ID"),
                    Intl.intl("SPEC Record Ignored"));
            return false;
        }

        ExSpec spec;
        // A predefined ID reuses the list's existing instance when there is one, otherwise a new
        // copy of the predefined template; any other ID starts as a primitive species.
        if (predef) {
            if (specs.contains(ExSpecList.getPredefinedSpecies(id))) {
                spec = specs.get(id);
            } else {
                spec = new ExSpec(ExSpecList.getPredefinedSpecies(id));
            }
        } else {
            spec = new ExSpec(id, ExSpec.TYPE_PRIMITIVE);
        }

        spec.setFYI(rec.getString("FYI", false));
        if (rec.contains("MASS_FRACTION_0")) {
            spec.setMassFrac0(rec.getDouble("MASS_FRACTION_0"));
        }

        // A missing key maps to AUTO, so the three rule values stand for given true, given false
        // and not given.
        if (rec.contains("LUMPED_COMPONENT_ONLY")){
            boolean rule = rec.getBoolean("LUMPED_COMPONENT_ONLY");
            if (rule){
                spec.setLumpedComponentOnlyRule(ExSpec.LUMPED_RULE.TRUE);
            }else{
                spec.setLumpedComponentOnlyRule(ExSpec.LUMPED_RULE.FALSE);
            }
        }else{
            spec.setLumpedComponentOnlyRule(ExSpec.LUMPED_RULE.AUTO);
        }

        spec.setIsBackgroundSpec(rec.getBoolean("BACKGROUND", true));

        // Any one of these three fields makes the species lumped; lumped and predefined species
        // skip the direct reads below and go through parsePrimforAdvanced instead.
        boolean isLumped = rec.contains("MASS_FRACTION") || rec.contains("VOLUME_FRACTION") || rec.contains("SPEC_ID");
        if (!isLumped && !predef) {
            if (!predef) {
                spec.setType(ExSpec.TYPE_PRIMITIVE);
                ExSpec.PrimitiveParams primParams = spec.getPrimParams();

                // Non-Droplet
                Variant diffusivity = getRampableValue(rec, "DIFFUSIVITY", "RAMP_D", RampInputs.HEAT,
                        UnitSystem.DIFFUSION);
                // getRampableValue gives null when neither the value nor its ramp is present, so
                // the species keeps its current setting.
                if (diffusivity != null) {
                    primParams.setDiffusivity(diffusivity);
                }
                Variant viscosity = getRampableValue(rec, "VISCOSITY", "RAMP_MU", RampInputs.HEAT,
                        UnitSystem.VISCOSITY);
                if (viscosity != null) {
                    primParams.setViscosity(viscosity);
                }
                if (rec.contains("SIGMALJ")) {
                    primParams.setSigmaLJ(rec.getDouble("SIGMALJ", true), true);
                }
                if (rec.contains("EPSILONKLJ")) {
                    primParams.setEpsilonKLJ(rec.getDouble("EPSILONKLJ", true), true);
                }
                if (rec.contains("RADCAL_ID")) {
                    primParams.setRadCalSurrogate(rec.getString("RADCAL_ID", true));
                }
                // The three solid-phase values are stored only when AEROSOL is true.
                boolean aerosol = rec.getBoolean("AEROSOL", true);
                if (aerosol) {
                    primParams.setAerosol(aerosol);
                    primParams.setDensitySolid(rec.getUnitDouble("DENSITY_SOLID", true));
                    primParams.setConductivitySolid(rec.getUnitDouble("CONDUCTIVITY_SOLID", true));
                    primParams.setMeanDiameter(rec.getUnitDouble("MEAN_DIAMETER", true));
                }

                // Gas and liquid
                Variant specHeat = getRampableValue(rec, "SPECIFIC_HEAT", "RAMP_CP", RampInputs.TIME, UnitSystem.SPEC_HEAT);
                if (specHeat != null) {
                    primParams.setSpecHeat(specHeat);
                }

                if (rec.contains("REFERENCE_TEMPERATURE")) {
                    primParams.setRefTemp(rec.getUnitDouble("REFERENCE_TEMPERATURE", true), true);
                }

                if (rec.contains("REFERENCE_ENTHALPY")) {
                    primParams.setRefEnthalpy(rec.getUnitDouble("REFERENCE_ENTHALPY", true));
                }

                if (rec.contains("DENSITY_LIQUID")) {
                    primParams.setDensityLiquid(rec.getUnitDouble("DENSITY_LIQUID", true));
                }

                Variant specHeatLiquid = getRampableValue(rec, "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L", RampInputs.TIME,
                        UnitSystem.SPEC_HEAT);
                if (specHeatLiquid != null) {
                    primParams.setSpecHeatLiquid(specHeatLiquid);
                }


                if (rec.contains("VAPORIZATION_TEMPERATURE")) {
                    primParams.setVapTemp(rec.getUnitDouble("VAPORIZATION_TEMPERATURE", true));
                }

                if (rec.contains("MELTING_TEMPERATURE")) {
                    primParams.setMeltingTemp(rec.getUnitDouble("MELTING_TEMPERATURE", true));
                }

                if (rec.contains("HEAT_OF_VAPORIZATION")) {
                    primParams.setHoVaporization(rec.getUnitDouble("HEAT_OF_VAPORIZATION", true));
                }

                if (rec.contains("ENTHALPY_OF_FORMATION")) {
                    primParams.setEoFormation(rec.getUnitDouble("ENTHALPY_OF_FORMATION", true));
                }

                if (rec.contains("H_V_REFERENCE_TEMPERATURE")) {
                    primParams.setHVRefTemp(rec.getUnitDouble("H_V_REFERENCE_TEMPERATURE", true));
                }

                // MW and FORMULA go on the species itself, not on its primitive parameters.
                if (rec.contains("MW")) {
                    spec.setMolecularWeight(rec.getUnitDouble("MW"));
                }

                if (rec.contains("FORMULA")) {
                    spec.setChemFormula(rec.getString("FORMULA", true));
                }
            }
        } else {
            // Held back until postProcess, which needs every species in the list before SPEC_ID
            // names can be resolved.
            d_lumpedSpecs.put(rec, spec);
        }

        // Runs for every species type and before parsePrimforAdvanced, which merges its own
        // properties with the set stored here.
        parseCustomFDSProps(spec, rec);

        // Save prim parameters for both predefined and lumped species
        if (isLumped || predef) {
            parsePrimforAdvanced(rec, spec, predef);
        }

        // The species is registered only after all of its fields have been set.
        addSpec(rec, spec);
        return true;
    }

    /**
     * Adds the species to the container list, reports it as added and records it as parsed here;
     * the last step is what makes a repeated ID count as a duplicate in process.
     */
    private void addSpec(final FDSParseRecord rec, final ExSpec spec) {
        ExSpecList specs = getContainer().getExSpecList();
        specs.add(spec);
        flagObjectAdded(spec);
        d_parsedSpecs.add(spec);
    }

    /**
     * Returns a ramp-backed Variant when the ramp field is present, a constant when only the value
     * field is present, and null when neither is. A ramp name that can't be resolved rejects the
     * record with FDSRecordFormatException and does not fall back to the constant.
     */
    private Variant getRampableValue(final FDSParseRecord rec, final String valueID, final String rampID, final IRampInput input, final int fdsUnit) throws FDSRecordFormatException {

        String valueRampID = rec.getString(rampID);
        Variant value;
        if (valueRampID != null) {
            Ramp ramp = getParsingInfo().getRamp(valueRampID, input, fdsUnit, true);
            if (ramp == null) {
                throw new FDSRecordFormatException(rec, Intl.intl("Invalid ramp specified."));
            }
            value = Variant.ramp(ramp);
        } else {
            UnitDouble unitValue = rec.getUnitDouble(valueID, true);
            if (unitValue != null) {
                value = Variant.constant(unitValue);
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Collects the primitive-property fields present on a predefined or lumped species, renders
     * each value with the current render settings and stores the results as custom FDS properties.
     * Referenced ramps are rendered as text and appended to the container's unprocessed records.
     * Each group adds its own warning when it is non-empty. The warning wording follows isPredef,
     * so a species that is both predefined and lumped gets the predefined message.
     */
    private void parsePrimforAdvanced(final FDSParseRecord rec, final ExSpec spec, final boolean isPredef) {
        // Lumped species -MW, FORMULA, DIFFUSIVITY, VISCOSITY, RAMP_D, RAMP_MU,SIGMALJ, EPSILONKLJ, RADCAL_ID
        // Lumped and primitive species - SPECIFIC_HEAT,RAMP_CP, REFERENCE_TEMPERATURE, REFERENCE_ENTHALPY
        // Droplet - DENSITY_LIQUID, RAMP_CP_L, VAPORIZATION_TEMPERATURE, MELTING_TEMPERATURE, HEAT_OF_VAPORIZATION,
        // ENTHALPY_OF_FORMATION, H_V_REFERENCE_TEMPERATURE, RADCAL_ID

        List<String> keys = new ArrayList<>();
        // Matches the non-ramp fields that process reads for primitive species, so none of them is
        // dropped for predefined or lumped species; the ramp fields are handled separately below.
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

        Map<String, String> props = new LinkedHashMap<>();
        // When there is no application instance, default render settings are used.
        FDSRenderProps renderer = EltaBex.getApp() != null ?
                EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
        for (String key : keys) {
            Object val = rec.get(key);
            if (val != null) {
                // A value whose key has no field in the record spec is skipped without a warning.
                FDSRecordSpec.Field field = rec.getSpec().fields.get(key);
                if (field != null) {
                    String strval = field.render(renderer, val);
                    collectCustomVal(props, strval);
                }
            }
        }

        if (!props.isEmpty()) {

            String problem;
            if (isPredef) {
                problem = Intl.intl("EltaBex does not support modifying predefined species.");
            } else {
                problem = Intl.intl("EltaBex does not support changing primitive parameters for lumped species.");
            }

            addWarning(rec, problem,
                    String.format(Intl.intl("Nonbasic fields used by Species %s moved to Advanced Records."), spec.getName()));
        }

        // Keyed by ramp name, so two fields that share one ramp cause it to be rendered only once.
        Map<String, Ramp> ramps = new LinkedHashMap<>();
        if (rec.contains("RAMP_D")) {
            String rampName = rec.getString("RAMP_D");
            // The name is wrapped in single quotes so it is written back as an FDS string value.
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
            ramps.put(rampName, getParsingInfo().getRamp(rampName, RampInputs.TIME, UnitSystem.SPEC_HEAT, true));
        }

        if (rec.contains("RAMP_CP_L")) {
            String rampName = rec.getString("RAMP_CP_L");
            props.put("RAMP_CP_L", "'" + rampName + "'");
            ramps.put(rampName, getParsingInfo().getRamp(rampName, RampInputs.TIME, UnitSystem.SPEC_HEAT, true));
        }

        if (!ramps.isEmpty()) {

            String problem;
            if (isPredef) {
                problem = Intl.intl("EltaBex does not support modifying predefined species.");
            } else {
                problem = Intl.intl("EltaBex does not support changing primitive parameters for lumped species.");
            }

            addWarning(rec, problem,
                    String.format(Intl.intl("Ramps used by Species %s moved to Additional Records."), spec.getName()));
            // The ramps are rendered with a fresh name map, and the text is appended to whatever
            // unprocessed-records text the container already holds, so earlier content is kept.
            FDSRenderProps renderProps = EltaBex.getApp() != null ?
                    EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
            FDSNameMap nameMap = new FDSNameMap();
            PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            RampRenderer.render(stringRenderer, ramps, pinConnRenderer);
            getParsingInfo().getContainer().setUnprocessedRecords(
                    getParsingInfo().getContainer().getUnprocessedRecords() + stringRenderer.toString());
        }

        // Merged with the properties set by parseCustomFDSProps rather than replacing them.
        CustomFDSProps primProps = CustomFDSProps.get(props);
        spec.setCustomFDSProps(CustomFDSProps.union(primProps, spec.getCustomFDSProps()));
    }

    /**
     * This method is called after last {@code process()} call.
     *
     * @throws FDSRecordFormatException
     */
    @Override
    protected void done() throws FDSRecordFormatException {
        // Runs after the last process call, so SPEC-defined species are already in the list; a
        // REAC record leads to implicit species, otherwise air species are added.
        if (d_isReactionDefined) {
            getContainer().getExSpecList().addImplicitSpecs();
        } else {
            getContainer().getExSpecList().addAirSpecs();
        }
    }

    /**
     * Post Processing after all the records have been parsed and objects are created.
     *
     * @throws FDSRecordFormatException
     */
    @Override
    public void postProcess() throws FDSRecordFormatException {
        // Unset all background specs if more than one is defined.
        List<ExSpec> backGroundSpecs = d_parsedSpecs.stream().filter(spec -> spec.isBackgroundSpec())
                .collect(Collectors.toList());
        // One claimant is left alone; with two or more, every claimant is cleared. For example, if
        // A and B both set BACKGROUND, neither remains a background species.
        if (backGroundSpecs.size() > 1) {
            for (ExSpec spec : backGroundSpecs) {
                spec.setIsBackgroundSpec(false);
            }
        }

        // Set lumped species composition
        ExSpecList specList = getContainer().getExSpecList();
        // Entries without SPEC_ID are skipped, because a composition can't be built without
        // species names; this covers predefined species and records that give only fractions.
        for (Map.Entry<FDSParseRecord, ExSpec> entry : d_lumpedSpecs.entrySet()) {
            if (!entry.getKey().contains("SPEC_ID")) {
                continue;
            }

            List<Double> composition = new ArrayList<>();
            List<String> species = new ArrayList<>();

            species = entry.getKey().getList("SPEC_ID", false);
            if (!entry.getKey().contains("SPEC_ID") ||
                    (entry.getKey().contains("MASS_FRACTION") || entry.getKey().contains("VOLUME_FRACTION"))) {
                int compositionType;
                // MASS_FRACTION takes precedence when both fraction lists are present; the mass
                // list selects type 2 and the volume list type 3.
                if (entry.getKey().contains("MASS_FRACTION")) {
                    composition = entry.getKey().getList("MASS_FRACTION", false);
                    compositionType = 2;
                } else {
                    composition = entry.getKey().getList("VOLUME_FRACTION", false);
                    compositionType = 3;
                }

                // An empty fraction list, or lists of unequal length, leave the composition unset
                // without a warning; for example, 3 SPEC_IDs with 2 mass fractions are skipped
                // entirely.
                if (composition.size() > 0 && species.size() == composition.size()) {
                    Map<ExSpec, Double> compositionMap = new LinkedHashMap<>();
                    for (int i = 0; i < composition.size(); i++) {
                        // An unknown name that is predefined is created and added to the list; any
                        // other unknown name is dropped, so the map can hold fewer entries than
                        // SPEC_ID lists.
                        ExSpec spec = specList.get(species.get(i));
                        if (spec == null) {
                            if (ExSpecList.isPredefinedSpecies(species.get(i))) {
                                spec = new ExSpec(ExSpecList.getPredefinedSpecies(species.get(i)));
                                specList.add(spec);
                            } else {
                                continue;
                            }
                        }
                        compositionMap.put(spec, composition.get(i));
                    }
                    entry.getValue().setComposition(compositionType, compositionMap);
                }
            } else {
                // user only defines SPEC_IDs: a single species makes up the whole composition
                if (species.size() > 1) {
                    // Only a warning is recorded here; the species itself is not changed in this
                    // branch.
                    addWarning(entry.getKey(), Intl.intl("Failed to parse lumped species parameters."),
                            String.format(Intl.intl("Species %s imported as a primitive species."), entry.getValue().getName()));
                } else {
                    Map<ExSpec, Double> compMap = new LinkedHashMap<>();
                    // An unknown predefined name is created and added on demand. Any other unknown
                    // name leaves the composition unset.
                    ExSpec compSpec = specList.get(species.get(0));
                    if (compSpec == null && ExSpecList.isPredefinedSpecies(species.get(0))) {
                        compSpec = new ExSpec(ExSpecList.getPredefinedSpecies(species.get(0)));
                        specList.add(compSpec);
                    }
                    if (compSpec != null) {
                        // For example, a lone SPEC_ID of X with no fractions gives the composition
                        // {X: 1.0}.
                        compMap.put(compSpec, 1.0);
                        entry.getValue().setComposition(ExSpec.TYPE_LUMPED_MASS, compMap);
                    }
                }
            }
        }
        // Called after this class's adjustments, so the superclass sees the final background flags
        // and compositions.
        super.postProcess();
    }

}
