/*
 * Turns PROP records into device models. process first renames legacy BEAD_ thermocouple fields,
 * then rejects records without an ID and ignores duplicate IDs. processProp then sends the record
 * to the spray, sprinkler-link, heat-link or smoke-link builder according to PART_ID and QUANTITY.
 * Each builder returns the model already cached under the same ID for its type. Otherwise it
 * builds one and registers it through addModel in the container, the per-type map and the combined
 * d_models map. Smoke models are queued in d_incompleteRecords so that postProcess can attach
 * their SPEC_ID species after the container's species list is available.
 */
package eltabex.io.fds.v7.parsers;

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
import eltabex.io.fds.v7.FDS7Const;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

/**
 * Handles PROP records and their interpretation into various types of device
 * models.
 */
public class PropParser extends AFDS7Parser {

    /**
     * The default PROP record.
     */
    private final static FDSParseRecord s_defPropRec =
        new FDSParseRecord(
                FDS7Const.getRecordSpecs().get("PROP"), true);

    /**
     * Maps PROP IDs to actual PROP records.
     */
    private final Map<String, FDSParseRecord> d_propMap =
        new HashMap<String, FDSParseRecord>();

    /**
     * Heat detector models attached to devices.
     */
    private final Map<String, HeatLinkModel> d_heatLinkModels =
        new HashMap<String, HeatLinkModel>();

    /**
     * Smoke detector models attached to devices.
     */
    private final Map<String, SmokeLinkModel> d_smokeLinkModels =
        new HashMap<String, SmokeLinkModel>();

    /**
     * Spray "models" attached to devices.
     */
    private final Map<String, SprayModel> d_sprayModels =
            new HashMap<String, SprayModel>();

    /**
     * Sprinkler link temperature models.
     */
    private final Map<String, SprinklerLinkModel> d_sprkLinkModels =
        new HashMap<String, SprinklerLinkModel>();

    /**
     * All device models, keyed by name.
     */
    private final Map<String, IDeviceModel> d_models =
        new HashMap<String, IDeviceModel>();

    /**
     * Device models which are incomplete and should be completed during
     * post-processing. The value is the incomplete device model, the key is
     * the record from which it was created.
     */
    private Map<FDSParseRecord, IDeviceModel> d_incompleteRecords =
            new LinkedHashMap<FDSParseRecord, IDeviceModel>();

    /**
     * Construct a PropParser.
     *
     * @param parsingInfo
     *            The context which this parser is operating in.
     */
    public PropParser(FDS7ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("PROP");
    }

    @Override
    public void getUnsupportedFields(String recordType,
            Map<String, String> fields) {
        // Each listed PROP field is added to the caller's map with the value UNSUPPORTED. Entries
        // already in the map under other keys are left untouched.
        fields.put("HEAT_TRANSFER_COEFFICIENT", "UNSUPPORTED");
        fields.put("MASS_FLOW_RATE", "UNSUPPORTED");

        fields.put("P0", "UNSUPPORTED");
        fields.put("PX", "UNSUPPORTED");
        fields.put("PXX", "UNSUPPORTED");

        fields.put("PDPA_END", "UNSUPPORTED");
        fields.put("PDPA_HISTOGRAM", "UNSUPPORTED");
        fields.put("PDPA_HISTOGRAM_CUMULATIVE", "UNSUPPORTED");
        fields.put("PDPA_HISTOGRAM_LIMITS", "UNSUPPORTED");
        fields.put("PDPA_HISTOGRAM_NBINS", "UNSUPPORTED");
        fields.put("PDPA_INTEGRATE", "UNSUPPORTED");
        fields.put("PDPA_M", "UNSUPPORTED");
        fields.put("PDPA_N", "UNSUPPORTED");
        fields.put("PDPA_NORMALIZE", "UNSUPPORTED");
        fields.put("PDPA_RADIUS", "UNSUPPORTED");
        fields.put("PDPA_START", "UNSUPPORTED");

        fields.put("SMOKEVIEW_PARAMETERS", "UNSUPPORTED");

        fields.put("SPRAY_PATTERN_BETA", "UNSUPPORTED");
        fields.put("SPRAY_PATTERN_MU", "UNSUPPORTED");
        fields.put("SPRAY_PATTERN_SHAPE", "UNSUPPORTED");
        fields.put("VELOCITY_COMPONENT", "UNSUPPORTED");
    }

