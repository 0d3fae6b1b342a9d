/*
 * Converts FDS 5 DEVC input records into device objects in the model's device container.
 * processDevc resolves a device ID and its PROP record, then picks a device kind from the QUANTITY
 * of the DEVC or PROP record and from PROP's PART_ID, and hands off to a builder for that kind,
 * which reads location, setpoint alarm and trip flags. When the ID came from the file, the new
 * device's output pins are named in the shared PinConnParser, and the device joins the container
 * unless existsStatus rejects it. Aspirator sampler records are queued while records are processed
 * and are linked to their aspirators in done(). Records that cannot be classified return false
 * after a warning.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.controls.LatchCtrl;
import eltabex.legacy_2012_1.domain.controls.NotOp;
import eltabex.legacy_2012_1.domain.devices.AlarmInfo;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.TripFlags;
import eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator;
import eltabex.legacy_2012_1.domain.devices.aspiration.AspiratorSampler;
import eltabex.legacy_2012_1.domain.devices.detectors.CableFailDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.IDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLink;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.hvac.HvacDevice;
import eltabex.legacy_2012_1.domain.devices.measurers.AABoxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.devices.measurers.FlowMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GasPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.InnerTempMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Thermocouple;
import eltabex.legacy_2012_1.domain.devices.sprayers.ASprayer;
import eltabex.legacy_2012_1.domain.devices.sprayers.Nozzle;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import eltabex.legacy_2012_1.domain.geom.AttachedPointLoc;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.hvac.HvacDuct;
import eltabex.legacy_2012_1.domain.hvac.HvacNode;
import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.signals.IDoubleOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.v5.common.GeomUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.unitsystem.SIUS;

public class DeviceParser extends AFDS5Parser {
    /**
     * Shared pin-connection parser: processDevc registers each output pin under the device ID
     * here, and the generic nozzle builder passes it on so the nozzle's input can be resolved by
     * name.
     */
    private final PinConnParser d_pinConns;
    /**
     * Source of PROP records and of the link and spray models built from them; every device kind
     * except the clock and HVAC devices reads at least part of its setup through it.
     */
    private final PropParser d_propParser;
    /**
     * DEVC records of aspirator samplers, added by parseAspiratorSampler and read by done(); the
     * DEVC_ID link to an aspirator is resolved only then.
     */
    private final List<FDSParseRecord> d_aspSamplerRecs = new ArrayList<FDSParseRecord>();

    /**
     * Both helper parsers are shared with other parsers, so a PROP record must be retrievable from
     * propParser by the time a DEVC naming it through PROP_ID is processed, or processDevc throws.
     */
    public DeviceParser(FDS5ParsingInfo parsingInfo, PinConnParser pinConns, PropParser propParser) {
        super(parsingInfo);
        d_pinConns = pinConns;
        d_propParser = propParser;
    }

    /**
     * Only DEVC records are claimed by this parser.
     */
    public void getRecordTypes(Set<String> types) {
        types.add("DEVC");
    }

    /**
     * Adds nothing, so no DEVC field is reported as unsupported here.
     */
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
    }

    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        return processDevc(rec);
    }

    /**
     * Links each queued sampler to its aspirator. The lookups read the container as it is when
     * done() runs, so they see every device added by that point.
     */
    protected void done() throws FDSRecordFormatException {
        for (FDSParseRecord rec : d_aspSamplerRecs) {
            String aspID = (String)rec.get("DEVC_ID");
            // Sampler records without DEVC_ID got their device from parseAspiratorSampler but are
            // attached to no aspirator.
            if (aspID == null)
                continue;
            String samplerID = (String)rec.get("ID");
            UnitDouble flowrate = (UnitDouble)rec.get("FLOWRATE", true);
            UnitDouble delay = (UnitDouble)rec.get("DELAY", true);
            AspiratorSampler sampler = (AspiratorSampler)getContainer().getDevices().get(samplerID);
            Aspirator asp = (Aspirator)getContainer().getDevices().get(aspID);
            // A DEVC_ID that names no device stops parsing with an exception rather than a
            // warning.
            if (asp == null)
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find aspirator: %s"), aspID));
            asp.setSamplerLine(new Aspirator.SamplerLine(sampler, flowrate, delay));
        }
    }

    /**
     * Picks the record that supplies QUANTITY: the DEVC record if it has one, otherwise the PROP
     * record, and null if neither has one. The qualifier keys then decide which fields the general
     * parseQuantity may read. A quantity taken from PROP gets null keys for MATL_ID, DUCT_ID and
     * NODE_ID, so those qualifiers are only ever read from a DEVC record.
     */
    private IQuantity parseQuantity(FDSParseRecord devcRec, FDSParseRecord propRec, String failAction, boolean quantityRequired, boolean throwError) throws FDSRecordFormatException {
        FDSParseRecord quantitySource = devcRec;
        String deviceType = (String)devcRec.get("QUANTITY", false);
        if (deviceType == null) {
            quantitySource = propRec;
            deviceType = (String)propRec.get("QUANTITY", false);
            if (deviceType == null) {
                return null;
            }
        }
        String quantKey, partIdKey, specIdKey, matlIdKey, ductIdKey, nodeIdKey;
        if (quantitySource.getType().equals("DEVC")) {
            quantKey = "QUANTITY";
            partIdKey = "PART_ID";
            specIdKey = "SPEC_ID";
            matlIdKey = "MATL_ID";
            ductIdKey = "DUCT_ID";
            nodeIdKey = "NODE_ID";
        }
        else {
            quantKey = "QUANTITY";
            partIdKey = "PART_ID";
            specIdKey = "SPEC_ID";
            matlIdKey = null;
            ductIdKey = null;
            nodeIdKey = null;
        }
        return parseQuantity(quantitySource, quantKey, partIdKey, specIdKey, matlIdKey, ductIdKey, nodeIdKey, 0, failAction, quantityRequired, throwError);
    }

    /**
     * Entry point for one DEVC record. It returns true when the record was consumed, and false
     * when the record is left to the additional records section after a warning. The existence
     * check at the end can also decide the result through convertToReturn.
     */
    protected boolean processDevc(final FDSParseRecord devcRec) throws FDSRecordFormatException {
        String fdsStat = (String)devcRec.get("STATISTICS", false);
        // A STATISTICS record counts as consumed, but no device is built or added for it.
        if (fdsStat != null) {
            return true; // we don't handle statistics. Ignore it.
        }

        boolean idFab = false;
        String id = (String)devcRec.get("ID");
        // A blank or missing ID gets a unique generated name. idFab then stops the pins from being
        // named below, so a generated name never appears as a connection name.
        if (id == null || id.trim().equals("")) {
            id = Util.getUniqueName(getContainer().getDevices(), Intl.intl("DEVC"));
            idFab = true;
        }

        FDSParseRecord propRec;
        String propID = (String)devcRec.get("PROP_ID");
        // With no PROP_ID the shared default PROP record stands in, so the builders below can
        // always read propRec. A PROP_ID that does not resolve is a hard error.
        if (propID == null) {
            propRec = PropParser.getDefaultProp();
        }
        else {
            propRec = d_propParser.getProp(propID);
            if (propRec == null) {
                throw new FDSRecordFormatException(devcRec, String.format(Intl.intl("PROP record, %s, could not be found."), propID));
            }
        }

        String deviceType = (String)devcRec.get("QUANTITY", false);
        if (deviceType == null) {
            deviceType = (String)propRec.get("QUANTITY", false);
            if (deviceType == null) {
                addWarning(devcRec, Intl.intl("The device type could not be determined from the DEVC or PROP record."), Intl.intl("Adding device to additional records section."));
                return false;
            }
        }

        // Order of the tests matters. A PROP record with PART_ID makes the device a sprayer
        // whatever its QUANTITY. After that come fixed QUANTITY strings, and only then the general
        // quantity lookup. "SPOT OBSCURATION" and "ASPIRATION" match in any case, while the other
        // fixed strings must match exactly.
        IDevice device = null;
        if (propRec.contains("PART_ID")) {
            device = parseSprayer(devcRec, propRec, id, deviceType);
        }
        else if (deviceType.equals("SPRINKLER LINK TEMPERATURE")) {
            device = parseSprinklerLink(devcRec, propRec, id);
        }
        else if (deviceType.equals("LINK TEMPERATURE")) {
            device = parseHeatDetector(devcRec, propRec, id);
        }
        else if (deviceType.equalsIgnoreCase("SPOT OBSCURATION") || deviceType.equals("CHAMBER OBSCURATION")) {
            device = parseSmokeDetector(devcRec, propRec, id);
        }
        else if (deviceType.equalsIgnoreCase("ASPIRATION")) {
            device = parseAspirator(devcRec, propRec, id);
        }
        else if (deviceType.equals("CABLE TEMPERATURE")) {
            device = parseCableMeasurer(devcRec, propRec, id);
        }
        else if (deviceType.startsWith("MASS FLOW") || deviceType.startsWith("HEAT FLOW") || deviceType.startsWith("VOLUME FLOW")) {
            device = parseFlowMeasurer(devcRec, propRec, id, deviceType);
        }
        else {
            IQuantity msr = parseQuantity(devcRec, propRec, Intl.intl("Adding to additional records section."), true, false);
            if (msr == null) {
                return false;
            }
            Quantity quant = msr.get();
            // The soot density test must come before the gas point filter. Otherwise soot density
            // records would always become plain gas point measurers and never aspirator samplers.
            // This test compares the whole IQuantity, species included, while the tests after it
            // compare only the Quantity kind.
            if (msr.equals(Quantity.SPEC_DENSITY.create(ExSpecList.MixFrac.SOOT.spec))) {
                device = parseSootDensityDevice(devcRec, propRec, id);
            }
            else if (quant.equals(Quantity.PATH_OBSCURATION)) {
                device = parsePathObscurationMeasurer(devcRec, propRec, id);
            }
            else if (quant.equals(Quantity.LAYER_HEIGHT)) {
                device = parseLayerInfoMeasurer(devcRec, propRec, id, true, false, false);
            }
            else if (quant.equals(Quantity.UPPER_TEMPERATURE)) {
                device = parseLayerInfoMeasurer(devcRec, propRec, id, false, true, false);
            }
            else if (quant.equals(Quantity.LOWER_TEMPERATURE)) {
                device = parseLayerInfoMeasurer(devcRec, propRec, id, false, false, true);
            }
            else if (quant.equals(Quantity.TIME)) {
                device = parseClock(devcRec, id);
            }
            else if (!GasPointMeasurer.getQuantityFilter().shouldFilter(msr.get())) {
                device = parseGasPointMeasurer(devcRec, propRec, id, msr);
            }
            else if (!SolidPointMeasurer.getQuantityFilter().shouldFilter(msr.get())) {
                device = parseSolidPointMeasurer(devcRec, propRec, id, msr);
            }
            else if (!AABoxMeasurer.getQuantityFilter().shouldFilter(msr.get())) {
                device = parseAABoxMeasurer(devcRec, propRec, id, msr);
            }
            else if (HvacDevice.isValidQuantity(msr)) {
                device = parseHvacDevc(deviceType, devcRec, msr, id);
            }
        }

        // Null also comes back from sprayers with no usable quantity or SETPOINT and from HVAC
        // quantities that need neither a duct nor a node.
        if (device == null) {
            addWarning(devcRec, Intl.intl("Unknown device type encountered."), Intl.intl("Adding device to additional records section."));
            return false;
        }

        if (!idFab && device instanceof ISignalSource) {
            ISignalSource source = (ISignalSource)device;
            // Every output pin of the device is registered under the same record ID, so later
            // references by that ID can find the pins.
            for (IOutPin pin : source.getOutputPins()) {
                final IOutPin finalPin = pin;
                d_pinConns.addOutputName(finalPin, id);
            }
            // A Timer also puts the shared clock's pin under its own ID.
            if (device instanceof Timer) {
                d_pinConns.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), id);
            }
        }

        // The shared Clock instance returned for a TIME device without SETPOINT is never added to
        // the container or checked for duplicates. The record still counts as consumed.
        if (device != Clock.INSTANCE) {
            int exists = existsStatus(devcRec, device, IDevice.class);
            if (exists != AFDS5Parser.VALID) {
                return convertToReturn(exists);
            }
            getContainer().getDevices().add(device);
            flagObjectAdded(device);
        }
        return true;
    }

    private IOutPin parseLatch(FDSParseRecord rec, IOutPin existing) {
        boolean latch = rec.getBoolean("LATCH", true);
        if (latch) {
            LatchCtrl ctrl = new LatchCtrl();
            if (!ctrl.getInputPin().canConnect(existing)) {
                return existing;
            }
            ctrl.getInputPin().connect(existing);
            return ctrl.getOutputPins().get(0);
        }
        return existing;
    }

    private IOutPin parseInvert(FDSParseRecord rec, IOutPin existing) {
        boolean initState = rec.getBoolean("INITIAL_STATE", true);
        if (initState) {
            NotOp op = new NotOp();
            if (!op.getInputPin().canConnect(existing)) {
                return existing;
            }
            op.getInputPin().connect(existing);
            return op.getOutputPins().get(0);
        }
        return existing;
    }

    /**
     * The XB box is required. The alarm unit comes from the measured quantity.
     */
    private IDevice parseAABoxMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, IQuantity msr) throws FDSRecordFormatException {
        UnitAABox box = parseAABox(devcRec, "DEVC", "XB", true);
        AABoxMeasurer msrr = new AABoxMeasurer(id, msr, box);
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * The last character after trimming gives the direction: '+' gives 0, '-' gives 1, anything
     * else gives 2. For example "VOLUME FLOW -" becomes quantity "VOLUME FLOW" with direction 1,
     * while "HEAT FLOW" keeps its text with direction 2.
     */
    private FlowMeasurer parseFlowMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, String deviceType) throws FDSRecordFormatException {
        String trimmed = deviceType.trim();
        byte flowDir;
        String quantity;
        switch (trimmed.charAt(trimmed.length() - 1)) {
            case '+':
                flowDir = 0;
                quantity = trimmed.substring(0, trimmed.length() - 1).trim();
                break;
            case '-':
                flowDir = 1;
                quantity = trimmed.substring(0, trimmed.length() - 1).trim();
                break;
            default:
                flowDir = 2;
                quantity = trimmed;
                break;
        }
        // An unknown quantity name, or one the flow filter rejects, throws the flow direction
        // message. An unrecognised trailing sign reaches here as part of the name.
        Quantity quant = getQuantityMap().getQuantity(quantity);
        if (quant == null || FlowMeasurer.getQuantityFilter().shouldFilter(quant)) {
            throw new FDSRecordFormatException(devcRec, Intl.intl("Invalid flow direction specified."));
        }
        // The measuring plane comes from XB, which must be flat along one axis, as
        // parseAARectangle requires.
        AARectangle rect = parseAARectangle(devcRec);
        FlowMeasurer msrr = new FlowMeasurer(id, quant.create(), rect, flowDir);
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * processDevc turns on exactly one of the three flags per call. The beam runs along the XB
     * segment, and an alarm is attached only to an enabled output, using that output pin's own
     * unit type.
     */
    private IDevice parseLayerInfoMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, boolean height, boolean upperTemp, boolean lowerTemp) throws FDSRecordFormatException {
        UnitLineSeg3D beam = parseLineSeg3D(devcRec, "DEVC", "XB", true);
        LayerMeasurer msrr = new LayerMeasurer(id, height, upperTemp, lowerTemp, beam);
        if (height) {
            msrr.getHeightInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getHeightInfo().getPin()));
        }
        if (upperTemp) {
            msrr.getUpperTempInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getUpperTempInfo().getPin()));
        }
        if (lowerTemp) {
            msrr.getLowerTempInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getLowerTempInfo().getPin()));
        }
        return msrr;
    }

    /**
     * The XB segment is required and becomes the beam whose obscuration is measured.
     */
    private PathObscurationMeasurer parsePathObscurationMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        UnitLineSeg3D beam = parseLineSeg3D(devcRec, "DEVC", "XB", true);
        final PathObscurationMeasurer obj = new PathObscurationMeasurer(id, beam);
        obj.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, obj.getQuantity().get()));
        return obj;
    }

    /**
     * The three overloads differ only in where the unit type comes from: an output pin, a
     * Quantity, or the bare code.
     */
    private static AlarmInfo parseAlarm(FDSParseRecord devcRec, IDoubleOutPin pin) {
        return parseAlarm(devcRec, pin.getUnitType());
    }

    private static AlarmInfo parseAlarm(FDSParseRecord devcRec, Quantity msr) {
        return parseAlarm(devcRec, msr.unitType);
    }

    /**
     * Without SETPOINT there is no alarm, and null is stored as the alarm info. A SETPOINT is read
     * as a value in the SI unit for the unit type, so SETPOINT=74 becomes 74 in that unit. The
     * trip flags come from the same record.
     */
    private static AlarmInfo parseAlarm(FDSParseRecord devcRec, int unitType) {
        Double val = devcRec.getDouble("SETPOINT", false);
        if (val == null) {
            return null;
        }
        Unit unit = SIUS.unit(unitType);
        UnitDouble setpoint = new UnitDouble(val, unit);
        return new AlarmInfo(setpoint, parseTripFlags(devcRec));
    }

    /**
     * Bit values: INITIAL_STATE adds 2 and LATCH adds 1. Both true gives 3, LATCH alone gives 1,
     * and neither gives 0.
     */
    private static int parseTripFlags(FDSParseRecord devcRec) {
        int tripFlags = 0;
        if (devcRec.getBoolean("INITIAL_STATE", true)) {
            tripFlags |= 2; // initially on
        }
        if (devcRec.getBoolean("LATCH", true)) {
            tripFlags |= 1; // latches
        }
        return tripFlags;
    }

    /**
     * All four cable properties come from the PROP record. Only location and trip flags come from
     * the DEVC record, and no SETPOINT alarm is read.
     */
    private CableFailDetector parseCableMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        CableFailDetector.CableInfo ci = new CableFailDetector.CableInfo(propRec.getUnitDouble("CABLE_MASS_PER_LENGTH", true), propRec.getUnitDouble("CABLE_FAILURE_TEMPERATURE", true), propRec.getUnitDouble("CABLE_DIAMETER", true), propRec.getUnitDouble("CABLE_JACKET_THICKNESS", true));

        FreePointLoc loc = parseFreePointLoc(devcRec);
        CableFailDetector cm = new CableFailDetector(id, loc, ci);
        cm.setTripFlags(parseTripFlags(devcRec));
        return cm;
    }

    /**
     * The bypass flow rate is read from the DEVC record, not from PROP. Samplers are attached
     * later, in done().
     */
    private Aspirator parseAspirator(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        final UnitDouble bypassFlowrate = (UnitDouble)devcRec.get("BYPASS_FLOWRATE", true);
        final FreePointLoc loc = parseFreePointLoc(devcRec);
        Aspirator asp = new Aspirator(id, bypassFlowrate, loc);
        asp.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, asp.getQuantity().get()));
        return asp;
    }

    /**
     * The record is queued after the sampler is built, so done() can look the sampler up by the
     * record's ID and link it through DEVC_ID.
     */
    private AspiratorSampler parseAspiratorSampler(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        final FreePointLoc loc = parseFreePointLoc(devcRec);
        AspiratorSampler sampler = new AspiratorSampler(id, loc);
        sampler.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, sampler.getQuantity().get()));
        d_aspSamplerRecs.add(devcRec);
        return sampler;
    }

    private IDevice parseSootDensityDevice(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        // FLOWRATE, DELAY or DEVC_ID mark the record as an aspirator sampler
        if (!devcRec.contains("FLOWRATE") && !devcRec.contains("DELAY") && !devcRec.contains("DEVC_ID")) {
            // With no sampler markers present, a soot density DEVC is an ordinary gas point
            // measurer with the same soot quantity.
            return parseGasPointMeasurer(devcRec, propRec, id, Quantity.SPEC_DENSITY.create(ExSpecList.MixFrac.SOOT.spec));
        }
        return parseAspiratorSampler(devcRec, propRec, id);
    }

    /**
     * With no SETPOINT on a TIME record the shared Clock instance comes back, so processDevc
     * neither adds it nor checks it for duplicates. With a SETPOINT a new Timer gets that value as
     * its setpoint, plus a value built by TripFlags.initiallyOn from the parsed flag bits.
     */
    private IDevice parseClock(FDSParseRecord devcRec, String id) {
        AlarmInfo ai = parseAlarm(devcRec, Quantity.TIME);
        if (ai == null) {
            return Clock.INSTANCE;
        }
        return new Timer(id, ai.setpoint, TripFlags.initiallyOn(ai.tripFlags));
    }

    private IDevice parseGasPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, IQuantity msr) throws FDSRecordFormatException {
        FreePointLoc loc = parseFreePointLoc(devcRec);

        // A thermocouple takes its bead diameter, emissivity, density and specific heat from the
        // PROP record. Every other gas quantity needs only the point location.
        if (msr.get().equals(Quantity.THERMOCOUPLE)) {
            Thermocouple msrr = new Thermocouple(id, propRec.getUnitDouble("BEAD_DIAMETER", true), propRec.getDouble("BEAD_EMISSIVITY", true), propRec.getUnitDouble("BEAD_DENSITY", true), propRec.getUnitDouble("BEAD_SPECIFIC_HEAT", true), loc);

            msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
            return msrr;
        }
        GasPointMeasurer msrr = new GasPointMeasurer(id, msr, loc);
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * Solid point measurers must face a surface, so parseAttachedPointLoc requires IOR. DEPTH is
     * read from the DEVC record, while characteristic velocity and gauge temperature come from
     * PROP. The ObjectQuantity cast expects any quantity accepted by SolidDensityMeasurer's filter
     * to arrive as an ObjectQuantity.
     */
    private IDevice parseSolidPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, IQuantity msr) throws FDSRecordFormatException {
        AttachedPointLoc loc = parseAttachedPointLoc(devcRec);
        SolidPointMeasurer msrr;
        if (msr.get().equals(Quantity.INSIDE_WALL_TEMPERATURE)) {
            msrr = new InnerTempMeasurer(id, devcRec.getUnitDouble("DEPTH", true), loc);
        }
        else if (msr.get().equals(Quantity.PRESSURE_COEFFICIENT)) {
            msrr = new PressureCoeffMeasurer(id, propRec.getUnitDouble("CHARACTERISTIC_VELOCITY", true), loc);
        }
        else if (msr.get().equals(Quantity.GAUGE_HEAT_FLUX)) {
            msrr = new GaugeHeatFluxMeasurer(id, propRec.getUnitDouble("GAUGE_TEMPERATURE", true), loc);
        }
        else if (!SolidDensityMeasurer.getQuantityFilter().shouldFilter(msr.get())) {
            msrr = new SolidDensityMeasurer(id, (ObjectQuantity)msr, devcRec.getUnitDouble("DEPTH", true), loc);
        }
        else {
            msrr = new SolidPointMeasurer(id, msr, loc);
        }

        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * Reached whenever the PROP record has PART_ID. A sprinkler link temperature gives a
     * sprinkler, CONTROL gives a nozzle driven by another device, and any other quantity gives a
     * sprinkler triggered by a measured quantity.
     */
    private ASprayer parseSprayer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, String quantity) throws FDSRecordFormatException {
        if (quantity.equals("SPRINKLER LINK TEMPERATURE")) {
            return parseSprinkler(devcRec, propRec, id);
        }
        if (quantity.equals("CONTROL")) {
            return parseGenericNozzle(devcRec, propRec, id);
        }
        return parseMeasuringNozzle(devcRec, propRec, id);
    }

    private Sprinkler parseSprinkler(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        SprinklerLinkModel linkModel = d_propParser.parseSprinklerLinkModel(propRec);
        SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
        FreePointLoc loc = parseFreePointLoc(devcRec);

        // The link model comes from PROP, but INITIAL_STATE and LATCH are read from the DEVC
        // record.
        Sprinkler.LinkModel linkMod = new Sprinkler.TraditionalModel(linkModel, devcRec.getBoolean("INITIAL_STATE", true), devcRec.getBoolean("LATCH", true));

        return new Sprinkler(id, sprayModel, linkMod, loc);
    }

    private Nozzle parseGenericNozzle(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
        FreePointLoc loc = parseFreePointLoc(devcRec);

        final Nozzle nozzle = new Nozzle(id, sprayModel, loc);
        // The nozzle's input is not wired here. The DEVC_ID and CTRL_ID field names and the shared
        // connection parser go to markSingleInputForRetrieval instead.
        markSingleInputForRetrieval(devcRec, nozzle, d_pinConns, "DEVC_ID", "CTRL_ID");
        return nozzle;
    }

    private ASprayer parseMeasuringNozzle(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        SprayModel sprayModel = d_propParser.parseSprayModel(propRec);

        // doesn't work like an outgoing device, so we don't specify the "quantity" as a useful string.
        IQuantity msr = parseQuantity(devcRec, propRec, "", false, false);
        // Null is returned, not an exception, when no quantity is found or the sprinkler quantity
        // filter rejects it. processDevc then files the record under additional records with a
        // warning.
        if (msr == null || Sprinkler.QuantityModel.getQuantityFilter().shouldFilter(msr.get())) {
            return null;
        }

        // A SETPOINT is required here. Its unit comes from the measured quantity, so the trigger
        // value is compared in the same unit type as the measurement.
        Double setPoint = (Double)devcRec.get("SETPOINT", true);
        if (setPoint == null) {
            return null;
        }
        UnitDouble setPointU = new UnitDouble(setPoint, SIUS.unit(msr.get().unitType));
        FreePointLoc loc = parseFreePointLoc(devcRec);

        Sprinkler.LinkModel linkMod = new Sprinkler.QuantityModel(msr, setPointU, devcRec.getBoolean("INITIAL_STATE", true), devcRec.getBoolean("LATCH", true));

        return new Sprinkler(id, sprayModel, linkMod, loc);
    }

    /**
     * The activation model comes from PROP, and the location and trip flags come from the DEVC
     * record.
     */
    private SprinklerLink parseSprinklerLink(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        final SprinklerLinkModel model = d_propParser.parseSprinklerLinkModel(propRec);
        final FreePointLoc loc = parseFreePointLoc(devcRec);
        final SprinklerLink link = new SprinklerLink(id, model, loc);
        link.setTripFlags(parseTripFlags(devcRec));
        return link;
    }

    /**
     * Same pattern as the heat and sprinkler link builders: model from PROP, location and trip
     * flags from DEVC.
     */
    private IDetector parseSmokeDetector(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        final SmokeLinkModel model = d_propParser.parseSmokeLinkModel(propRec);
        final FreePointLoc loc = parseFreePointLoc(devcRec);
        final IDetector det = new SmokeDetector(id, model, loc);
        det.setTripFlags(parseTripFlags(devcRec));
        return det;
    }

    private IDetector parseHeatDetector(FDSParseRecord devcRec, FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        final HeatLinkModel model = d_propParser.parseHeatLinkModel(propRec);
        final FreePointLoc loc = parseFreePointLoc(devcRec);
        final IDetector det = new HeatDetector(id, model, loc);
        det.setTripFlags(parseTripFlags(devcRec));
        return det;
    }

    /**
     * Scans the quantity's required types. A duct type wins over a node type if both appear, and a
     * quantity needing neither gives null. The device is named from the raw ID field of the
     * record.
     */
    private IDevice parseHvacDevc(String quantity, FDSParseRecord devcRec, IQuantity msr, String id) throws FDSRecordFormatException {
        final String devcId = devcRec.getString("ID");
        boolean isDuctQuantity = false;
        boolean isNodeQuantity = false;
        for (Class type : msr.get().requiredTypes) {
            if (HvacDuct.class.isAssignableFrom(type)) {
                isDuctQuantity = true;
            }
            if (HvacNode.class.isAssignableFrom(type)) {
                isNodeQuantity = true;
            }
        }
        if (isDuctQuantity) {
            return new HvacDevice.DuctDevice(devcId, msr);
        }
        else if (isNodeQuantity) {
            return new HvacDevice.NodeDevice(devcId, msr);
        }
        else {
            return null;
        }
    }

    /**
     * The XB points must share at least one coordinate exactly, tested in x, y, z order. That axis
     * index (0, 1 or 2) and the shared value set the plane, and the other two coordinates give its
     * extent. For example points (1,0,0) and (1,2,3) give axis 0 at x=1, spanning y 0 to 2 and z 0
     * to 3.
     */
    private AARectangle parseAARectangle(FDSParseRecord rec) throws FDSRecordFormatException {
        UnitPoint3D xb[] = parseXB(rec, "DEVC", "XB", true);
        if (xb[0].x() == xb[1].x()) {
            return new AARectangle((byte) 0, xb[0].x(), xb[0].y(), xb[0].z(), xb[1].y(), xb[1].z());
        }
        else if (xb[0].y() == xb[1].y()) {
            return new AARectangle((byte) 1, xb[0].y(), xb[0].x(), xb[0].z(), xb[1].x(), xb[1].z());
        }
        else if (xb[0].z() == xb[1].z()) {
            return new AARectangle((byte) 2, xb[0].z(), xb[0].x(), xb[0].y(), xb[1].x(), xb[1].y());
        }
        else {
            throw new FDSRecordFormatException(rec, Intl.intl("XB must specify a plane."));
        }
    }

    /**
     * The location comes from XYZ. ORIENTATION must supply three components, which are copied into
     * a direction vector. ROTATION is passed through as read.
     */
    private FreePointLoc parseFreePointLoc(FDSParseRecord rec) throws FDSRecordFormatException {
        UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", true);
        UnitDouble rot = (UnitDouble)rec.get("ROTATION", true);

        FDSArray<Double> orientArr = rec.getArray("ORIENTATION", true);
        Vector3d orient = new Vector3d(orientArr.get(0), orientArr.get(1), orientArr.get(2));
        return new FreePointLoc(loc, orient, rot);
    }

    /**
     * Like parseFreePointLoc, except that the facing comes from the integer IOR, converted to a
     * world-space normal by GeomUtil.toWorldVec. A missing IOR is a hard error.
     */
    private AttachedPointLoc parseAttachedPointLoc(FDSParseRecord rec) throws FDSRecordFormatException {
        UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", true);
        UnitDouble rot = (UnitDouble)rec.get("ROTATION", true);
        Integer ior = (Integer)rec.get("IOR");
        if (ior == null) {
            throw new FDSRecordFormatException(rec, Intl.intl("Device must specify orientation using IOR."));
        }
        Vector3d normal = GeomUtil.toWorldVec(ior);
        return new AttachedPointLoc(loc, normal, rot);
    }

}
