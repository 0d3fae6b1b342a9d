/*
 * Turns DEVC records into device objects and adds them to the container's device list. The device
 * kind is chosen from the record's QUANTITY (or its PROP record's), from whether the PROP has a
 * PART_ID, and from any statistic fields. processDevc picks a specialised parse method, attaches
 * SETPOINT alarms, registers signal source and sink names with the shared PinConnParser, and may
 * clone a device along XB into a linear array. Soot density samplers are queued while parsing and
 * joined to their aspirators in done(). postProcess then walks the devices made from each record
 * and cuts activation inputs that form a cycle; records that cannot be mapped return false and
 * stay as additional records.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxGasMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.ASprayer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.Util;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;

public class DeviceParser extends AFDS6Parser {

    /* Records of soot density DEVCs parsed as aspirator samplers.  They are paired with their
     * aspirators in done().
     */
    private final List<FDSParseRecord> d_aspSamplerRecs = new ArrayList<>();
    /**
     * Maps each DEVC record to every device built from it, one device for a plain record or all
     * clones of a linear array. LinkedHashMap keeps record order, so postProcess issues cycle
     * warnings in input order.
     */
    private final Map<FDSParseRecord, Set<IDevice>> d_parsedDevices = new LinkedHashMap<>();
    /**
     * Collects output pin names and sink inputs by name; connections are made from these lists
     * elsewhere, not in this parser.
     */
    private final PinConnParser d_pinConns;
    /**
     * Looks up PROP records by ID and builds the link, spray and custom-prop data that several
     * device kinds read from them.
     */
    private final PropParser d_propParser;

    public DeviceParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns,
            PropParser propParser) {
        super(parsingInfo);
        d_pinConns = pinConns;
        d_propParser = propParser;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        // Only DEVC records are routed to this parser.
        types.add("DEVC");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        getUnsupported(type, unsupportedFields);
    }

    /**
     * Static, so the field list can be read without a parser instance; the type argument is not
     * used and every listed DEVC field maps to "UNSUPPORTED".
     */
    public static void getUnsupported(String type, Map<String, String> unsupportedFields) {
        unsupportedFields.put("CONVERSION_FACTOR", "UNSUPPORTED");
        unsupportedFields.put("COORD_FACTOR", "UNSUPPORTED");
        unsupportedFields.put("DRY", "UNSUPPORTED");
        unsupportedFields.put("EVACUATION", "UNSUPPORTED");
        unsupportedFields.put("HIDE_COORDINATES", "UNSUPPORTED");
        unsupportedFields.put("INIT_ID", "UNSUPPORTED");
        unsupportedFields.put("OUTPUT", "UNSUPPORTED");
        unsupportedFields.put("PIPE_INDEX", "UNSUPPORTED");
        unsupportedFields.put("QUANTITY2", "UNSUPPORTED");
        unsupportedFields.put("SMOOTHING_FACTOR", "UNSUPPORTED");
        unsupportedFields.put("STATISTICS_START", "UNSUPPORTED");
        unsupportedFields.put("TIME_AVERAGED", "UNSUPPORTED");
        unsupportedFields.put("UNITS", "UNSUPPORTED");
        unsupportedFields.put("VELO_INDEX", "UNSUPPORTED");
        unsupportedFields.put("X_ID", "UNSUPPORTED");
        unsupportedFields.put("Y_ID", "UNSUPPORTED");
        unsupportedFields.put("Z_ID", "UNSUPPORTED");

        unsupportedFields.put("CABLE_MASS_PER_LENGTH", "UNSUPPORTED");
        unsupportedFields.put("CABLE_DIAMETER", "UNSUPPORTED");
        unsupportedFields.put("CABLE_FAILURE_TEMPERATURE", "UNSUPPORTED");
        unsupportedFields.put("CABLE_JACKET_THICKNESS", "UNSUPPORTED");

        unsupportedFields.put("MOVE_ID", "UNSUPPORTED");
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        return processDevc(rec);
    }

    @Override
    protected void done() throws FDSRecordFormatException {
        // Wire up aspirator sampler - aspirator pairs
        for (FDSParseRecord rec : d_aspSamplerRecs) {
            // On a sampler record DEVC_ID names the aspirator it feeds; every soot sampler record
            // is queued, including ones without a pair.
            String aspID = rec.get("DEVC_ID");

            // Skip records with no pairs
            if (aspID == null) {
                continue;
            }

            String samplerID = rec.get("ID");
            UnitDouble flowrate = rec.get("FLOWRATE", true);
            UnitDouble delay = rec.get("DELAY", true);

            // Both devices were added to the container under their IDs in processDevc. Pairing
            // here rather than during parsing lets an aspirator that appears after its sampler
            // still be found.
            AspiratorSampler sampler = (AspiratorSampler) getContainer().getDevices().get(samplerID);
            Aspirator asp = (Aspirator) getContainer().getDevices().get(aspID);

            // A DEVC_ID that names no device ends parsing of the record with a format error.
            if (asp == null) {
                throw new FDSRecordFormatException(rec,
                        String.format(Intl.intl("Could not find aspirator: %s"), aspID));
            }

            asp.setSamplerLine(new Aspirator.SamplerLine(sampler, flowrate, delay));
        }
    }

    /**
     * Reads QUANTITY from the DEVC record first and from the PROP record only when the DEVC has
     * none; returns null if neither names one. Where the quantity was found decides which
     * qualifier keys apply.
     */
    private IQuantity parseQuantity(FDSParseRecord devcRec, FDSParseRecord propRec, String failAction,
            boolean quantityRequired, boolean throwError) throws FDSRecordFormatException {

        FDSParseRecord quantitySource = devcRec;
        String deviceType = devcRec.get("QUANTITY", false);
        if (deviceType == null) {
            quantitySource = propRec;
            deviceType = propRec.get("QUANTITY", false);
            if (deviceType == null) {
                return null;
            }
        }

        String quantKey, partIdKey, specIdKey, matlIdKey, ductIdKey, nodeIdKey;
        // A DEVC source lets MATL_ID, DUCT_ID and NODE_ID qualify the quantity. A PROP source
        // passes null for them, so only PART_ID and SPEC_ID are read from the PROP.
        if (quantitySource.getType().equals("DEVC")) {
            quantKey = "QUANTITY";
            partIdKey = "PART_ID";
            specIdKey = "SPEC_ID";
            matlIdKey = "MATL_ID";
            ductIdKey = "DUCT_ID";
            nodeIdKey = "NODE_ID";
        } else {
            quantKey = "QUANTITY";
            partIdKey = "PART_ID";
            specIdKey = "SPEC_ID";
            matlIdKey = null;
            ductIdKey = null;
            nodeIdKey = null;
        }

        // Delegates to the inherited overload with index 0; throwError decides whether a bad
        // quantity throws or yields null.
        return parseQuantity(quantitySource, quantKey, partIdKey, specIdKey, matlIdKey, ductIdKey,
                nodeIdKey, 0, failAction, quantityRequired, throwError, true);
    }

    /**
     * Parses a DEVC record.
     *
     * @param devcRec the DEVC record
     * @return True if the record was handled, false if it should be kept as an additional
     * record.
     * @throws FDSRecordFormatException
     */
    protected boolean processDevc(FDSParseRecord devcRec) throws FDSRecordFormatException {
        // Any failure inside this block is rethrown unchanged by the catch below.
        try {
            /* Skip the devices that contain statistics to be computed on other devices. */
            String spatialStat = devcRec.get("SPATIAL_STATISTIC", false);
            String temporalStat = devcRec.get("TEMPORAL_STATISTIC", false);
            String legacyStat = devcRec.get("STATISTICS", false);
            boolean isFlowMeasurer = false;
            // Temporal or legacy STATISTICS drop the record (true means handled, so it is neither
            // built nor kept). A spatial statistic alone keeps it only when it qualifies as a flow
            // measurer; for example SPATIAL_STATISTIC='VOLUME INTEGRAL' fails the check and the
            // record is dropped.
            if (temporalStat == null && legacyStat == null) {
                if (spatialStat != null) {
                    isFlowMeasurer = validatePotentialFlowMeasurer(devcRec, spatialStat);
                    if (!isFlowMeasurer) {
                        // Won't be able to validate one of the flow measurer-like devices.
                        return true;
                    }
                }
            } else {
                // Devices with temporal or legacy statistics are not added.
                return true;
            }

            // Multi-point devices without a time history are not added.
            Integer points = devcRec.getInteger("POINTS", false);
            // TIME_HISTORY defaults to false, so any POINTS record without TIME_HISTORY=true is
            // dropped here.
            boolean isTimeHistory = (Boolean) devcRec.getOptional("TIME_HISTORY").orElse(false);
            if (points != null && !isTimeHistory) {
                return true;
            }

            // idFab marks a generated name. No record in the file can refer to a generated name,
            // so such devices skip source registration below.
            boolean idFab = false;
            String id = devcRec.get("ID");
            if (id == null || id.trim().equals("")) {
                id = getNames(IDevice.class).generateName();
                idFab = true;
            }

            // Without PROP_ID the default PROP record is used, so propRec is non-null from here
            // on.
            String propID = devcRec.get("PROP_ID");
            FDSParseRecord propRec;
            if (propID == null) {
                propRec = PropParser.getDefaultProp();
            } else {
                propRec = d_propParser.getProp(propID);
                if (propRec == null) {
                    throw new FDSRecordFormatException(devcRec,
                            String.format(Intl.intl("PROP record, %s, could not be found."), propID));
                }
            }

            // Same DEVC-then-PROP fallback as parseQuantity; when neither record names a quantity,
            // returning false keeps the DEVC as an additional record.
            String deviceType = devcRec.get("QUANTITY", false);
            if (deviceType == null) {
                // Maybe it matches a PROP, so check for it there.
                deviceType = propRec.get("QUANTITY", false);
                if (deviceType == null) {
                    addWarning(devcRec,
                            Intl.intl("The device type could not be determined from the DEVC or PROP record."),
                            Intl.intl("Adding device to additional records section."));
                    return false;
                }
            }

            // Order decides the kind. Any DEVC whose PROP has PART_ID becomes a sprayer or null,
            // whatever its quantity. For example 'SPRINKLER LINK TEMPERATURE' gives a Sprinkler
            // with a PART_ID PROP and a SprinklerLink without one. Legacy flow names are tested
            // before validated spatial-statistic flow measurers, and everything else goes through
            // quantity parsing.
            IDevice device = null;
            if (propRec.contains("PART_ID")) {
                device = parseSprayer(devcRec, propRec, id, deviceType);
            } else if (deviceType.equals("SPRINKLER LINK TEMPERATURE")) {
                device = parseSprinklerLink(devcRec, propRec, id);
            } else if (deviceType.equals("LINK TEMPERATURE")) {
                device = parseHeatDetector(devcRec, propRec, id);
            } else if (deviceType.equalsIgnoreCase("SPOT OBSCURATION") || deviceType.equals("CHAMBER OBSCURATION")) {
                device = parseSmokeDetector(devcRec, propRec, id);
            } else if (deviceType.equalsIgnoreCase("ASPIRATION")) {
                device = parseAspirator(devcRec, propRec, id);
            } else if (deviceType.equals("CABLE TEMPERATURE")) {
                // CABLE TEMPERATURE gives no device, so the warning below keeps the record as an
                // additional record.
                device = null;
            } else if (FDS6QuantityMap.isLegacyFlowQuantity(deviceType)) {
                device = parseLegacyFlowMeasurer(devcRec, propRec, id, deviceType);
            } else if (isFlowMeasurer) {
                device = parseFlowMeasurer(devcRec, propRec, id, deviceType);
            } else {
                // Quantity is required here but throwError is false, so a bad quantity yields null
                // and the record is kept instead of aborting the parse.
                IQuantity msr = parseQuantity(devcRec, propRec,
                        Intl.intl("Adding to additional records section."), true, false);
                if (msr == null) {
                    // For some reason, the quantity didn't parse
                    return false;
                }

                Quantity quant = msr.get();
                // This compares the whole quantity including its species, so only soot density
                // goes to the soot device; other species densities fall through to the filters
                // below.
                if (msr.equals(
                        Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT")))) {
                    device = parseSootDensityDevice(devcRec, propRec, id);
                } else if (quant.equals(Quantity.PATH_OBSCURATION)) {
                    device = parsePathObscurationMeasurer(devcRec, propRec, id);
                } else if (quant.equals(Quantity.LAYER_HEIGHT)) {
                    device = parseLayerInfoMeasurer(devcRec, propRec, id, true, false, false);
                } else if (quant.equals(Quantity.UPPER_TEMPERATURE)) {
                    device = parseLayerInfoMeasurer(devcRec, propRec, id, false, true, false);
                } else if (quant.equals(Quantity.LOWER_TEMPERATURE)) {
                    device = parseLayerInfoMeasurer(devcRec, propRec, id, false, false, true);
                } else if (quant.equals(Quantity.TIME)) {
                    device = parseClock(devcRec, propRec, id);
                } else if (GasPointMeasurer.getQuantityFilter().test(msr.get())) {
                    device = parseGasPointMeasurer(devcRec, propRec, id, msr);
                } else if (SolidPointMeasurer.getQuantityFilter().test(msr.get())) {
                    device = parseSolidPointMeasurer(devcRec, propRec, id, msr);
                } else if (AABoxMeasurer.getQuantityFilter().test(msr.get())) {
                    device = parseAABoxMeasurer(devcRec, propRec, id, msr);
                } else if (HvacDevice.isValidQuantity(msr)) {
                    device = parseHvacDevc(deviceType, devcRec, msr, id);
                }
            }

            if (device == null) {
                addWarning(devcRec, Intl.intl("Unknown device type encountered."),
                        Intl.intl("Adding device to additional records section."));
                return false;
            }

            // Only devices with a name from the file register their outputs, since only those can
            // be named as inputs by other records.
            boolean addSourceConnections = false;
            if (!idFab && device instanceof ISignalSource) {
                addSourceConnections = true;
            }

            boolean addSinkConnections = false;

            // Clock.INSTANCE is one shared object. It is not added to the container, gets no
            // custom props and is not tracked in d_parsedDevices; each TIME record only adds its
            // ID as another name for the clock's pin.
            if (device == Clock.INSTANCE) {
                // We just save the device name for the clock because connections are easier
                // that way.
                d_pinConns.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), id);
            } else {
                // Timers are never registered as sinks, even when they implement ISignalSink.
                if (!(device instanceof Timer) && device instanceof ISignalSink) {
                    addSinkConnections = true;
                }

                // Devices need to know about their custom FDS things for export
                parseCustomFDSProps(device, devcRec);

                // If there's a prop record, that's not default, and it hasn't been parsed, we need to
                // record it.
                if (propID != null && !propRec.empty()
                        && getResult().unparsedRecords.contains(propRec)
                        && !d_propParser.parseCustomFDSProps(device, propRec)) {
                    // A copy is edited and set back, leaving the existing props object unmodified.
                    Map<String, String> aprops
                            = new HashMap<>(device.getCustomFDSProps("DEVC").getProps());
                    aprops.put("PROP_ID", "'" + propID + "'");
                    device.setCustomFDSProps("DEVC", CustomFDSProps.get(aprops));
                }

                // Any status other than VALID ends processing with the return value the inherited
                // converter picks for it; nothing is added.
                int exists = existsStatus(devcRec, device, IDevice.class);
                if (exists != AFDS6Parser.VALID) {
                    return convertToReturn(exists);
                }

                List<IDevice> devices = new ArrayList<>();

                // POINTS is read again; the earlier check already dropped POINTS records without a
                // time history, so here POINTS implies TIME_HISTORY. POINTS of 1 or a missing XB
                // yields a single device.
                points = devcRec.getInteger("POINTS", false);
                if ((points != null) && (points > 1) && devcRec.contains("XB")) {
                    /* We have a linear device array, split the linear XB into the requested number
                     * of points.
                     */
                    UnitLineSeg3D line = parseLineSeg3D(devcRec, "DEVC", "XB", true);
                    List<UnitPoint3D> discretePositions = splitLineSeg(line, points);
                    // Each clone gets its own point geometry and an indexed name; the parsed
                    // device itself is not added. For example ID 'T', POINTS=3 gives T-01 at the
                    // P2 end, T-02 at the midpoint and T-03 at the P1 end.
                    for (int i = 0; i < points; i++) {
                        IDevice devcClone = (IDevice) device.clone();
                        devcClone.setGeom(GeomNodeUtil
                                .newNode(new Point(discretePositions.get(i).getPoint3dValue(Geometry.LU))));
                        devcClone.setName(formatLinearDeviceArrayName(id, i + 1));

                        // Registration is done per clone because markSignalSource registers
                        // devc.getName(), so each suffixed name becomes its own output.
                        if (addSourceConnections) {
                            markSignalSource(devcClone, d_pinConns);
                        }

                        if (addSinkConnections) {
                            markSignalSink(devcRec, devcClone, d_pinConns);
                        }
                        devices.add(devcClone);
                    }
                } else {
                    if (addSourceConnections) {
                        markSignalSource(device, d_pinConns);
                    }

                    if (addSinkConnections) {
                        markSignalSink(devcRec, device, d_pinConns);
                    }
                    devices.add(device);
                }

                for (IDevice devc : devices) {
                    getContainer().getDevices().add(devc);
                    flagObjectAdded(devc);
                    // getOrDefault followed by put accumulates all clones of one record under a
                    // single key.
                    Set<IDevice> devcContainer = d_parsedDevices
                            .getOrDefault(devcRec, new HashSet<>());
                    devcContainer.add(devc);
                    d_parsedDevices.put(devcRec, devcContainer);
                }
            }

            return true;
        } catch (Throwable e) {
            // Catching Throwable and rethrowing through sneakyRethrow lets every exception,
            // checked or not, leave this method as it was thrown.
            throw sneakyRethrow(e);
        }

    }

    /**
     * Splits the segment into numPoints equally spaced points, running from P2 to P1.
     */
    private static List<UnitPoint3D> splitLineSeg(UnitLineSeg3D line, int numPoints) {
        // Step = (P1 - P2) / (numPoints - 1), in Geometry.LU. The endpoints are appended exactly
        // rather than reached by adding steps, so the last point carries no rounding drift.
        // Example: numPoints=3, P2=(0,0,0), P1=(0,0,2) gives step (0,0,1) and points (0,0,0),
        // (0,0,1), (0,0,2). numPoints must be at least 2, which the caller ensures with points >
        // 1.
        UnitPoint3D diff = line.getP1().sub(line.getP2());
        Point3d scaledUnitlessDiff = diff.getValue(Geometry.LU);
        scaledUnitlessDiff.scale(1.0 / (double) (numPoints - 1));
        List<UnitPoint3D> discretePoints = new ArrayList<>(numPoints);
        discretePoints.add(line.getP2());
        UnitPoint3D prevPoint = line.getP2();
        for (int i = 1; i < numPoints - 1; ++i) {
            UnitPoint3D currPoint = new UnitPoint3D(prevPoint.x() + scaledUnitlessDiff.x,
                    prevPoint.y() + scaledUnitlessDiff.y, prevPoint.z() + scaledUnitlessDiff.z,
                    prevPoint.getUnit());
            discretePoints.add(currPoint);
            prevPoint = currPoint;
        }
        discretePoints.add(line.getP1());
        return discretePoints;
    }

    /**
     * Appends the one-based index, zero-padded to at least two digits, to the base name.
     */
    private static String formatLinearDeviceArrayName(String baseName, int ix) {

        String formattedName = baseName + "-";
        // One-digit indices get a leading zero: index 9 gives "-09", 10 gives "-10", 100 gives
        // "-100".
        if (ix <= 9) {
            formattedName += "0";
        }
        formattedName += ix;
        return formattedName;
    }

    /**
     * Sets the devc to be found by any records it drives. Does not connect them
     * together yet, but records the name in a list. Also sets signal sources.
     * Must be called on every device that can be a signal source, regardless of
     * if it's connected eventually, because PinConnParser does not keep track
     * of which records actually have any connections.
     */
    private static void markSignalSource(IDevice devc, PinConnParser pinConns) {
        ISignalSource source = (ISignalSource) devc;
        for (IOutPin pin : source.getOutputPins()) {
            IOutPin finalPin = pin;
            pinConns.addOutputName(finalPin, devc.getName());
        }

        //make timers own the clock msr
        if (devc instanceof Timer) {
            // The timer's name is also added as an output name of the shared clock pin, like a
            // TIME record's ID in processDevc.
            pinConns.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), devc.getName());
        }
    }

    private static void markSignalSink(FDSParseRecord devcRec, IDevice devc,
            PinConnParser pinConns) {
        String did, cid;

        // Freezable devices take their input from NO_UPDATE_DEVC_ID or NO_UPDATE_CTRL_ID; all
        // other sinks use DEVC_ID or CTRL_ID.
        if (devc instanceof IFreezable) {
            did = "NO_UPDATE_DEVC_ID";
            cid = "NO_UPDATE_CTRL_ID";
        } else {
            did = "DEVC_ID";
            cid = "CTRL_ID";
        }

        markSingleInputForRetrieval(devcRec, (ISignalSink) devc, pinConns, did, cid);
    }

    private IDevice parseAABoxMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, IQuantity msr)
            throws FDSRecordFormatException {
        // XB is required and read as an axis-aligned box; any SETPOINT alarm uses the measured
        // quantity's unit type.
        UnitAABox box = parseAABox(devcRec, "DEVC", "XB", true);
        AABoxMeasurer msrr = new AABoxMeasurer(id, msr, box);
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * Checks that the record can be a flow measurer and that its quantity is a
     * supported flow quantity. Does not ensure that the surface normals are correct.
     */
    private boolean validatePotentialFlowMeasurer(FDSParseRecord rec, String spatialStat) {
        // Each check rejects without a warning; processDevc then drops the record. Example:
        // SURFACE INTEGRAL with an XB and a QUANTITY the map treats as a flow quantity passes.
        if (rec.contains("TEMPORAL_STATISTIC")) {
            return false;
        }
        if (!rec.contains("XB")) {
            return false;
        }
        if (!(spatialStat.equals("SURFACE INTEGRAL") || spatialStat.equals("AREA INTEGRAL"))) {
            return false;
        }

        String deviceType = rec.getString("QUANTITY");
        if (deviceType == null) {
            return false;
        }
        return getQuantityMap().isFlowMeasureQuantity(deviceType);
    }

    private FlowMeasurer parseFlowMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
            String deviceType) throws FDSRecordFormatException {
        // Direction codes: 0 counts positive flow only, 1 negative only, 2 both, and 2 is the
        // default.
        int flowDir = 2;
        FDSArray<Double> parseBounds = devcRec.getArray("QUANTITY_RANGE", true);
        // A negative lower QUANTITY_RANGE bound counts negative flow, and a positive upper bound
        // counts positive flow; a bound of exactly 0 counts neither. Example: (-1E20, 0) gives 1,
        // (0, 1E20) gives 0, (-1E20, 1E20) keeps 2, and (0, 0) warns and keeps 2.
        boolean countNegative = parseBounds.get(0) < 0;
        boolean countPositive = parseBounds.get(1) > 0;
        if (countNegative && !countPositive) {
            // only negative values count
            flowDir = 1;
        } else if (!countNegative && countPositive) {
            flowDir = 0;
        } else if (!countNegative && !countPositive) {
            // neither direction counts
            addWarning(new FDSParseWarning(devcRec, Intl.intl("Unable to interpret flow direction."),
                    String.format(Intl.intl("Parameter %s ignored."), "QUANTITY_RANGE")));
        }

        IQuantity quant = getQuantityMap().parseFlowQuantity(getParsingInfo(), devcRec, "QUANTITY",
                null, "SPEC_ID", null, null, null, true);

        // For solid quantities IOR overrides the range: negative IOR gives 1, zero gives 2,
        // positive gives 0. A missing IOR or any value outside -3..3 leaves flowDir unchanged.
        if (quant.get().quantityType == QuantityType.SOLID) {
            Integer ior = devcRec.get("IOR");
            if (ior != null) {
                switch (ior) {
                    case -3:
                    case -2:
                    case -1:
                        flowDir = 1;
                        break;
                    case 0:
                        flowDir = 2;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        flowDir = 0;
                        break;
                }
            }
        }

        AARectangle rect = parseAARectangle(devcRec);
        FlowMeasurer msrr = new FlowMeasurer(id, quant, rect, flowDir);
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * Parses a flow quantity whose direction is given by a trailing '+' or '-'.
     */
    private FlowMeasurer parseLegacyFlowMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
            String deviceType) throws FDSRecordFormatException {
        // A trailing '+' or '-' sets the direction and is cut off. For example 'X -' becomes
        // quantity 'X' with direction 1, while a name with no sign keeps direction 2.
        String trimmed = deviceType.trim();
        char lastChar = trimmed.charAt(trimmed.length() - 1);
        int flowDir;
        String quantity;
        switch (lastChar) {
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

        Quantity legQuant = getQuantityMap().getQuantity(quantity);
        // A name that maps to no quantity, or to one the flow filter rejects, fails the whole
        // record.
        if (legQuant == null || !FlowMeasurer.getQuantityFilter().test(legQuant)) {
            throw new FDSRecordFormatException(devcRec, Intl.intl("Invalid flow direction specified."));
        } else {
            // Same IOR override as parseFlowMeasurer.
            if (legQuant.quantityType == QuantityType.SOLID) {
                Integer ior = devcRec.get("IOR");
                if (ior != null) {
                    switch (ior) {
                        case -3:
                        case -2:
                        case -1:
                            flowDir = 1;
                            break;
                        case 0:
                            flowDir = 2;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            flowDir = 0;
                            break;
                    }
                }
            }

            AARectangle rect = parseAARectangle(devcRec);

            // The legacy quantity is converted using the rectangle's plane, so the result depends
            // on which axis XB is flat along.
            Quantity quant = getQuantityMap().convertLegacyFlowQuantity(legQuant, rect.d_plane);
            FlowMeasurer msrr = new FlowMeasurer(id, quant.create(), rect, flowDir);
            msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
            return msrr;
        }
    }

    /**
     * The caller enables exactly one output. Each enabled output gets its own alarm built from the
     * same SETPOINT, using that output pin's unit type.
     */
    private IDevice parseLayerInfoMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
            boolean height, boolean upperTemp, boolean lowerTemp) throws FDSRecordFormatException {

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

    private PathObscurationMeasurer parsePathObscurationMeasurer(FDSParseRecord devcRec,
            FDSParseRecord propRec, String id) throws FDSRecordFormatException {
        UnitLineSeg3D beam = parseLineSeg3D(devcRec, "DEVC", "XB", true);
        PathObscurationMeasurer obj = new PathObscurationMeasurer(id, beam);
        obj.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, obj.getQuantity().get()));
        return obj;
    }

    private static AlarmInfo parseAlarm(FDSParseRecord devcRec, IDoubleOutPin pin) {
        return parseAlarm(devcRec, pin.getUnitType());
    }

    private static AlarmInfo parseAlarm(FDSParseRecord devcRec, Quantity msr) {
        return parseAlarm(devcRec, msr.unitType);
    }

    /**
     * Without SETPOINT there is no alarm and null is returned. Otherwise the value is taken in the
     * SI unit for unitType and paired with the record's trip flags.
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

    private static int parseTripFlags(FDSParseRecord devcRec) {
        // Bits: 1 is LATCH, 2 is INITIAL_STATE, 4 is a TRIP_DIRECTION of zero or less. Example:
        // LATCH=true, INITIAL_STATE=false, TRIP_DIRECTION=-1 gives 1 | 4 = 5.
        int tripFlags = 0;
        if (devcRec.getBoolean("INITIAL_STATE", true)) {
            tripFlags |= 2;
        }
        if (devcRec.getBoolean("LATCH", true)) {
            tripFlags |= 1;
        }
        if (devcRec.getInteger("TRIP_DIRECTION", true) <= 0) {
            tripFlags |= 4;
        }
        return tripFlags;
    }

    private Aspirator parseAspirator(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        UnitDouble bypassFlowrate = devcRec.get("BYPASS_FLOWRATE", true);
        FreePointLoc loc = parseFreePointLoc(devcRec);
        // The sampler line is not set here; done() attaches it once the sampler records are
        // paired.
        Aspirator asp = new Aspirator(id, bypassFlowrate, loc);
        asp.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, asp.getQuantity().get()));
        return asp;
    }

    private AspiratorSampler parseAspiratorSampler(FDSParseRecord devcRec, FDSParseRecord propRec,
            String id) throws FDSRecordFormatException {
        FreePointLoc loc = parseFreePointLoc(devcRec);
        AspiratorSampler sampler = new AspiratorSampler(id, loc);
        sampler.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, sampler.getQuantity().get()));
        // Queued for done(), which pairs the sampler with its aspirator and skips records without
        // DEVC_ID.
        d_aspSamplerRecs.add(devcRec);
        return sampler;
    }

    private IDevice parseSootDensityDevice(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        // Any of FLOWRATE, DELAY or DEVC_ID makes a soot density record a sampler; otherwise it
        // becomes a plain soot density gas point measurer.
        if (devcRec.contains("FLOWRATE") || devcRec.contains("DELAY")
                || devcRec.contains("DEVC_ID")) {
            return parseAspiratorSampler(devcRec, propRec, id);
        } else {
            return parseGasPointMeasurer(devcRec, propRec, id,
                    Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT")));
        }
    }

    private IDevice parseClock(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        // Checks run in order: custom FDS props or a non-default PROP give a TIME gas point
        // measurer, and so does a NO_UPDATE input. Otherwise a SETPOINT gives a Timer and no
        // SETPOINT gives the shared Clock.
        AlarmInfo ai = parseAlarm(devcRec, Quantity.TIME);
        CustomFDSProps cprops = getCustomVals(devcRec);
        /* If any custom FDS props or a non-default PROP are set, the device is parsed as a
         * TIME gas point measurer. */
        if (cprops != CustomFDSProps.EMPTY || !PropParser.isDefaultProp(propRec)) {
            return parseGasPointMeasurer(devcRec, propRec, id, Quantity.TIME.create());
        }
        // A freezable TIME device is parsed as a gas point measurer as well.
        if (devcRec.getString("NO_UPDATE_CTRL_ID") != null
                || devcRec.getString("NO_UPDATE_DEVC_ID") != null) {
            return parseGasPointMeasurer(devcRec, propRec, id, Quantity.TIME.create());
        }
        return ai == null ? Clock.INSTANCE : new Timer(id, ai.setpoint,
                TripFlags.initiallyOn(ai.tripFlags));
    }

    /**
     * A non-default PROP is folded into the device's custom props and removed from unparsed
     * records. Because of that removal, processDevc later skips adding PROP_ID for it.
     */
    private void consumeProps(IDevice devc, FDSParseRecord propRec) {
        if (!PropParser.isDefaultProp(propRec)) {
            boolean supported = d_propParser.parseCustomFDSProps(devc, propRec);
            // States that parseCustomFDSProps is expected to accept this PROP; with assertions
            // disabled the result is ignored.
            assert supported;
            getResult().unparsedRecords.remove(propRec);
        }
    }

    private IDevice parseGasPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec,
            String id, IQuantity msr) throws FDSRecordFormatException {
        // IOR only draws a warning here; the location still comes from XYZ or XB.
        if (devcRec.get("IOR") != null) {
            addWarning(new FDSParseWarning(devcRec,
                    String.format(
                            Intl.intl("IOR is only used with devices attached to a solid surface. DEVC ID: %s"),
                            id), Intl.intl("Ignoring IOR for Gas Point Measurer")));
        }

        FreePointLoc loc = parseFreePointLoc(devcRec);
        // THERMOCOUPLE, GAUGE_HEAT_FLUX_GAS and FED read their parameters from the PROP and
        // consume it. The generic case leaves a non-default PROP unparsed, so processDevc may
        // record its PROP_ID instead.
        if (msr.get().equals(Quantity.THERMOCOUPLE)) {
            Thermocouple msrr = new Thermocouple(id,
                    propRec.getUnitDouble("DIAMETER", true),
                    propRec.getDouble("EMISSIVITY", true),
                    propRec.getUnitDouble("DENSITY", true),
                    propRec.getUnitDouble("SPECIFIC_HEAT", true),
                    loc);
            msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
            consumeProps(msrr, propRec);
            return msrr;
        }
        if (msr.get().equals(Quantity.GAUGE_HEAT_FLUX_GAS)) {
            GaugeHeatFluxGasMeasurer msrr = new GaugeHeatFluxGasMeasurer(id,
                    propRec.getUnitDouble("GAUGE_TEMPERATURE", true),
                    propRec.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", true),
                    loc);
            msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
            consumeProps(msrr, propRec);
            return msrr;
        }
        if (msr.get().equals(Quantity.FED)) {
            FEDMeasurer msrr = new FEDMeasurer(id,
                    propRec.getInteger("FED_ACTIVITY", true),
                    loc);
            msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
            consumeProps(msrr, propRec);
            return msrr;
        }
        GasPointMeasurer msrr = new GasPointMeasurer(id, msr, loc);
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    private IDevice parseSolidPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
            IQuantity msr) throws FDSRecordFormatException {
        // XYZ is required for solid devices; the direction comes from IOR or ORIENTATION.
        AttachedPointLoc loc = parseAttachedPointLoc(devcRec);
        SolidPointMeasurer msrr;
        // INSIDE_WALL_TEMPERATURE and solid density read DEPTH from the DEVC. PRESSURE_COEFFICIENT
        // and GAUGE_HEAT_FLUX read the PROP and consume it.
        if (msr.get().equals(Quantity.INSIDE_WALL_TEMPERATURE)) {
            msrr = new InnerTempMeasurer(id, devcRec.getUnitDouble("DEPTH", true), loc);
        } else if (msr.get().equals(Quantity.PRESSURE_COEFFICIENT)) {
            msrr = new PressureCoeffMeasurer(id,
                    propRec.getUnitDouble("CHARACTERISTIC_VELOCITY", true),
                    loc);
            consumeProps(msrr, propRec);
        } else if (msr.get().equals(Quantity.GAUGE_HEAT_FLUX)) {
            msrr = new GaugeHeatFluxMeasurer(id,
                    propRec.getUnitDouble("GAUGE_TEMPERATURE", true),
                    propRec.getDouble("GAUGE_EMISSIVITY", true),
                    propRec.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", true),
                    loc);
            consumeProps(msrr, propRec);
        } else if (SolidDensityMeasurer.getQuantityFilter().test(msr.get())) {
            // The solid density filter admits only quantities passed in as ObjectQuantity, which
            // this cast relies on.
            msrr = new SolidDensityMeasurer(id, (ObjectQuantity) msr,
                    devcRec.getUnitDouble("DEPTH", true), loc);
        } else {
            msrr = new SolidPointMeasurer(id, msr, loc);
        }
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    private ASprayer parseSprayer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
            String quantity) throws FDSRecordFormatException {
        // 'SPRINKLER LINK TEMPERATURE' gives a linked sprinkler and 'CONTROL' a plain nozzle; any
        // other quantity is treated as a quantity-triggered sprinkler, which may be null.
        if (quantity.equals("SPRINKLER LINK TEMPERATURE")) {
            return parseSprinkler(devcRec, propRec, id);
        } else if (quantity.equals("CONTROL")) {
            return parseGenericNozzle(devcRec, propRec, id);
        } else {
            return parseMeasuringNozzle(devcRec, propRec, id);
        }
    }

    private Sprinkler parseSprinkler(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        SprinklerLinkModel linkModel = d_propParser.parseSprinklerLinkModel(propRec);
        SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
        FreePointLoc loc = parseFreePointLoc(devcRec);
        // INITIAL_STATE and LATCH from the DEVC go into the link model, not into trip flags.
        Sprinkler.LinkModel linkMod = new Sprinkler.TraditionalModel(linkModel,
                devcRec.getBoolean("INITIAL_STATE", true), devcRec.getBoolean("LATCH", true));
        return new Sprinkler(id, sprayModel, linkMod, loc);
    }

    private Nozzle parseGenericNozzle(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
        FreePointLoc loc = parseFreePointLoc(devcRec);
        return new Nozzle(id, sprayModel, loc);
    }

    private ASprayer parseMeasuringNozzle(FDSParseRecord devcRec, FDSParseRecord propRec,
            String id) throws FDSRecordFormatException {
        SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
        // An empty fail action, with quantity not required and no throw, makes a missing or bad
        // quantity return null; processDevc then warns and keeps the record.
        IQuantity msr = parseQuantity(devcRec, propRec, "", false, false);
        if (msr == null || !Sprinkler.QuantityModel.getQuantityFilter().test(msr.get())) {
            return null;
        } else {
            // SETPOINT is needed to trigger on a measured quantity, so without it there is no
            // sprinkler. It is taken in the SI unit of the quantity's unit type.
            Double setPoint = devcRec.get("SETPOINT", true);
            if (setPoint == null) {
                return null;
            }
            UnitDouble setPointU = new UnitDouble(setPoint, SIUS.unit(msr.get().unitType));
            FreePointLoc loc = parseFreePointLoc(devcRec);
            Sprinkler.LinkModel linkMod = new Sprinkler.QuantityModel(msr,
                    setPointU,
                    devcRec.getBoolean("INITIAL_STATE", true),
                    devcRec.getBoolean("LATCH", true));

            return new Sprinkler(id, sprayModel, linkMod, loc);
        }
    }

    private SprinklerLink parseSprinklerLink(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        SprinklerLinkModel model = d_propParser.parseSprinklerLinkModel(propRec);
        FreePointLoc loc = parseFreePointLoc(devcRec);
        SprinklerLink link = new SprinklerLink(id, model, loc);
        // Trip flags are packed by parseTripFlags; the heat and smoke detectors below set them the
        // same way.
        link.setTripFlags(parseTripFlags(devcRec));
        return link;
    }

    private IDetector parseSmokeDetector(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        SmokeLinkModel model = d_propParser.parseSmokeLinkModel(propRec);
        FreePointLoc loc = parseFreePointLoc(devcRec);
        IDetector det = new SmokeDetector(id, model, loc);
        det.setTripFlags(parseTripFlags(devcRec));
        return det;
    }

    private IDetector parseHeatDetector(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        HeatLinkModel model = d_propParser.parseHeatLinkModel(propRec);
        FreePointLoc loc = parseFreePointLoc(devcRec);
        IDetector det = new HeatDetector(id, model, loc);
        det.setTripFlags(parseTripFlags(devcRec));
        return det;
    }

    private IDevice parseHvacDevc(String quantity, FDSParseRecord devcRec,
            IQuantity msr, String devcId) throws FDSRecordFormatException {
        boolean isDuctQuantity = false, isNodeQuantity = false;
        // Scans the quantity's required object types; a duct type wins over a node type if both
        // appear. Neither gives null, which processDevc reports as an unknown device type.
        for (Class type : msr.get().requiredTypes) {
            if (HvacDuct.class.isAssignableFrom(type)) {
                isDuctQuantity = true;
            }
            if (HvacNode.class.isAssignableFrom(type)) {
                isNodeQuantity = true;
            }
        }

        if (isDuctQuantity) {
            return new DuctDevice(devcId, msr);
        }

        if (isNodeQuantity) {
            return new NodeDevice(devcId, msr);
        }
        return null;
    }

    private AARectangle parseAARectangle(FDSParseRecord rec) throws FDSRecordFormatException {
        UnitPoint3D[] xb = parseXB(rec, "DEVC", "XB", true);

        // The axis along which XB has no extent gives the rectangle's plane.
        if (xb[0].x() == xb[1].x()) {
            return new AARectangle((byte) 0, xb[0].x(), xb[0].y(),
                    xb[0].z(), xb[1].y(), xb[1].z(), false);
        } else if (xb[0].y() == xb[1].y()) {
            return new AARectangle((byte) 1, xb[0].y(), xb[0].x(),
                    xb[0].z(), xb[1].x(), xb[1].z(), false);
        } else if (xb[0].z() == xb[1].z()) {
            return new AARectangle((byte) 2, xb[0].z(), xb[0].x(),
                    xb[0].y(), xb[1].x(), xb[1].y(), false);
        } else {
            throw new FDSRecordFormatException(rec, Intl.intl("XB must specify a plane."));
        }
    }

    private FreePointLoc parseFreePointLoc(FDSParseRecord rec) throws FDSRecordFormatException {
        // XYZ is optional here; without it the P1 end of XB is used, and XB then becomes required.
        UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", false, false);
        if (loc == null) {
            loc = parseLineSeg3D(rec, "DEVC", "XB", true).getP1();
        }

        IGeom geom = new Point(loc.getPoint3dValue(Geometry.LU));
        UnitDouble rot = rec.get("ROTATION", true);
        FDSArray<Double> orientArr = rec.getArray("ORIENTATION", true);
        // ORIENTATION is read as three components (x, y, z) in that order.
        Vector3d orient = new Vector3d(orientArr.get(0), orientArr.get(1), orientArr.get(2));
        return new FreePointLoc(geom, orient, rot);
    }

    private AttachedPointLoc parseAttachedPointLoc(FDSParseRecord rec)
            throws FDSRecordFormatException {
        UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", true);
        UnitDouble rot = rec.get("ROTATION", true);
        // parse the ior or orientation
        Integer ior = rec.get("IOR");
        Vector3d angle = null;
        // IOR, when present, gives an axis-aligned direction from GeomUtil; otherwise ORIENTATION
        // is used.
        if (ior == null) {
            FDSArray<Double> orientArr = rec.getArray("ORIENTATION", true);
            angle = new Vector3d(orientArr.get(0), orientArr.get(1), orientArr.get(2));
        } else {
            angle = GeomUtil.toWorldVec(ior);
        }

        return new AttachedPointLoc(loc, angle, rot);
    }

    @Override
    public void postProcess() throws FDSRecordFormatException {
        /* Devices whose activation inputs form a cycle lose those inputs. */
        for (Map.Entry<FDSParseRecord, Set<IDevice>> kvPair : d_parsedDevices.entrySet()) {
            FDSParseRecord rec = kvPair.getKey();
            for (IDevice devc : kvPair.getValue()) {
                if (devc instanceof ISignalSink && Util.isCycle((ISignalSink) devc)) {
                    addWarning(new FDSParseWarning(rec,
                            Intl.intl("Device activation includes a cyclic definition."),
                            String.format(
                                    Intl.intl("Activation inputs removed from device %s."),
                                    devc.getName())));
                    ((ISignalSink) devc).getInputPin().disconnectAll();
                }
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // The RuntimeException return type lets callers write throw sneakyRethrow(e), and because
        // T is inferred as unchecked, no checked exception needs declaring.
        throw (T) thrown;
    }
}