    @Override
    protected void done() throws FDSRecordFormatException {
        // Adds no PROP-specific work and only delegates to the base parser.
        super.done();
    }

    @Override
    protected boolean process(FDSParseRecord rec)
        throws FDSRecordFormatException {
        //Convert thermocouple properties to new ones.
        Map<String, String> propNameUpgrades = new HashMap<String, String>();
        // The map from legacy to current names is rebuilt on every call. Each entry moves one
        // BEAD_ field to the name without the prefix.
        propNameUpgrades.put("BEAD_DIAMETER", "DIAMETER");
        propNameUpgrades.put("BEAD_EMISSIVITY", "EMISSIVITY");
        propNameUpgrades.put("BEAD_DENSITY", "DENSITY");
        propNameUpgrades.put("BEAD_SPECIFIC_HEAT", "SPECIFIC_HEAT");
        propNameUpgrades.put("BEAD_HEAT_TRANSFER_COEFFICIENT",
        "HEAT_TRANSFER_COEFFICIENT");

        // Example: a record with BEAD_DIAMETER=0.001 and no DIAMETER ends up with DIAMETER=0.001,
        // a cleared BEAD_DIAMETER and a conversion warning. If both names are present, the current
        // name keeps its value and only the legacy one is cleared.
        for (Map.Entry<String, String> entry : propNameUpgrades.entrySet()) {
            if (rec.contains(entry.getKey()) &&
                    !rec.contains(entry.getValue())) {
                rec.setValue(entry.getValue(), rec.get(entry.getKey()));
                // Clearing the legacy key after copying leaves the value under the current name
                // only.
                rec.setValue(entry.getKey(), null);
                addWarning(rec, String.format(Intl.intl(
                        "Legacy thermocouple property %s for record %s"),
                        entry.getKey(), "PROP"),
                        String.format(Intl.intl("Converted to %s"),
                                entry.getValue()));
            } else if (rec.contains(entry.getKey()) &&
                    rec.contains(entry.getValue())) {
                // Both names are present here, so the current field wins and the legacy value is
                // discarded with a warning.
                rec.setValue(entry.getKey(), null);
                addWarning(rec, String.format(Intl.intl(
                        "Legacy thermocouple property %s for record %s"),
                        entry.getKey(), "PROP"),
                        String.format(Intl.intl("Legacy record ignored"),
                                entry.getValue()));
            }
        }

        String id = (String) rec.get("ID");

        // A null or blank ID gives a warning. Returning false reports the record as not handled,
        // and the warning says it is moved to the additional records section.
        if (id == null || id.trim().equals("")) {
            addWarning(rec,
                    String.format(Intl.intl("%s has no ID."),
                            "PROP"),
                    String.format(Intl.intl(
                            "Adding %s to additional records section."),
                            "PROP"));
            return false;
        }

        // For a duplicate ID the first record stays in d_propMap and its models are kept.
        // Returning true marks the later record as handled even though nothing is built from it.
        if (d_propMap.containsKey(id)) {
            addWarning(rec, String.format(
                    Intl.intl("Duplicate %1$s ID found: %2$s"),
                    "PROP", id),
                    String.format(Intl.intl("Ignoring %s."),
                            "PROP"));
            return true;
        }

        // The record is stored before its type is examined. getProp therefore finds it even when
        // processProp recognises no model type and returns false.
        d_propMap.put(id, rec);

        return processProp(id, rec);
    }

