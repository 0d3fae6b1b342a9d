/*
 * Turns PROP input records into device models (heat links, smoke links, sprinkler links and
 * sprays) and registers them with the shared container. Each record passes through process, which
 * renames legacy BEAD_ fields, rejects missing or repeated IDs and then hands the record to
 * processProp, which picks the model builders from PART_ID and QUANTITY. Built models are indexed
 * by ID both per kind and in one combined map. Smoke links are finished only in postProcess, after
 * all records are read, because their species is looked up by name then.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.TimeFunction;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

public class PropParser extends AFDS6Parser {

    /**
     * Shared by all parser instances; getDefaultProp hands out this one record and isDefaultProp
     * compares against it with equals.
     */
    private static final FDSParseRecord s_defPropRec = new FDSParseRecord(FDS6Const.getRecordSpecs().get("PROP"), true);

    /**
     * First record accepted for each non-blank ID; later records with the same ID never replace
     * it.
     */
    private final Map<String, FDSParseRecord> d_propMap = new HashMap<>();

    private final Map<String, HeatLinkModel> d_heatLinkModels = new HashMap<>();
    private final Map<String, SmokeLinkModel> d_smokeLinkModels = new HashMap<>();
    private final Map<String, SprayModel> d_sprayModels = new HashMap<>();
    private final Map<String, SprinklerLinkModel> d_sprkLinkModels = new HashMap<>();
    /**
     * Every model of any kind, keyed by name; a later model with the same name replaces the
     * earlier entry.
     */
    private final Map<String, IDeviceModel> d_models = new HashMap<>();

    /**
     * Smoke link models still waiting for their species; the linked map keeps them in parse order
     * for postProcess.
     */
    private Map<FDSParseRecord, IDeviceModel> d_incompleteRecords = new LinkedHashMap<>();


    public PropParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("PROP");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        unsupportedFields.put("HEAT_TRANSFER_COEFFICIENT", "UNSUPPORTED");
        unsupportedFields.put("MASS_FLOW_RATE", "UNSUPPORTED");
        unsupportedFields.put("P0", "UNSUPPORTED");
        unsupportedFields.put("PX", "UNSUPPORTED");
        unsupportedFields.put("PXX", "UNSUPPORTED");
        unsupportedFields.put("PDPA_END", "UNSUPPORTED");
        unsupportedFields.put("PDPA_HISTOGRAM", "UNSUPPORTED");
        unsupportedFields.put("PDPA_HISTOGRAM_CUMULATIVE", "UNSUPPORTED");
        unsupportedFields.put("PDPA_HISTOGRAM_LIMITS", "UNSUPPORTED");
        unsupportedFields.put("PDPA_HISTOGRAM_NBINS", "UNSUPPORTED");
        unsupportedFields.put("PDPA_INTEGRATE", "UNSUPPORTED");
        unsupportedFields.put("PDPA_M", "UNSUPPORTED");
        unsupportedFields.put("PDPA_N", "UNSUPPORTED");
        unsupportedFields.put("PDPA_NORMALIZE", "UNSUPPORTED");
        unsupportedFields.put("PDPA_RADIUS", "UNSUPPORTED");
        unsupportedFields.put("PDPA_START", "UNSUPPORTED");
        unsupportedFields.put("SMOKEVIEW_PARAMETERS", "UNSUPPORTED");
        unsupportedFields.put("SPRAY_PATTERN_BETA", "UNSUPPORTED");
        unsupportedFields.put("SPRAY_PATTERN_MU", "UNSUPPORTED");
        unsupportedFields.put("SPRAY_PATTERN_SHAPE", "UNSUPPORTED");
        unsupportedFields.put("VELOCITY_COMPONENT", "UNSUPPORTED");
    }

    @Override
    protected void done() throws FDSRecordFormatException {
        super.done();
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {

        // Older thermocouple properties used a BEAD_ prefix. If we find an old-style BEAD name,
        // we shift the value to the new name (or drop it if the new name is already set)
        // and add a warning to the log.
        Map<String,String> propNameUpgrades = new HashMap<>();
        propNameUpgrades.put("BEAD_DIAMETER", "DIAMETER");
        propNameUpgrades.put("BEAD_EMISSIVITY", "EMISSIVITY");
        propNameUpgrades.put("BEAD_DENSITY", "DENSITY");
        propNameUpgrades.put("BEAD_SPECIFIC_HEAT", "SPECIFIC_HEAT");
        propNameUpgrades.put("BEAD_HEAT_TRANSFER_COEFFICIENT", "HEAT_TRANSFER_COEFFICIENT");
        // Runs before the ID checks, so even a duplicate record that is then ignored gets its
        // legacy names converted and warned about.
        for (Map.Entry<String,String> entry: propNameUpgrades.entrySet()) {
            // Legacy name only: the value moves to the new name and the old field is cleared, so
            // it is not read twice.
            if (rec.contains(entry.getKey()) && !rec.contains(entry.getValue())) {
                rec.setValue(entry.getValue(), rec.get(entry.getKey()));
                rec.setValue(entry.getKey(), null);
                addWarning(rec,
                    String.format(Intl.intl("Legacy thermocouple property %s for record %s"), entry.getKey(), "PROP"),
                    String.format(Intl.intl("Converted to %s"), entry.getValue())
                );
            }
            else if (rec.contains(entry.getKey()) && rec.contains(entry.getValue())) {
                rec.setValue(entry.getKey(), null);
                addWarning(rec,
                    String.format(Intl.intl("Legacy thermocouple property %s for record %s"), entry.getKey(), "PROP"),
                    String.format(Intl.intl("Legacy record ignored"), entry.getValue())
                );
            }
        }

        String id = (String) rec.get("ID");
        if (id != null && ! id.trim().equals("")) {
            // Returning true treats the duplicate as handled, so it is dropped rather than kept as
            // an additional record.
            if (d_propMap.containsKey(id)) {
                addWarning(rec,
                    String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), "PROP", id),
                    String.format(Intl.intl("Ignoring %s."), "PROP")
                );
                return true;
            }
            else {
                d_propMap.put(id, rec);
                return processProp(id, rec);
            }
        }
        else {
            addWarning(rec,
                String.format(Intl.intl("%s has no ID."), "PROP"),
                String.format(Intl.intl("Adding %s to additional records section."), "PROP")
            );
            // False lets the record go to the additional records section, as the warning states.
            return false;
        }
    }

    /**
     * Returns true when at least one model was built. A record with PART_ID and a matching
     * QUANTITY builds both a spray model and a link model under the same ID.
     */
    protected boolean processProp(String id, FDSParseRecord rec) throws FDSRecordFormatException {
        boolean parsed = false;
        if (rec.contains("PART_ID")) {
            parseSprayModel(rec);
            parsed = true;
        }
        String propType = (String) rec.get("QUANTITY", false);
        if (propType != null) {
            if (propType.equals("SPRINKLER LINK TEMPERATURE")) {
                parseSprinklerLinkModel(rec);
                parsed = true;
            }
            else if (propType.equals("LINK TEMPERATURE")) {
                parseHeatLinkModel(rec);
                parsed = true;
            }
            else if (propType.equalsIgnoreCase("SPOT OBSCURATION") || propType.equals("CHAMBER OBSCURATION")) {
                parseSmokeLinkModel(rec);
                parsed = true;
            }
        }
        return parsed;
    }

    public FDSParseRecord getProp(String propID) {
        return d_propMap.get(propID);
    }

    public static FDSParseRecord getDefaultProp() {
        return s_defPropRec;
    }

    public static boolean isDefaultProp(FDSParseRecord rec) {
        return s_defPropRec.equals(rec);
    }

    public boolean isModel(String propID) {
        return d_models.containsKey(propID);
    }

    /**
     * Adds the model to the container's collection, flags it as added and indexes it by name in
     * both the per-kind map and d_models.
     */
    private <T extends IDeviceModel> void addModel(Composite<T> mgr, Map<String,T> models, T model) {
        mgr.add(model);
        flagObjectAdded(model);
        models.put(model.getName(), model);
        d_models.put(model.getName(), model);
    }

    protected HeatLinkModel parseHeatLinkModel(FDSParseRecord rec) {
        String id = (String) rec.get("ID");
        // Returns the model already built for this ID instead of creating and registering a second
        // one; the other builders do the same.
        HeatLinkModel model = d_heatLinkModels.get(id);
        if (model != null) {
            return model;
        }

        UnitDouble initTemp = (UnitDouble) rec.get("INITIAL_TEMPERATURE", true);
        UnitDouble actTemp = (UnitDouble) rec.get("ACTIVATION_TEMPERATURE", true);
        UnitDouble rti = (UnitDouble) rec.get("RTI", true);

        model = new HeatLinkModel(id, rti, initTemp, actTemp);
        parseCustomFDSProps(model, rec);
        addModel(getContainer().getHeatLinkModels(), d_heatLinkModels, model);
        return model;
    }

    protected SmokeLinkModel parseSmokeLinkModel(FDSParseRecord rec) {
        String id = (String) rec.get("ID");
        SmokeLinkModel model = d_smokeLinkModels.get(id);
        if (model != null) {
            return model;
        }

        UnitDouble actObsc = (UnitDouble) rec.get("ACTIVATION_OBSCURATION", true);
        SmokeLinkModel.ISpec spec;
        // Any one of the four ALPHA/BETA fields selects the Cleary form, and the rest are then
        // read the same way; with none present the Heskestad form uses LENGTH instead.
        if (rec.contains("ALPHA_C") || rec.contains("ALPHA_E") || rec.contains("BETA_C") || rec.contains("BETA_E")) {
            spec = new SmokeLinkModel.Cleary(
                rec.getDouble("ALPHA_C", true),
                rec.getDouble("BETA_C", true),
                rec.getDouble("ALPHA_E", true),
                rec.getDouble("BETA_E", true)
            );
        }
        else {
            UnitDouble len = (UnitDouble) rec.get("LENGTH", true);
            spec = new SmokeLinkModel.Heskestad(len);
        }

        // Built with no smoke species yet; postProcess fills it in once the named species can be
        // looked up.
        model = new SmokeLinkModel(id, actObsc, null, spec);
        parseCustomFDSProps(model, rec);
        addModel(getContainer().getSmokeLinkModels(), d_smokeLinkModels, model);

        // The custom species field may not have been parsed yet
        // so we place this model in a special list for handling later
        d_incompleteRecords.put(rec, model);

        return model;
    }

    protected SprinklerLinkModel parseSprinklerLinkModel(FDSParseRecord rec) {
        String id = (String) rec.get("ID");
        SprinklerLinkModel model = d_sprkLinkModels.get(id);
        if (model != null) {
            return model;
        }

        UnitDouble initTemp = (UnitDouble) rec.get("INITIAL_TEMPERATURE", true);
        UnitDouble actTemp = (UnitDouble) rec.get("ACTIVATION_TEMPERATURE", true);
        UnitDouble rti = (UnitDouble) rec.get("RTI", true);
        UnitDouble cfactor = (UnitDouble) rec.get("C_FACTOR", true);

        model = new SprinklerLinkModel(id, rti, initTemp, actTemp, cfactor);
        parseCustomFDSProps(model, rec);
        addModel(getContainer().getSprinklerLinkModels(), d_sprkLinkModels, model);

        return model;
    }

    protected SprayModel parseSprayModel(FDSParseRecord rec) throws FDSRecordFormatException {
        String id = (String) rec.get("ID");
        SprayModel model = d_sprayModels.get(id);
        if (model != null) {
            return model;
        }

        UnitDouble offset = (UnitDouble) rec.get("OFFSET", true);

        String partID = (String) rec.get("PART_ID", false);
        // Guards an explicit null from the record, since processProp only calls this when PART_ID
        // is present.
        if (partID == null) {
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s was not specified."), "PART_ID"));
        }
        // The particle must already be known to the parsing info by ID, otherwise the whole record
        // fails.
        Particle part = findObject(Particle.class, partID);
        if (part == null) {
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("Particle %s could not be found."), partID));
        }

        List<SprayModel.Jet> jets = parseJets(rec, id);

        int dropsPerSecond = rec.getInteger("PARTICLES_PER_SECOND", true);

        SprayModel.FlowRate flowRate = parseFlowRate(rec);

        model = new SprayModel(id, part, offset, flowRate, dropsPerSecond, jets);
        parseCustomFDSProps(model, rec);

        addModel(getContainer().getSprayModels(), d_sprayModels, model);
        return model;
    }

    /**
     * Counts the arguments that are not null, e.g. (k, null, rate) gives 2.
     */
    private static <T> int countNonNull(T...vals) {
        int count = 0;
        for (T val: vals) {
            if (val != null) count++;
        }
        return count;
    }

    /**
     * Picks the flow rate form in priority order: PRESSURE_RAMP, then FLOW_RATE, then K_FACTOR
     * with OPERATING_PRESSURE. The optional FLOW_TAU/FLOW_RAMP time function is attached to
     * whichever form is chosen.
     */
    private SprayModel.FlowRate parseFlowRate(FDSParseRecord rec) throws FDSRecordFormatException {
        // First, find out if we have any time-dependence, i.e. FLOW_TAU and/or FLOW_RAMP
        TimeFunction timeFunc = parseTimeFunction(rec, "FLOW_TAU", "FLOW_RAMP");

        // Next, determine what spec the user has given
        SprayModel.FlowRate rate;
        if (rec.contains("PRESSURE_RAMP")) {
            String rName = rec.getString("PRESSURE_RAMP");
            // The ramp is resolved with pipe pressure as its unit; a name that resolves to nothing
            // stops the record with an error.
            Ramp pressureRamp = getParsingInfo().getRamp(rName, SprayModel.VaryingFlowRate.DEF_RAMP_INPUT, UnitSystem.PIPE_PRESSURE, true);
            if (pressureRamp == null) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("The RAMP, \"%s\", does not exist."), rName));
            }

            UnitDouble kFactor = (UnitDouble) rec.get("K_FACTOR", false);
            UnitDouble opPress = (UnitDouble) rec.get("OPERATING_PRESSURE", false);
            UnitDouble flowRate = (UnitDouble) rec.get("FLOW_RATE", false);

            // Any two of the three suffice: K_FACTOR and FLOW_RATE gives count 2 and passes, while
            // K_FACTOR alone gives 1 and throws.
            int count = countNonNull(kFactor, opPress, flowRate);
            if (count < 2) {
                throw new FDSRecordFormatException(rec,
                    String.format(Intl.intl(
                        "Sprinklers and nozzles with varying pipe pressure must specify at least two of\n"+
                        "these properties: %1$s, %2$s, and %3$s."),
                        "K_FACTOR", "OPERATING_PRESSURE", "FLOW_RATE"));
            }
            rate = new SprayModel.VaryingFlowRate(pressureRamp, opPress, kFactor, flowRate, timeFunc);
        }
        else if (rec.contains("FLOW_RATE")) {
            UnitDouble flowRate = (UnitDouble) rec.get("FLOW_RATE", false);
            rate = new SprayModel.ExplicitFlowRate(flowRate, timeFunc);
        }
        else {
            UnitDouble kFactor = (UnitDouble) rec.get("K_FACTOR", true);
            UnitDouble opPress = (UnitDouble) rec.get("OPERATING_PRESSURE", true);
            rate = new SprayModel.PressurizedFlowRate(opPress, kFactor, timeFunc);
        }

        return rate;
    }

    /**
     * Builds one jet per SPRAY_PATTERN_TABLE row, or else a single jet from SPRAY_ANGLE carrying
     * the whole flow (fraction 1.0).
     */
    private List<SprayModel.Jet> parseJets(FDSParseRecord rec, String id) throws FDSRecordFormatException {
        if (rec.contains("SPRAY_PATTERN_TABLE")) {
            String tableID = (String) rec.get("SPRAY_PATTERN_TABLE");
            List<List<Double>> table = getParsingInfo().getTable(tableID);
            if (table == null) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("Table %s could not be found."), tableID));
            }

            List<SprayModel.Jet> jets = new ArrayList<>(table.size());
            double totalFlowFrac = 0;
            for (List<Double> row: table) {
                // Rows need at least six values; any columns beyond the sixth are not read.
                if (row.size() < 6) {
                    throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must have 6 columns."), "SPRAY_PATTERN_TABLE"));
                }

                double flowFrac = row.get(5);
                if (flowFrac < 0 || flowFrac > 1) {
                    throw new FDSRecordFormatException(rec, Intl.intl("Flow fraction must be between 0 and 1 inclusive."));
                }

                // Column 4 is the velocity and column 5 the flow fraction; columns 2 and 3 fill
                // the first angle pair and columns 0 and 1 the second pair.
                SprayModel.Jet jet = new SprayModel.Jet(
                    SIUS.newud(row.get(4), UnitSystem.VELOCITY), null, flowFrac,
                    SIUS.newud(row.get(2), UnitSystem.ANGLE),
                    SIUS.newud(row.get(3), UnitSystem.ANGLE),
                    SIUS.newud(row.get(0), UnitSystem.ANGLE),
                    SIUS.newud(row.get(1), UnitSystem.ANGLE)
                );
                jets.add(jet);
                totalFlowFrac += flowFrac;
            }
            // The small tolerance absorbs rounding in the sum: rows of 0.5 and 0.5000001 total
            // 1.0000001 and pass, while 0.6 and 0.5 total 1.1 and fail. An empty table totals 0
            // and yields no jets.
            if (totalFlowFrac > 1.00001) {
                throw new FDSRecordFormatException(rec, Intl.intl("Total flow fraction must be less than or equal to 1."));
            }
            return jets;
        }
        else {

            // particle velocity or orifice diameter
            UnitDouble vel = (UnitDouble) rec.get("PARTICLE_VELOCITY", true);
            UnitDouble orificeDiam = rec.getUnitDouble("ORIFICE_DIAMETER", false);
            // Uses rec.contains rather than vel, so only an explicitly written PARTICLE_VELOCITY
            // counts as a conflict; in that case the velocity is kept.
            if (orificeDiam != null && rec.contains("PARTICLE_VELOCITY")) {
                addWarning(rec,
                    String.format(Intl.intl("PROP %1$s specifies both %2$s and %3$s."), id, "ORIFICE_DIAMETER", "PARTICLE_VELOCITY"),
                    String.format(Intl.intl("Ignoring %s."), "ORIFICE_DIAMETER")
                );
                orificeDiam = null;
            }
            else if (orificeDiam != null) {
                // Orifice diameter alone is used in place of the velocity, so each jet carries at
                // most one of the two.
                vel = null;
            }

            // SPRAY_ANGLE
            FDSArray<UnitDouble> angles = rec.getArray("SPRAY_ANGLE", true);
            SprayModel.Jet jet = null;
            // Two values give a solid cone from the first pair; four values give a hollow cone,
            // with the second index of each pair passed before the first.
            if (angles.getTotalLength() == 2) {
                // --- Solid cone
                jet = new SprayModel.Jet(
                        vel, orificeDiam, 1.0,
                        angles.get(0,0),
                        angles.get(0,1)
                );
            }
            else if (angles.getTotalLength() == 4) {
                // --- Hollow cone
                jet = new SprayModel.Jet(
                        vel, orificeDiam, 1.0,
                        angles.get(0,1),
                        angles.get(1,1),
                        angles.get(0,0),
                        angles.get(1,0)
                );
            }

            return Arrays.asList(jet);
        }
    }

    @Override
    public void postProcess() throws FDSRecordFormatException {
        // Runs after all records are parsed, so species defined by any record, earlier or later,
        // can be found by name.
        for (Map.Entry<FDSParseRecord,IDeviceModel> entr: d_incompleteRecords.entrySet()) {
            if (entr.getValue() instanceof SmokeLinkModel) {
                SmokeLinkModel model = (SmokeLinkModel) entr.getValue();

                String specName = entr.getKey().getString("SPEC_ID", false);
                ExSpecList specs = getContainer().getExSpecList();
                ExSpec theSpec = specs.get(specName);

                // A named species that cannot be found produces a warning and leaves the model's
                // species as it was built; otherwise the lookup result is passed to
                // setSmokeSpecies, including when no SPEC_ID was given.
                if (theSpec == null && specName != null) {
                    addWarning(entr.getKey(),
                        String.format(Intl.intl("Could not find custom smoke species, \"%s.\""), specName),
                        String.format(Intl.intl("Tracking default smoke."))
                    );
                }
                else {
                    model.setSmokeSpecies(theSpec);
                }
            }
        }
        // The base class's post-processing runs only after every pending smoke link has been
        // handled.
        super.postProcess();
    }
}
