/*
 * Turns FDS 5 PROP records into device models. Each record with a non-blank ID not seen before is
 * stored by ID. If it names a particle it becomes a spray model, and its QUANTITY can also make it
 * a sprinkler-link, heat-link or smoke-link model. Built models go into the container's
 * collections and into a per-kind cache, so parsing the same ID again returns the existing object.
 * Particles, ramps and tables are looked up through the parsing info: a missing particle, ramp or
 * table throws FDSRecordFormatException, while milder problems only add warnings.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel.Cleary;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel.Heskestad;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel.ISpec;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel.ExplicitFlowRate;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel.FlowRate;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel.Jet;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel.PressurizedFlowRate;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel.VaryingFlowRate;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.v5.FDS5Const;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class PropParser extends AFDS5Parser {

    /**
     * One record built from the PROP record spec, shared by every parser instance and handed out
     * by getDefaultProp.
     */
    private static final FDSParseRecord s_defPropRec = new FDSParseRecord(FDS5Const.getRecordSpecs()
            .get("PROP"), true);

    /**
     * First PROP record seen for each ID. It drives the duplicate check in process and the lookups
     * in getProp.
     */
    private final Map<String, FDSParseRecord> d_propMap = new HashMap<String, FDSParseRecord>();

    /**
     * Caches filled only through addModel, keyed by the model's name and looked up by the record
     * ID. They let each parse method return the model it already built instead of building a
     * second one.
     */
    private final Map<String, HeatLinkModel> d_heatLinkModels = new HashMap<String, HeatLinkModel>();
    private final Map<String, SmokeLinkModel> d_smokeLinkModels = new HashMap<String, SmokeLinkModel>();
    private final Map<String, SprayModel> d_sprayModels = new HashMap<String, SprayModel>();
    private final Map<String, SprinklerLinkModel> d_sprkLinkModels = new HashMap<String, SprinklerLinkModel>();

    public PropParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("PROP");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
    }

    @Override
    protected void done() throws FDSRecordFormatException {
        super.done();
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        String id = (String) rec.get("ID");
        // Returning false leaves the record unhandled, which the warning text reports as moving it
        // to the additional records section.
        if (id == null || id.trim().equals("")) {
            addWarning(rec, String.format(Intl.intl("%s has no ID."), "PROP"), String.format(Intl
                    .intl("Adding %s to additional records section."), "PROP"));
            return false;
        }

        // A duplicate returns true, so it counts as handled but builds nothing; the first record
        // with that ID stays in effect.
        if (d_propMap.containsKey(id)) {
            addWarning(rec, String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), "PROP", id), String.format(Intl
                    .intl("Ignoring %s."), "PROP"));
            return true;
        }

        // The ID is registered before the models are built, so if processProp throws, the ID stays
        // taken and later duplicates are still ignored.
        d_propMap.put(id, rec);

        processProp(id, rec);

        return true;
    }

    /**
     * One record can produce both a spray model (when PART_ID is present) and one link model
     * chosen by QUANTITY. The method always returns true once it finishes without throwing.
     */
    protected boolean processProp(String id, FDSParseRecord rec) throws FDSRecordFormatException {
        if (rec.contains("PART_ID")) {
            parseSprayModel(rec);
        }

        // QUANTITY must match exactly, and case matters, except for spot obscuration, which is
        // taken in either case. Any other QUANTITY adds no link model.
        String propType = (String) rec.get("QUANTITY", false);
        if (propType != null) {
            if (propType.equals("SPRINKLER LINK TEMPERATURE")) {
                parseSprinklerLinkModel(rec);
            } else if (propType.equals("LINK TEMPERATURE")) {
                parseHeatLinkModel(rec);
            } else if (propType.equalsIgnoreCase("SPOT OBSCURATION") || propType.equals("CHAMBER OBSCURATION")) {
                parseSmokeLinkModel(rec);
            }
        }

        return true;
    }

    /**
     * @param propID
     * @return the PROP record uniquely identified by <code>propID</code>, or <code>null</code> if no such record
     *         exists.
     */
    public FDSParseRecord getProp(String propID) {
        return d_propMap.get(propID);
    }

    public static FDSParseRecord getDefaultProp() {
        return s_defPropRec;
    }

    /**
     * Adds the model to the container's collection, flags it as newly added, then caches it under
     * its name so the next lookup for that ID finds it.
     */
    private <T extends INamed> void addModel(Composite<T> mgr, Map<String, T> models, T model) {
        mgr.add(model);
        flagObjectAdded(model);
        models.put(model.getName(), model);
    }

    protected HeatLinkModel parseHeatLinkModel(FDSParseRecord rec) {
        String id = (String) rec.get("ID");
        HeatLinkModel model = d_heatLinkModels.get(id);
        if (model != null) {
            return model;
        }

        // A heat link has the same temperature and RTI fields as a sprinkler link but no C_FACTOR.
        UnitDouble initTemp = (UnitDouble) rec.get("INITIAL_TEMPERATURE", true);
        UnitDouble actTemp = (UnitDouble) rec.get("ACTIVATION_TEMPERATURE", true);
        UnitDouble rti = (UnitDouble) rec.get("RTI", true);

        model = new HeatLinkModel(id, rti, initTemp, actTemp);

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
        ExSpec smokeSpec = null;

        // An unknown SPEC_ID is not an error: the model gets a null species, and the warning says
        // default smoke is tracked.
        String specid = (String) rec.get("SPEC_ID", false);
        if (specid != null) {
            smokeSpec = findObject(ExSpec.class, specid);
            if (smokeSpec == null) {
                addWarning(rec, String.format(Intl.intl("Could not find custom smoke species, \"%s.\""), specid),
                    String.format(Intl.intl("Tracking default smoke.")));
            }
        }

        ISpec spec;
        // Any one of the four coefficients selects the Cleary model. For example, a record giving
        // only BETA_E still builds Cleary, and the other three come from getDouble with the flag
        // true. Only with none of the four is LENGTH read for Heskestad.
        if (rec.contains("ALPHA_C") || rec.contains("ALPHA_E") || rec.contains("BETA_C") || rec.contains("BETA_E")) {
            // Cleary Model
            spec = new Cleary(rec.getDouble("ALPHA_C", true), rec.getDouble("BETA_C", true), rec.getDouble("ALPHA_E",
                true), rec.getDouble("BETA_E", true));
        } else {
            UnitDouble len = (UnitDouble) rec.get("LENGTH", true);
            spec = new Heskestad(len);
        }

        model = new SmokeLinkModel(id, actObsc, smokeSpec, spec);

        addModel(getContainer().getSmokeLinkModels(), d_smokeLinkModels, model);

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

        addModel(getContainer().getSprinklerLinkModels(), d_sprkLinkModels, model);

        return model;
    }

    protected SprayModel parseSprayModel(FDSParseRecord rec) throws FDSRecordFormatException {
        String id = (String) rec.get("ID");
        // A cached model is returned before any validation, so the particle, table and ramp checks
        // run only the first time an ID is built.
        SprayModel model = d_sprayModels.get(id);

        // Previously read or already built and in use by something.
        // Return the already built model.
        if (model != null) {
            return model;
        }

        // Error checking and information extraction

        // Misc. Common Fields
        UnitDouble offset = (UnitDouble) rec.get("OFFSET", true);

        // Required Particle Exists?
        String partID = (String) rec.get("PART_ID", false);
        if (partID == null) {
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s was not specified."), "PART_ID"));
        }
        // The particle must already be known to the parsing info, so PART records have to be
        // parsed before this PROP is built.
        Particle part = getParsingInfo().findObject(Particle.class, partID);
        if (part == null) {
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("Particle %s could not be found."), partID));
        }

        List<Jet> jets = parseJets(rec, id);

        // When the PROP omits DROPLETS_PER_SECOND, a generic particle description can supply the
        // value. For example, a description holding 5000 gives 5000, while -1 there keeps the
        // value from getInteger with the flag true.
        int dropsPerSecond = rec.getInteger("DROPLETS_PER_SECOND", true);
        if (!rec.contains("DROPLETS_PER_SECOND")) {
            IParticleDesc pDesc = part.getDescription();
            if (pDesc instanceof GenericPartDesc) {
                GenericPartDesc pDescGeneric = (GenericPartDesc) pDesc;
                if (pDescGeneric.d_dropsPerSec != -1) {
                    dropsPerSecond = pDescGeneric.d_dropsPerSec;
                }
            }
        }

        // Without DT_INSERT on the PROP, the particle description's output setting is used.
        UnitDouble dtInsert = rec.getUnitDouble("DT_INSERT", false);
        if (dtInsert == null) {
            dtInsert = part.getDescription().getOutput().d_dtInsert;
        }

        FlowRate flowRate = parseFlowRate(rec);

        // Create Real Object
        model = new SprayModel(id, part, offset, flowRate, dropsPerSecond, dtInsert, jets);

        addModel(getContainer().getSprayModels(), d_sprayModels, model);

        return model;
    }

    /**
     * Counts the arguments that are not null; for example (kFactor, null, flowRate) gives 2.
     */
    private static <T> int countNonNull(T... vals) {
        int count = 0;
        for (T val : vals) {
            if (val != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks the flow model in priority order: PRESSURE_RAMP means varying pipe pressure, else
     * FLOW_RATE means an explicit rate, else K_FACTOR and OPERATING_PRESSURE give a pressurized
     * rate. All three share the time function read from FLOW_TAU and FLOW_RAMP.
     */
    private FlowRate parseFlowRate(FDSParseRecord rec) throws FDSRecordFormatException {
        TimeFunction timeFunc = parseTimeFunction(rec, "FLOW_TAU", "FLOW_RAMP");

        FlowRate rate;
        if (rec.contains("PRESSURE_RAMP")) {
            String rName = rec.getString("PRESSURE_RAMP");
            // The ramp is requested with pressure units and the varying flow rate's default input;
            // a null result means no ramp has that name.
            Ramp pressureRamp = getParsingInfo().getRamp(rName, SprayModel.VaryingFlowRate.DEF_RAMP_INPUT, UnitSystem.PRESSURE, true);
            if (pressureRamp == null) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("The RAMP, \"%s\", does not exist."),
                    rName));
            }
            UnitDouble kFactor = (UnitDouble) rec.get("K_FACTOR", false);
            UnitDouble opPress = (UnitDouble) rec.get("OPERATING_PRESSURE", false);
            UnitDouble flowRate = (UnitDouble) rec.get("FLOW_RATE", false);

            // With K_FACTOR and FLOW_RATE given but no OPERATING_PRESSURE, the count is 2 and the
            // null pressure is passed on to VaryingFlowRate; a single field throws.
            int count = countNonNull(kFactor, opPress, flowRate);
            if (count < 2) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl(""
                        + "Sprinklers and nozzles with varying pipe pressure must specify at least two of\n"
                        + "these properties: %1$s, %2$s, and %3$s."), "K_FACTOR", "OPERATING_PRESSURE", "FLOW_RATE"));
            }
            rate = new VaryingFlowRate(pressureRamp, opPress, kFactor, flowRate, timeFunc);

        } else if (rec.contains("FLOW_RATE")) {
            UnitDouble flowRate = (UnitDouble) rec.get("FLOW_RATE", false);
            rate = new ExplicitFlowRate(flowRate, timeFunc);

        } else { // Default case
            UnitDouble kFactor = (UnitDouble) rec.get("K_FACTOR", true);
            UnitDouble opPress = (UnitDouble) rec.get("OPERATING_PRESSURE", true);
            rate = new PressurizedFlowRate(opPress, kFactor, timeFunc);
        }
        return rate;
    }

    /**
     * Builds the jets either from SPRAY_PATTERN_TABLE, one jet per row, or as a single jet from
     * the record's own velocity, diameter and SPRAY_ANGLE fields.
     */
    private List<Jet> parseJets(FDSParseRecord rec, String id) throws FDSRecordFormatException {

        if (rec.contains("SPRAY_PATTERN_TABLE")) {
            String tableID = (String) rec.get("SPRAY_PATTERN_TABLE");
            List<List<Double>> table = getParsingInfo().getTable(tableID);

            if (table == null) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("Table %s could not be found."), tableID));
            }

            List<Jet> jets = new ArrayList<Jet>(table.size());
            double totalFlowFrac = 0;
            for (List<Double> row : table) {
                // Only the first six columns are read, so extra columns are ignored.
                if (row.size() < 6) {
                    throw new FDSRecordFormatException(rec, String.format(Intl
                            .intl("%s must have 6 columns."), "SPRAY_PATTERN_TABLE"));
                }
                // Column 5 is the row's flow fraction. Column 4 becomes the velocity, and columns
                // 2, 3, 0 and 1 become angles, all wrapped as SI values. Table jets never have an
                // orifice diameter.
                double flowFrac = row.get(5);
                if (flowFrac < 0 || flowFrac > 1) {
                    throw new FDSRecordFormatException(rec, Intl.intl("Flow fraction must be between 0 and 1 inclusive."));
                }

                Jet jet = new Jet(SIUS.newud(row.get(4), UnitSystem.VELOCITY), null, flowFrac, SIUS.newud(row.get(2), UnitSystem.ANGLE), SIUS
                        .newud(row.get(3), UnitSystem.ANGLE), SIUS.newud(row.get(0), UnitSystem.ANGLE), SIUS.newud(row
                        .get(1), UnitSystem.ANGLE));

                jets.add(jet);
                totalFlowFrac += flowFrac;
            }

            // Each fraction lies in [0, 1] but the sum may not exceed 1 beyond a small slack:
            // 1.000004 passes and 1.0001 throws. An empty table yields an empty jet list with no
            // error.
            if (totalFlowFrac > 1.00001) { // allow for rounding
                throw new FDSRecordFormatException(rec, Intl.intl("Total flow fraction must be less than or equal to 1."));
            }

            return jets;
        }

        // No jets table specified.
        UnitDouble vel = (UnitDouble) rec.get("DROPLET_VELOCITY", true);
        UnitDouble orificeDiam = rec.getUnitDouble("ORIFICE_DIAMETER", false);

        // Velocity and orifice diameter exclude each other. If both are written in the record, the
        // diameter is dropped with a warning. If only the diameter is given, the velocity read
        // with the flag true is cleared so the diameter decides.
        if (orificeDiam != null && rec.contains("DROPLET_VELOCITY")) {
            addWarning(rec, String.format(Intl
                    .intl("PROP %1$s specifies both %2$s and %3$s."), id, "ORIFICE_DIAMETER",
                "DROPLET_VELOCITY"), String.format(Intl.intl("Ignoring %s."), "ORIFICE_DIAMETER"));
            orificeDiam = null;
        } else if (orificeDiam != null) {
            vel = null;
        }

        // The single jet carries the whole flow (fraction 1) and uses the first two SPRAY_ANGLE
        // entries.
        FDSArray<UnitDouble> angles = rec.getArray("SPRAY_ANGLE", true);

        return Arrays.asList(new Jet(vel, orificeDiam, 1, angles.get(0), angles.get(1)));
    }

}