    /**
     * Process an individual PROP record into the device models it describes.
     *
     * @param id
     *            The ID of the PROP.
     * @param rec
     *            The record to process.
     * @return True if the record described at least one device model.
     */
    protected boolean processProp(String id, FDSParseRecord rec)
        throws FDSRecordFormatException {

        // The PART_ID check and the QUANTITY check are independent. A record with both PART_ID and
        // a recognised QUANTITY builds two models, a spray model and a link model.
        boolean parsed = false;

        if (rec.contains("PART_ID")) {
            // This PROP is a spray model.
            parseSprayModel(rec);
            parsed = true;
        }

        // The SPOT OBSCURATION match ignores case, while the other three quantities must match
        // exactly. Any other QUANTITY builds no link model.
        String propType = (String) rec.get("QUANTITY", false);

        if (propType != null) {
            if (propType.equals("SPRINKLER LINK TEMPERATURE")) {
                // This PROP is describing sprinklers.
                parseSprinklerLinkModel(rec);
                parsed = true;
            } else if (propType.equals("LINK TEMPERATURE")) {
                // This PROP is describing a heat detector.
                parseHeatLinkModel(rec);
                parsed = true;
            } else if (propType.equalsIgnoreCase("SPOT OBSCURATION") ||
                    propType.equals("CHAMBER OBSCURATION")) {
                // This PROP is describing a smoke detector.
                parseSmokeLinkModel(rec);
                parsed = true;
            }
        }

        return parsed;
    }

    /**
     * Get a PROP record.
     *
     * @param propID
     *            The PROP to find.
     * @return The parsed PROP record.
     */
    public FDSParseRecord getProp(String propID) {
        // Returns null when no PROP was stored under the ID. Duplicates rejected by process are
        // never returned.
        return d_propMap.get(propID);
    }

    /**
     * Get the default PROP.
     * @return The default PROP.
     */
    public static FDSParseRecord getDefaultProp() {
        return s_defPropRec;
    }

    /**
     * Checks whether the given record is the default PROP.
     *
     * @param rec
     *            The record to check.
     * @return True if the given record is the default PROP.
     */
    public static boolean isDefaultProp(FDSParseRecord rec) {
        return s_defPropRec.equals(rec);
    }

    /**
     * Returns true if the given PROP is a definition of a model.
     *
     * @param propID
     *            The PROP.
     * @return True if the PROP is defining a model.
     */
    public boolean isModel(String propID) {
        // True only for PROPs that a builder turned into a model, looked up by the model's name. A
        // PROP that was only stored in d_propMap gives false.
        return d_models.containsKey(propID);
    }

    /**
     * The model is added to the container composite, flagged as added, and then indexed in both
     * the per-type map and the combined map. A later model with the same name replaces the earlier
     * one in the combined map.
     */
    private <T extends IDeviceModel> void addModel(Composite<T> mgr,
            Map<String, T> models, T model) {
        mgr.add(model);
        flagObjectAdded(model);
        models.put(model.getName(), model);
        d_models.put(model.getName(), model);
    }



    /**
     * Returning the cached model keeps a single HeatLinkModel per ID. Repeated calls do not add it
     * to the container twice.
     */
    protected HeatLinkModel parseHeatLinkModel(FDSParseRecord rec) {
        String id = (String) rec.get("ID");

        HeatLinkModel model = d_heatLinkModels.get(id);

        if (model != null) {
            return model;
        }

        // The initial temperature, activation temperature and RTI are read as unit values and
        // passed unchanged to the model constructor.
        UnitDouble initTemp = (UnitDouble) rec.get(
                "INITIAL_TEMPERATURE", true);
        UnitDouble actTemp = (UnitDouble) rec.get(
                "ACTIVATION_TEMPERATURE", true);
        UnitDouble rti = (UnitDouble) rec.get("RTI", true);

        model = new HeatLinkModel(id, rti, initTemp, actTemp);
        parseCustomFDSProps(model, rec);
        addModel(getContainer().getHeatLinkModels(), d_heatLinkModels,
                model);

        return model;
    }

    protected SmokeLinkModel parseSmokeLinkModel(FDSParseRecord rec) {
        String id = (String) rec.get("ID");

        SmokeLinkModel model = d_smokeLinkModels.get(id);

        if (model != null) {
            return model;
        }

        UnitDouble actObsc = (UnitDouble) rec.get(
                "ACTIVATION_OBSCURATION", true);

        // Example: a record that sets only ALPHA_C still selects the Cleary form. The other three
        // coefficients are then read with the same getDouble call as the one supplied.
        SmokeLinkModel.ISpec spec;
        // Any alpha/beta coefficient selects Cleary, otherwise Heskestad
        if (rec.contains("ALPHA_C")
                || rec.contains("ALPHA_E")
                || rec.contains("BETA_C")
                || rec.contains("BETA_E")) {
            spec = new SmokeLinkModel.Cleary(rec.getDouble("ALPHA_C", true),
                    rec.getDouble("BETA_C", true),
                    rec.getDouble("ALPHA_E", true),
                    rec.getDouble("BETA_E", true));
        } else {
            UnitDouble len = (UnitDouble)rec.get("LENGTH", true);
            spec = new SmokeLinkModel.Heskestad(len);
        }

        // The smoke species starts as null and is filled in by postProcess from the record's
        // SPEC_ID.
        model = new SmokeLinkModel(id, actObsc, null, spec);
        parseCustomFDSProps(model, rec);
        addModel(getContainer().getSmokeLinkModels(), d_smokeLinkModels,
                model);

        // We have to do some more work after smoke species have been
        // parsed.
        d_incompleteRecords.put(rec, model);

        // The record and model were queued above in insertion order, so postProcess resolves the
        // species in the order the records were parsed.
        return model;
    }

    protected SprinklerLinkModel parseSprinklerLinkModel(FDSParseRecord rec) {
        String id = (String) rec.get("ID");

        SprinklerLinkModel model = d_sprkLinkModels.get(id);

        if (model != null) {
            return model;
        }

        UnitDouble initTemp = (UnitDouble) rec.get(
                "INITIAL_TEMPERATURE", true);
        UnitDouble actTemp = (UnitDouble) rec.get(
                "ACTIVATION_TEMPERATURE", true);
        UnitDouble rti = (UnitDouble) rec.get("RTI", true);
        UnitDouble cfactor = (UnitDouble) rec.get("C_FACTOR", true);

        model = new SprinklerLinkModel(id, rti, initTemp, actTemp, cfactor);
        parseCustomFDSProps(model, rec);
        addModel(getContainer().getSprinklerLinkModels(), d_sprkLinkModels,
                model);

        return model;
    }

    /**
     * A missing PART_ID, or a PART_ID naming no known Particle, throws a format exception before
     * any model is created or registered.
     */
    protected SprayModel parseSprayModel(FDSParseRecord rec)
            throws FDSRecordFormatException {
        String id = (String) rec.get("ID");
        SprayModel model = d_sprayModels.get(id);
        if (model != null) {
            return model;
        }

        UnitDouble offset = (UnitDouble) rec.get("OFFSET", true);

        String partID = (String) rec.get("PART_ID", false);
        if (partID == null) {
            throw new FDSRecordFormatException(rec,
                    String.format(Intl.intl("%s was not specified."),
                            "PART_ID"));
        }

        Particle part = findObject(Particle.class, partID);
        if (part == null) {
            throw new FDSRecordFormatException(rec, String.format(Intl.intl(
                    "Particle %s could not be found."), partID));
        }

        // The jets, particle rate and flow rate are all resolved before the model exists. Any
        // exception from them therefore leaves no partial spray model in the maps.
        List<SprayModel.Jet> jets = parseJets(rec, id);

        int dropsPerSecond = rec.getInteger("PARTICLES_PER_SECOND",
                true);

        SprayModel.FlowRate flowRate = parseFlowRate(rec);

        model = new SprayModel(id, part, offset, flowRate, dropsPerSecond,
                jets);
        parseCustomFDSProps(model, rec);
        addModel(getContainer().getSprayModels(), d_sprayModels, model);
        return model;
    }

    /**
     * Counts the arguments that are not null, so countNonNull(k, null, q) returns 2.
     */
    private static <T> int countNonNull(T... vals) {
        int count = 0;
        for (T val : vals) {
            if (val != null) {
                ++count;
            }
        }

        return count;
    }

    private SprayModel.FlowRate parseFlowRate(FDSParseRecord rec)
            throws FDSRecordFormatException {
        SprayModel.FlowRate rate;
        TimeFunction timeFunc = parseTimeFunction(rec,
                "FLOW_TAU", "FLOW_RAMP");

        // Three forms are chosen in order. PRESSURE_RAMP gives a varying rate. Otherwise FLOW_RATE
        // gives an explicit rate. Otherwise K_FACTOR with OPERATING_PRESSURE gives a pressurized
        // rate. Every form shares the FLOW_TAU/FLOW_RAMP time function.
        if (rec.contains("PRESSURE_RAMP")) {
            String rName = rec.getString("PRESSURE_RAMP");

            // Pressure ramps use 12 as their default.
            Ramp pressureRamp = getParsingInfo().getRamp(rName,
                    SprayModel.VaryingFlowRate.DEF_RAMP_INPUT, UnitSystem.PIPE_PRESSURE, true);

            // The ramp is looked up with the varying-rate default input and the pipe-pressure
            // unit. A name that yields no ramp is a format error.
            if (pressureRamp == null) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl(
                        "The RAMP, \"%s\", does not exist."), rName));
            }

            UnitDouble kFactor = (UnitDouble) rec.get("K_FACTOR",
                    false);
            UnitDouble opPress = (UnitDouble) rec.get(
                    "OPERATING_PRESSURE", false);
            UnitDouble flowRate = (UnitDouble) rec.get("FLOW_RATE",
                    false);

            int count = countNonNull(kFactor, opPress, flowRate);

            // Example: K_FACTOR and FLOW_RATE without OPERATING_PRESSURE gives a count of 2 and is
            // accepted. K_FACTOR alone gives 1 and throws. Missing values reach the constructor as
            // null.
            if (count < 2) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl(
                        "Sprinklers and nozzles with varying pipe pressure "
                        + "must specify at least two of\nthese properties: "
                        + "%1$s, %2$s, and %3$s."), "K_FACTOR",
                        "OPERATING_PRESSURE", "FLOW_RATE"));
            }

            rate = new SprayModel.VaryingFlowRate(pressureRamp, opPress,
                    kFactor, flowRate, timeFunc);
        } else if (rec.contains("FLOW_RATE")) {
            // Here PRESSURE_RAMP is absent, so the explicit FLOW_RATE is used even if K_FACTOR or
            // OPERATING_PRESSURE are also set.
            UnitDouble flowRate = (UnitDouble) rec.get("FLOW_RATE",
                    false);
            rate = new SprayModel.ExplicitFlowRate(flowRate, timeFunc);
        } else {
            // With neither PRESSURE_RAMP nor FLOW_RATE, the rate comes from the K-factor and
            // operating pressure.
            UnitDouble kFactor = (UnitDouble) rec.get("K_FACTOR",
                    true);
            UnitDouble opPress = (UnitDouble) rec.get(
                    "OPERATING_PRESSURE", true);
            rate = new SprayModel.PressurizedFlowRate(opPress, kFactor,
                    timeFunc);
        }

        return rate;
    }

    private List<SprayModel.Jet> parseJets(FDSParseRecord rec, String id)
            throws FDSRecordFormatException {
        // With a table, each row becomes one jet. Columns 0 to 3 are angles, column 4 is a
        // velocity and column 5 is a flow fraction. The constructor receives them in the order 4,
        // 5, 2, 3, 0, 1. Columns beyond the sixth are ignored.
        if (rec.contains("SPRAY_PATTERN_TABLE")) {
            String tableID = (String) rec.get("SPRAY_PATTERN_TABLE");
            List<List<Double>> table = getParsingInfo().getTable(tableID);

            if (table == null) {
                throw new FDSRecordFormatException(rec, String.format(
                        Intl.intl("Table %s could not be found."), tableID));
            }

            List<SprayModel.Jet> jets =
                    new ArrayList<SprayModel.Jet>(table.size());
            double totalFlowFrac = 0;

            for (List<Double> row : table) {
                // Rows with fewer than six values are rejected before any column is read, which
                // avoids an index error.
                if (row.size() < 6) {
                    throw new FDSRecordFormatException(rec, String.format(
                            Intl.intl("%s must have 6 columns."),
                            "SPRAY_PATTERN_TABLE"));
                }

                double flowFrac = row.get(5);
                // Each fraction must lie within 0 to 1 on its own. The sum is checked after all
                // rows are read.
                if (flowFrac < 0 || flowFrac > 1) {
                    throw new FDSRecordFormatException(rec, Intl.intl(
                            "Flow fraction must be between 0 and 1 inclusive."));
                }
                
                SprayModel.Jet jet = new SprayModel.Jet(
                    SIUS.newud(row.get(4), UnitSystem.VELOCITY),
                    null, // Orifice diameter is not used in tables.
                    flowFrac,
                    SIUS.newud(row.get(2), UnitSystem.ANGLE),
                    SIUS.newud(row.get(3), UnitSystem.ANGLE),
                    SIUS.newud(row.get(0), UnitSystem.ANGLE),
                    SIUS.newud(row.get(1), UnitSystem.ANGLE));
                jets.add(jet);
                totalFlowFrac += flowFrac;
            }

            // The small tolerance absorbs rounding. Rows of 0.5 and 0.50001 sum to 1.00001 and
            // pass, while 0.5 and 0.5001 sum to 1.0001 and are rejected.
            if (totalFlowFrac > 1.00001) {
                throw new FDSRecordFormatException(rec, 
                        Intl.intl("Total flow fraction must be less than or "
                                + "equal to 1."));
            }

            return jets;
        } else {
            // Without a table a single jet with flow fraction 1.0 is built. Velocity and orifice
            // diameter are exclusive. If both are set, the orifice diameter is dropped with a
            // warning. If only the orifice diameter is set, the velocity is cleared so that the
            // orifice drives the jet.
            UnitDouble vel = (UnitDouble) rec.get(
                    "PARTICLE_VELOCITY", true);
            UnitDouble orificeDiam = rec.getUnitDouble(
                    "ORIFICE_DIAMETER", false);

            if (orificeDiam != null && rec.contains(
                    "PARTICLE_VELOCITY")) {
                addWarning(rec, String.format(Intl.intl(
                    "PROP %1$s specifies both %2$s and %3$s."), id,
                    "ORIFICE_DIAMETER",
                    "PARTICLE_VELOCITY"),
                    String.format(Intl.intl("Ignoring %s."),
                        "ORIFICE_DIAMETER"));
                orificeDiam = null;
            } else if (orificeDiam != null) {
                vel = null;
            }

            FDSArray<UnitDouble> angles = rec.getArray(
                    "SPRAY_ANGLE", true);

            SprayModel.Jet jet = null;

            // Two values pass positions (0,0) and (0,1). Four values pass (0,1), (1,1), (0,0),
            // (1,0), following the same four-angle order used for table rows.
            if (angles.getTotalLength() == 2) {
                jet = new SprayModel.Jet(vel, orificeDiam, 1.0,
                        angles.get(0, 0),
                        angles.get(0, 1));
            } else if (angles.getTotalLength() == 4) {
                jet = new SprayModel.Jet(vel, orificeDiam, 1.0,
                        angles.get(0, 1),
                        angles.get(1, 1),
                        angles.get(0, 0),
                        angles.get(1, 0));
            }

            // The single jet is returned in a fixed-size list.
            return Arrays.asList(jet);
        }
    }

    @Override
    public void postProcess() throws FDSRecordFormatException {
        // We need to complete some smoke models now...

        //Set smoke species to custom species if a species has been
        //specified.
        for (Map.Entry<FDSParseRecord, IDeviceModel> entr :
            d_incompleteRecords.entrySet()) {
            // Only smoke models are queued, and this check skips any other entry. The species list
            // is read from the container at this point, after all records have been processed.
            if (entr.getValue() instanceof SmokeLinkModel) {
                SmokeLinkModel model =
                    (SmokeLinkModel)entr.getValue();
                String specName = entr.getKey().getString(
                    "SPEC_ID", false);
                ExSpecList specs = getContainer().getExSpecList();
                ExSpec theSpec = specs.get(specName);
                // A SPEC_ID naming no species only gives a warning, and the model keeps its null
                // species. When SPEC_ID is absent, the lookup result is passed to setSmokeSpecies
                // as it is.
                if (theSpec == null && specName != null) {
                    addWarning(entr.getKey(),
                            String.format(Intl.intl(
                                "Could not find custom smoke species, \"%s.\""),
                                    specName),
                            String.format(Intl.intl("Tracking default smoke.")));
                } else {
                    model.setSmokeSpecies(theSpec);
                }
            }
        }

        // The base post-processing runs only after every queued smoke model has been completed.
        super.postProcess();
    }
}
