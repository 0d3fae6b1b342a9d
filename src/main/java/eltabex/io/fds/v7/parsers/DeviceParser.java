/*
 * Turns FDS DEVC records into device objects and adds them to the container. process hands each
 * record to processDevc. That method drops statistic-only records, resolves the PROP record (or
 * the default one) and reads the device kind from QUANTITY on the DEVC, else on the PROP. A chain
 * of tests then picks one specialised parse method, and output and input pins are registered with
 * the PinConnParser. Aspirator sampler records are kept aside and linked to their aspirator in
 * done. postProcess walks every stored device and cuts the inputs of sinks caught in a signal
 * cycle.
 */
package eltabex.io.fds.v7.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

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
import eltabex.io.fds.v7.FDS7QuantityMap;
import eltabex.io.fds.v7.common.GeomUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;

public class DeviceParser extends AFDS7Parser {

    /**
     * Receives the output names of source pins and the inputs of sink devices, so connections
     * between devices can be resolved by name.
     */
    private final PinConnParser d_pinConns;
    /**
     * Supplies PROP records by ID and parses link, spray and custom properties out of them.
     */
    private final PropParser d_propParser;
    /**
     * DEVC records parsed as aspirator samplers. They are linked to their aspirator only in done,
     * once every record has been processed and the aspirator named in DEVC_ID is sure to be in the
     * container.
     */
    private final List<FDSParseRecord> d_aspSamplerRecs = new ArrayList<>();
    /**
     * Devices created per source record. The LinkedHashMap keeps parse order for postProcess. The
     * value is a set because one record with POINTS yields several cloned devices.
     */
    private final Map<FDSParseRecord, Set<IDevice>> d_parsedDevices = new LinkedHashMap<>();

    public DeviceParser(FDS7ParsingInfo parsingInfo,
                        PinConnParser pinConns, PropParser propParser) {
        super(parsingInfo);
        d_pinConns = pinConns;
        d_propParser = propParser;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("DEVC");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        getUnsupported(type, unsupportedFields);
    }

    /**
     * Static, so the same key list can be filled without an instance. Every key listed is marked
     * UNSUPPORTED whatever the type argument is, since type is not read.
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

        //cables
        unsupportedFields.put("CABLE_MASS_PER_LENGTH", "UNSUPPORTED");
        unsupportedFields.put("CABLE_DIAMETER", "UNSUPPORTED");
        unsupportedFields.put("CABLE_FAILURE_TEMPERATURE", "UNSUPPORTED");
        unsupportedFields.put("CABLE_JACKET_THICKNESS", "UNSUPPORTED");
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        return processDevc(rec);
    }

    @Override
    protected void done() throws FDSRecordFormatException {
        // Runs after all records are parsed, so both the sampler and the aspirator it names
        // already exist in the container when looked up by ID.
        for (FDSParseRecord rec : d_aspSamplerRecs) {
            String aspID = rec.get("DEVC_ID");
            if (aspID == null) {
                //its just a soot measurer
                continue;
            }
            String samplerID = rec.get("ID");
            UnitDouble flowrate = rec.get("FLOWRATE", true);
            UnitDouble delay = rec.get("DELAY", true);

            // The sampler is found under the record's ID, the name processDevc gave it when it
            // added the device.
            AspiratorSampler sampler = (AspiratorSampler) getContainer().getDevices().get(samplerID);
            Aspirator asp = (Aspirator) getContainer().getDevices().get(aspID);

            // A DEVC_ID that names no device aborts with a format exception naming that ID.
            if (asp == null) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find aspirator: %s"), aspID));
            }

            // FLOWRATE and DELAY come from the sampler's own record and describe the line from
            // this sampler into the aspirator.
            asp.setSamplerLine(new Aspirator.SamplerLine(sampler, flowrate, delay));
        }
    }

    /**
     * Resolves the measured quantity, taking QUANTITY from the DEVC and falling back to the PROP.
     * Returns null when neither record has one. Otherwise it delegates to the inherited parser
     * with the key names that apply to whichever record held the quantity.
     */
    private IQuantity parseQuantity(FDSParseRecord devcRec, FDSParseRecord propRec, String failAction, boolean quantityRequired, boolean throwError)
            throws FDSRecordFormatException {

        FDSParseRecord recThatHadQuantity = devcRec;

        String quant = devcRec.get("QUANTITY", false);
        if (quant == null) {
            //fall back to the quantity of the PROP record
            //  if it has none either, there is nothing to parse
            recThatHadQuantity = propRec;
            quant = propRec.get("QUANTITY", false);
            if (quant == null) {
                return null;
            }
        }

        String quantKey;
        String partIdKey;
        String specIdKey;
        String matlIdKey;
        String ductIdKey;
        String nodeIdKey;

        // The key set depends on the record that actually held QUANTITY, not on devcRec. A
        // quantity taken from the PROP passes null for the MATL, DUCT and NODE keys.
        if (recThatHadQuantity.getType().equals("DEVC")) {
            quantKey = "QUANTITY";
            partIdKey = "PART_ID";
            specIdKey = "SPEC_ID";
            matlIdKey = "MATL_ID";
            ductIdKey = "DUCT_ID";
            nodeIdKey = "NODE_ID";
        } else { //quantity found on prop, which does not provide the MATL, DUCT and NODE keys
            quantKey = "QUANTITY";
            partIdKey = "PART_ID";
            specIdKey = "SPEC_ID";
            matlIdKey = null;
            ductIdKey = null;
            nodeIdKey = null;
        }

        return parseQuantity(recThatHadQuantity, quantKey, partIdKey, specIdKey, matlIdKey, ductIdKey, nodeIdKey, 0L, failAction, quantityRequired, throwError, true);
    }

    @SneakyThrows
    protected boolean processDevc(FDSParseRecord devcRec) throws FDSRecordFormatException {

        String spatialStat = devcRec.get("SPATIAL_STATISTIC", false);
        String temporalStat = devcRec.get("TEMPORAL_STATISTIC", false);
        String legacyStat = devcRec.get("STATISTICS", false);
        boolean isFlowMeasurer = false;
        // Any temporal or legacy statistic ends the record here: true is returned and no device is
        // created.
        if (temporalStat != null || legacyStat != null) {
            return true;
        }
        // A spatial statistic is kept only when the record describes a flow measurer. The result
        // is remembered so the later type chain can route to parseFlowMeasurer.
        if (spatialStat != null) {
            isFlowMeasurer = this.validatePotentialFlowMeasurer(devcRec, spatialStat);
            if (!isFlowMeasurer) {
                return true;
            }
        }

        Integer points = devcRec.getInteger("POINTS", false);
        // TIME_HISTORY counts as false when absent. For example POINTS=5 without TIME_HISTORY is
        // dropped below, while POINTS=5 with TIME_HISTORY=true is split into five devices further
        // down.
        boolean isTimeHistory = (Boolean) devcRec.getOptional("TIME_HISTORY").orElse(false);
        if (points != null && !isTimeHistory) {
            //points option with no time history output -> no data over time, not useful
            return true;
        }
        // In some cases, the user does not provide an ID. If this is the case
        // we need to name the device ourselves.
        boolean idFab = false;
        String id = devcRec.get("ID");
        // A blank or whitespace-only ID counts as missing. idFab later stops output pins from
        // being registered under the generated name.
        if (id == null || id.trim().equals("")) {
            id = getNames(IDevice.class).generateName();
            idFab = true;
        }

        String propID = devcRec.get("PROP_ID");
        FDSParseRecord propRec;
        // With no PROP_ID the shared default PROP is used. A PROP_ID that PropParser does not know
        // aborts the record with an exception rather than a warning.
        if (propID == null) {
            propRec = PropParser.getDefaultProp();
        } else {
            propRec = d_propParser.getProp(propID);
            if (propRec == null) {
                throw new FDSRecordFormatException(devcRec,
                        String.format(Intl.intl("PROP record, %s, could not be found."), propID));
            }
        }

        // deviceType is the raw QUANTITY text, read from the DEVC first and then from the PROP. It
        // drives the string comparisons below, before any quantity object is built.
        String deviceType = devcRec.get("QUANTITY", false);
        if (deviceType == null) {
            deviceType = propRec.get("QUANTITY", false);
            if (deviceType == null) {
                addWarning(devcRec,
                        Intl.intl("The device type could not be determined from the DEVC or PROP record."),
                        Intl.intl("Adding device to additional records section."));
                return false;
            }
        }


        IDevice device = null;

        // Check for a sprinkler or nozzle by looking for a particle ID.
        if (propRec.contains("PART_ID")) {
            // PART_ID on the PROP outranks every quantity test. A SPRINKLER LINK TEMPERATURE
            // device with a particle therefore becomes a Sprinkler, not a SprinklerLink.
            device = parseSprayer(devcRec, propRec, id, deviceType);
        } else if (deviceType.equals("SPRINKLER LINK TEMPERATURE")) {
            device = parseSprinklerLink(devcRec, propRec, id);
        } else if (deviceType.equals("LINK TEMPERATURE")) {
            device = parseHeatDetector(devcRec, propRec, id);
        } else if (deviceType.equalsIgnoreCase("SPOT OBSCURATION") || deviceType.equals("CHAMBER OBSCURATION")) {
            device = parseSmokeDetector(devcRec, propRec, id);
        } else if (deviceType.equalsIgnoreCase("ASPIRATION")) {
            //the aspirator itself (the Aspirator class)
            device = parseAspirator(devcRec, propRec, id);
        } else if (deviceType.equals("CABLE TEMPERATURE")) {
            //not supported yet; goes to the additional records section
            device = null;
        } else if (FDS7QuantityMap.isLegacyFlowQuantity(deviceType)) {
            // Legacy flow names are tested before isFlowMeasurer, so a legacy quantity is parsed
            // the legacy way even if a spatial statistic was also given.
            device = parseLegacyFlowMeasurer(devcRec, propRec, id, deviceType);
        } else if (isFlowMeasurer) {
            device = parseFlowMeasurer(devcRec, propRec, id, deviceType);
        } else {
            // Every other record needs a quantity object. A null result returns false so the
            // record is left for the additional records section.
            IQuantity msr = parseQuantity(devcRec, propRec,
                    Intl.intl("Adding to additional records section."), true, false);
            if (msr == null) {
                return false;
            }
            Quantity quant = msr.get();
            // Compares the whole IQuantity, species included. Only soot density takes this branch,
            // and densities of other species fall through to the filters below.
            if (msr.equals(Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT")))) {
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
                // parseHvacDevc returns null for quantities tied to neither ducts nor nodes. That
                // null is handled by the check below.
                device = parseHvacDevc(deviceType, devcRec, msr, id);
            }
        }

        // Reached by the CABLE TEMPERATURE branch, by measuring nozzles that lack a usable
        // quantity or setpoint, and by quantities that no filter accepts.
        if (device == null) {
            addWarning(devcRec,
                    Intl.intl("Unknown device type encountered."),
                    Intl.intl("Adding device to additional records section."));
            return false;
        }

        // Only sources with a user-given ID have their pins named, since a generated name is not
        // referenced by any other record.
        boolean addSourceConnections = false;
        if (!idFab && device instanceof ISignalSource) {
            addSourceConnections = true;
        }
        boolean addSinkConnections = false;
        // The shared Clock is never added to the container again. Each plain TIME device only adds
        // its ID as one more output name for the single clock pin.
        if (device == Clock.INSTANCE) {
            d_pinConns.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), id);
        } else {
            // Timers are excluded from input registration even though they are sinks.
            if (!(device instanceof Timer) && device instanceof ISignalSink) {
                addSinkConnections = true;
            }
            // Custom fields from the DEVC record are stored before the PROP record's are looked
            // at.
            parseCustomFDSProps(device, devcRec);
            if (propID != null && !propRec.empty()) {
                // The PROP is handled here only if it is still unparsed, since consumeProps
                // removes PROPs already absorbed by a specialised device. When the device cannot
                // absorb the PROP's fields, a quoted PROP_ID is added to the DEVC custom
                // properties so the reference is kept.
                if (getResult().unparsedRecords.contains(propRec)) {
                    if (!d_propParser.parseCustomFDSProps(device, propRec)) {
                        //device could not parse, put in additional
                        Map<String, String> aprops = new HashMap<>(device.getCustomFDSProps("DEVC").getProps());
                        aprops.put("PROP_ID", "'" + propID + "'");
                        device.setCustomFDSProps("DEVC", CustomFDSProps.get(aprops));
                    }
                }
            }
            // existsStatus checks the device against those already known. Any status other than
            // VALID ends here through convertToReturn, before anything is added or cloned.
            int exists = existsStatus(devcRec, device, IDevice.class);
            if (exists != AFDS7Parser.VALID) {
                return convertToReturn(exists);
            }

            // if we've been given multiple points, parse them to newly created devices
            List<IDevice> devices = new ArrayList<>();
            Integer numPoints = devcRec.getInteger("POINTS", false);
            // Splitting needs more than one point and an XB line. POINTS=1, or POINTS without XB,
            // keeps the single device at its own location.
            if (numPoints != null && numPoints > 1 && devcRec.contains("XB")) {
                UnitLineSeg3D line = parseLineSeg3D(devcRec, "DEVC", "XB", true);
                // One position per point, evenly spaced along the XB line, in the order given by
                // splitLineSeg.
                List<UnitPoint3D> discretePositions = splitLineSeg(line, numPoints);

                for (int i = 0; i < numPoints; i++) {
                    // Every clone gets its own geometry and name. Source and sink registration
                    // then runs per clone, so connections refer to the suffixed names and not to
                    // the base ID.
                    IDevice devcClone = (IDevice) device.clone();

                    // give the point a position, based on its number and the proportions of POINTS
                    devcClone.setGeom(GeomNodeUtil.newNode(new Point(discretePositions.get(i).getPoint3dValue(Geometry.LU))));
                    // clone will be named with "-NN" appended to the end, where NN is the point number's index
                    devcClone.setName(formatLinearDeviceArrayName(id, i + 1));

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

            // Each device is put into the container, flagged as added and recorded under its
            // source record for the cycle check in postProcess.
            for (IDevice devc : devices) {
                getContainer().getDevices().add(devc);
                flagObjectAdded(devc);

                // getOrDefault followed by put keeps one shared set per record, so clones from the
                // same record collect together.
                Set<IDevice> devcContainer = d_parsedDevices.getOrDefault(devcRec, new HashSet<>());
                devcContainer.add(devc);
                d_parsedDevices.put(devcRec, devcContainer);
            }
        }

        return true;
    }

    /**
     * Walks from P2 toward P1 in equal steps of (P1 − P2)/(numPoints − 1) and sets both ends
     * exactly. Example: P2=(0,0,0), P1=(4,0,0), numPoints=5 gives step (1,0,0) and points
     * x=0,1,2,3,4. numPoints must be at least 2, which the caller's check guarantees. With 2 only
     * the two ends are returned.
     */
    private static List<UnitPoint3D> splitLineSeg(UnitLineSeg3D line, int numPoints) {
        UnitPoint3D diff = line.getP1().sub(line.getP2());
        Point3d scaledUnitlessDiff = diff.getValue(Geometry.LU);
        scaledUnitlessDiff.scale(1.0 / (numPoints - 1));

        List<UnitPoint3D> discretePoints = new ArrayList<>(numPoints);
        discretePoints.add(line.getP2()); // first point is always start point
        UnitPoint3D prevPoint = line.getP2();
        for (int i = 1; i < numPoints - 1; i++) {
            UnitPoint3D currPoint = new UnitPoint3D(prevPoint.x() + scaledUnitlessDiff.x,
                    prevPoint.y() + scaledUnitlessDiff.y,
                    prevPoint.z() + scaledUnitlessDiff.z,
                    prevPoint.getUnit());
            discretePoints.add(currPoint);
            prevPoint = currPoint;
        }
        discretePoints.add(line.getP1()); // last point is always end point

        return discretePoints;
    }

    /**
     * Pads to two digits only for indices up to 9: 3 gives "-03", 12 gives "-12" and 100 gives
     * "-100".
     */
    private static String formatLinearDeviceArrayName(String baseName, int ix) {
        String formattedName = baseName + "-";

        if (ix <= 9) {
            formattedName = formattedName + "0";
        }

        formattedName = formattedName + ix;
        return formattedName;
    }

    /**
     * Registers each output pin under the device's name. A Timer also adds its name as an output
     * name for the clock pin.
     */
    private static void markSignalSource(IDevice devc, PinConnParser pinConns) {
        ISignalSource source = (ISignalSource) devc;
        for (IOutPin pin : source.getOutputPins()) {
            IOutPin finalPin = pin;
            pinConns.addOutputName(finalPin, devc.getName());
        }
        // add the clock as a source.
        if (devc instanceof Timer) {
            pinConns.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), devc.getName());
        }
    }

    /**
     * Freezable devices take their inputs from the NO_UPDATE_ keys and all others from DEVC_ID or
     * CTRL_ID. The inherited helper records that single input for later lookup.
     */
    private static void markSignalSink(FDSParseRecord devcRec, IDevice devc, PinConnParser pinConns) {
        String did;
        String cid;

        if (devc instanceof IFreezable) {
            did = "NO_UPDATE_DEVC_ID";
            cid = "NO_UPDATE_CTRL_ID";
        } else {
            did = "DEVC_ID";
            cid = "CTRL_ID";
        }

        markSingleInputForRetrieval(devcRec, (ISignalSink) devc, pinConns, did, cid);
    }

    /**
     * XB is read as a volume. The alarm setpoint takes its unit from the measured quantity.
     */
    private IDevice parseAABoxMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, IQuantity msr)
            throws FDSRecordFormatException {
        UnitAABox box = parseAABox(devcRec, "DEVC", "XB", true);
        AABoxMeasurer msrr = new AABoxMeasurer(id, msr, box);
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * True only when there is no TEMPORAL_STATISTIC, XB is present, the statistic is SURFACE
     * INTEGRAL or AREA INTEGRAL, and the DEVC's own QUANTITY is a flow-measure quantity in the
     * quantity map.
     */
    private boolean validatePotentialFlowMeasurer(FDSParseRecord rec, String spatialStat) {

        if (rec.contains("TEMPORAL_STATISTIC")) {
            return false; //flow measurers don't support the temporal statistic option
        }

        if (!rec.contains("XB")) {
            return false;
        }

        if (!spatialStat.equals("SURFACE INTEGRAL")
                && !spatialStat.equals("AREA INTEGRAL")) {
            return false;
        }

        // Only the DEVC's QUANTITY is checked, so a quantity given only on the PROP never makes a
        // flow measurer.
        String deviceType = rec.getString("QUANTITY");
        if (deviceType == null) {
            return false;
        }
        return this.getQuantityMap().isFlowMeasureQuantity(deviceType);
    }

    /**
     * Direction comes from the signs of QUANTITY_RANGE. For (0, 1e9) only the upper bound counts,
     * giving 0 (positive). For (-1e9, 0) it gives 1 (negative). For (-1e9, 1e9) both bounds count
     * and it stays 2 (none). For (0, 0) neither counts, so a warning is added and it also stays 2.
     */
    private FlowMeasurer parseFlowMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, String deviceType)
            throws FDSRecordFormatException {
        // flow directions: 0 = positive, 1 = negative, 2 = none
        int flowDir = 2;
        FDSArray<Double> parseBounds = devcRec.getArray("QUANTITY_RANGE", true);
        boolean countNegative = parseBounds.get(0) < 0;
        boolean countPositive = parseBounds.get(1) > 0;
        if (countNegative && !countPositive) {
            flowDir = 1;
        } else if (!countNegative && countPositive) {
            flowDir = 0;
        } else if (!countNegative && !countPositive) {
            addWarning(new FDSParseWarning(devcRec,
                            Intl.intl("Unable to interpret flow direction."),
                            String.format(Intl.intl("Parameter %s ignored."), "QUANTITY_RANGE")));
        }

        // The quantity is parsed through the quantity map with SPEC_ID as its only extra key.
        IQuantity quant = this.getQuantityMap()
                .parseFlowQuantity(getParsingInfo(), devcRec, "QUANTITY",
                null, "SPEC_ID", null, null, null, true);
        // For solid quantities IOR replaces the range-derived direction: −3..−1 gives 1, 0 gives 2
        // and 1..3 gives 0. Any other IOR value, or no IOR, keeps the value computed above.
        if (quant.get().quantityType == QuantityType.SOLID) {
            //solid flow: the direction follows the IOR.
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

        // Flow is measured across a flat rectangle, so XB must have one flat axis, otherwise
        // parseAARectangle throws.
        AARectangle rect = parseAARectangle(devcRec);
        FlowMeasurer msrr = new FlowMeasurer(id, quant, rect, flowDir);
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * Direction is encoded as a trailing '+' or '-' on the quantity name and stripped before
     * lookup. For example "MASS FLOW +" gives flowDir 0 and the name "MASS FLOW". A name with no
     * sign keeps direction 2.
     */
    private FlowMeasurer parseLegacyFlowMeasurer(FDSParseRecord devcRec,
                                                 FDSParseRecord propRec,
                                                 String id,
                                                 String deviceType)
            throws FDSRecordFormatException {
        String trimmed = deviceType.trim();

        int flowDir = 2;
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
                quantity = trimmed;
        }

        Quantity legQuant = this.getQuantityMap().getQuantity(quantity);
        // Unknown names and names the flow filter rejects both end the record with a format
        // exception.
        if (legQuant == null || !FlowMeasurer.getQuantityFilter().test(legQuant)) {
            throw new FDSRecordFormatException(devcRec,
                    Intl.intl("Invalid flow direction specified."));
        }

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

        // The legacy quantity is mapped to its current form using the rectangle's plane axis.
        Quantity quant =
                this.getQuantityMap().convertLegacyFlowQuantity(legQuant, rect.d_plane);
        FlowMeasurer msrr = new FlowMeasurer(id, quant.create(), rect, flowDir);
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * processDevc sets exactly one of the three flags. Each enabled output takes its alarm unit
     * from its own pin, so a SETPOINT is read as a length for height and as a temperature for the
     * temperatures.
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

    private PathObscurationMeasurer parsePathObscurationMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        UnitLineSeg3D beam = parseLineSeg3D(devcRec, "DEVC", "XB", true);
        PathObscurationMeasurer obj = new PathObscurationMeasurer(id, beam);
        obj.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, obj.getQuantity().get()));
        return obj;
    }

    /**
     * Uses the unit type of the pin itself, for devices whose outputs differ in unit.
     */
    private static AlarmInfo parseAlarm(FDSParseRecord devcRec, IDoubleOutPin pin) {
        return parseAlarm(devcRec, pin.getUnitType());
    }

    private static AlarmInfo parseAlarm(FDSParseRecord devcRec, Quantity msr) {
        return parseAlarm(devcRec, msr.unitType);
    }

    /**
     * Without SETPOINT there is no alarm and null is returned. Otherwise the value is paired with
     * the SI unit of the given unit type and the trip flags.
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
     * Bit 2 is INITIAL_STATE, bit 1 is LATCH, and bit 4 is set when TRIP_DIRECTION is zero or
     * less. Example: LATCH true, INITIAL_STATE false, TRIP_DIRECTION −1 gives 1 | 4 = 5.
     */
    private static int parseTripFlags(FDSParseRecord devcRec) {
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

    /**
     * The sampler line is not set here. done attaches it once every sampler record is known.
     */
    private Aspirator parseAspirator(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        UnitDouble bypassFlowrate = devcRec.get("BYPASS_FLOWRATE", true);
        FreePointLoc loc = parseFreePointLoc(devcRec);
        Aspirator asp = new Aspirator(id, bypassFlowrate, loc);
        asp.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, asp.getQuantity().get()));
        return asp;
    }

    private AspiratorSampler parseAspiratorSampler(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        FreePointLoc loc = parseFreePointLoc(devcRec);
        AspiratorSampler sampler = new AspiratorSampler(id, loc);
        sampler.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, sampler.getQuantity().get()));
        // The record is queued so done can link this sampler to the aspirator named in its
        // DEVC_ID.
        d_aspSamplerRecs.add(devcRec);
        return sampler;
    }

    private IDevice parseSootDensityDevice(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        // Any of FLOWRATE, DELAY or DEVC_ID marks a soot density device as an aspiration sampler.
        // A sampler without DEVC_ID is still queued but skipped in done.
        if (devcRec.contains("FLOWRATE") || devcRec.contains("DELAY")
                || devcRec.contains("DEVC_ID")) {
            return parseAspiratorSampler(devcRec, propRec, id);
        }

        return parseGasPointMeasurer(devcRec, propRec, id,
                Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT")));
    }

    private IDevice parseClock(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        /*
        A TIME device becomes one of:
            DEFAULT CLOCK: Clock.INSTANCE, when the device has no custom
                properties, uses the default PROP, has no NO_UPDATE_
                inputs and no alarm.
            TIMER: under the same conditions, but with an alarm
                (setpoint and trip flags).
            MEASUREMENT: a gas point measurer of TIME otherwise.
         */

        AlarmInfo ai = parseAlarm(devcRec, Quantity.TIME);
        // The comparison is by identity, so only the shared EMPTY instance counts as having no
        // custom properties.
        CustomFDSProps cprops = getCustomVals(devcRec);
        if (cprops == CustomFDSProps.EMPTY
                && PropParser.isDefaultProp(propRec)
                && devcRec.getString("NO_UPDATE_CTRL_ID") == null
                && devcRec.getString("NO_UPDATE_DEVC_ID") == null) {

            if (ai == null) {
                // Returns the shared singleton. processDevc then only aliases its pin under this
                // record's ID.
                return Clock.INSTANCE;
            }
            //the alarm information is simple so we can turn this into a Timer
            //the timer trips when the clock reaches a setpoint.
            //nothing can put things INTO it with control logic.
            return new Timer(id, ai.setpoint, TripFlags.initiallyOn(ai.tripFlags));
        }

        //custom props, a non-default prop or NO_UPDATE_ inputs: keep it as a measurement
        return parseGasPointMeasurer(devcRec, propRec, id,
                Quantity.TIME.create());
    }

    /**
     * A non-default PROP is stored on the device and dropped from the unparsed records, so the
     * later PROP handling in processDevc skips it. The assert only runs when assertions are
     * enabled.
     */
    private void consumeProps(IDevice devc, FDSParseRecord propRec) {
        //makes sure that the prop gets removed from the unparsed records
        if (!PropParser.isDefaultProp(propRec)) {
            boolean supported = d_propParser.parseCustomFDSProps(devc, propRec);
            assert (supported);
            this.getResult().unparsedRecords.remove(propRec);
        }
    }

    /**
     * Thermocouples and gas gauge heat flux devices read their physical values from the PROP and
     * consume it. Any other gas quantity becomes a generic measurer and leaves the PROP for
     * processDevc to handle.
     */
    private IDevice parseGasPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, IQuantity msr)
            throws FDSRecordFormatException {
        // Warn if IOR is specified.
        if (devcRec.get("IOR") != null) {
            addWarning(new FDSParseWarning(devcRec,
                    String.format(Intl.intl("IOR is only used with devices attached to a solid surface. DEVC ID: %s"), id),
                    Intl.intl("Ignoring IOR for Gas Point Measurer")));
        }
        FreePointLoc loc = parseFreePointLoc(devcRec);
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
        } else if (msr.get().equals(Quantity.GAUGE_HEAT_FLUX_GAS)) {
            GaugeHeatFluxGasMeasurer msrr = new GaugeHeatFluxGasMeasurer(id,
                    propRec.getUnitDouble("GAUGE_TEMPERATURE", true),
                    propRec.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", true),
                    loc);
            msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
            consumeProps(msrr, propRec);
            return msrr;
        } else {
            GasPointMeasurer msrr = new GasPointMeasurer(id, msr, loc);
            msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
            return msrr;
        }
    }

    /**
     * XYZ is required here. INSIDE_WALL_TEMPERATURE and the solid density kinds read DEPTH from
     * the DEVC. Pressure coefficient and gauge heat flux read the PROP and consume it. Every
     * result gets its alarm from its quantity's unit.
     */
    private IDevice parseSolidPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, IQuantity msr)
            throws FDSRecordFormatException {
        AttachedPointLoc loc = parseAttachedPointLoc(devcRec);
        SolidPointMeasurer msrr;
        if (msr.get().equals(Quantity.INSIDE_WALL_TEMPERATURE)) {
            msrr = new InnerTempMeasurer(id, devcRec.getUnitDouble("DEPTH", true), loc);
        } else if (msr.get().equals(Quantity.PRESSURE_COEFFICIENT)) {
            msrr = new PressureCoeffMeasurer(id, propRec.getUnitDouble("CHARACTERISTIC_VELOCITY", true), loc);
            consumeProps(msrr, propRec);
        } else if (msr.get().equals(Quantity.GAUGE_HEAT_FLUX)) {
            msrr = new GaugeHeatFluxMeasurer(id,
                    propRec.getUnitDouble("GAUGE_TEMPERATURE", true),
                    propRec.getDouble("GAUGE_EMISSIVITY", true),
                    propRec.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", true),
                    loc);
            consumeProps(msrr, propRec);
        } else if (SolidDensityMeasurer.getQuantityFilter().test(msr.get())) {
            // The cast relies on the solid density filter only accepting ObjectQuantity instances.
            msrr = new SolidDensityMeasurer(id, (ObjectQuantity) msr, devcRec.getUnitDouble("DEPTH", true), loc);
        } else {
            msrr = new SolidPointMeasurer(id, msr, loc);
        }
        msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
        return msrr;
    }

    /**
     * The QUANTITY text picks the kind: SPRINKLER LINK TEMPERATURE gives a sprinkler with a
     * thermal link, CONTROL gives a plain nozzle, and anything else gives a sprinkler triggered by
     * a measured quantity.
     */
    private ASprayer parseSprayer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, String quantity)
            throws FDSRecordFormatException {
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
        // INITIAL_STATE and LATCH are passed as booleans here rather than packed into trip-flag
        // bits.
        Sprinkler.LinkModel linkMod = new Sprinkler.TraditionalModel(
                linkModel,
                devcRec.getBoolean("INITIAL_STATE", true),
                devcRec.getBoolean("LATCH", true));
        return new Sprinkler(id, sprayModel, linkMod, loc);
    }

    private Nozzle parseGenericNozzle(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
        FreePointLoc loc = parseFreePointLoc(devcRec);
        return new Nozzle(id, sprayModel, loc);
    }

    /**
     * Returns null when no quantity is found, the quantity-model filter rejects it, or there is no
     * SETPOINT. processDevc then reports an unknown device type.
     */
    private ASprayer parseMeasuringNozzle(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
        IQuantity msr = parseQuantity(devcRec, propRec, "", false, false);
        if (msr == null || !Sprinkler.QuantityModel.getQuantityFilter().test(msr.get())) {
            return null;
        }

        Double setPoint = devcRec.get("SETPOINT", true);
        if (setPoint == null) {
            return null;
        }
        // The raw SETPOINT gets the SI unit of the measured quantity.
        UnitDouble setPointU = new UnitDouble(setPoint, SIUS.unit(msr.get().unitType));

        FreePointLoc loc = parseFreePointLoc(devcRec);
        Sprinkler.LinkModel linkMod = new Sprinkler.QuantityModel(
                msr, setPointU,
                devcRec.getBoolean("INITIAL_STATE", true),
                devcRec.getBoolean("LATCH", true));

        return new Sprinkler(id, sprayModel, linkMod, loc);
    }

    private SprinklerLink parseSprinklerLink(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
            throws FDSRecordFormatException {
        SprinklerLinkModel model = d_propParser.parseSprinklerLinkModel(propRec);
        FreePointLoc loc = parseFreePointLoc(devcRec);
        SprinklerLink link = new SprinklerLink(id, model, loc);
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

    /**
     * Scans the quantity's required types. A duct requirement wins over a node one when both
     * appear, and null is returned when neither does.
     */
    private IDevice parseHvacDevc(String quantity, FDSParseRecord devcRec, IQuantity msr, String devcId) throws FDSRecordFormatException {
        //assign the device class matching the types the quantity requires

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
            return new DuctDevice(devcId, msr);
        }
        if (isNodeQuantity) {
            return new NodeDevice(devcId, msr);
        }
        return null;
    }

    /**
     * The plane is the first axis, tested in order x, y, z, on which both XB corners share a
     * coordinate. That shared value becomes the offset and the other two axes become the bounds.
     * Example: corners (1,0,0) and (1,2,3) give plane 0 at x=1 spanning y 0..2 and z 0..3.
     * Coordinates are compared for exact equality.
     */
    private AARectangle parseAARectangle(FDSParseRecord rec)
            throws FDSRecordFormatException {
        UnitPoint3D[] xb = parseXB(rec, "DEVC", "XB", true);

        // plane axis: 0 = x, 1 = y, 2 = z
        if (xb[0].x() == xb[1].x()) {
            return new AARectangle((byte) 0, xb[0].x(), xb[0].y(),
                    xb[0].z(), xb[1].y(), xb[1].z(), false);
        } else if (xb[0].y() == xb[1].y()) {
            return new AARectangle((byte) 1, xb[0].y(), xb[0].x(),
                    xb[0].z(), xb[1].x(), xb[1].z(), false);
        } else if (xb[0].z() == xb[1].z()) {
            return new AARectangle((byte) 2, xb[0].z(), xb[0].x(),
                    xb[0].y(), xb[1].x(), xb[1].y(), false);
        }
        throw new FDSRecordFormatException(rec, Intl.intl("XB must specify a plane."));
    }

    private FreePointLoc parseFreePointLoc(FDSParseRecord rec)
            throws FDSRecordFormatException {
        // XYZ is optional here. Without it the device sits at the first point of the XB line.
        UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", false, false);
        if (loc == null) {
            loc = parseLineSeg3D(rec, "DEVC", "XB", true).getP1();
        }
        IGeom geom = new Point(loc.getPoint3dValue(Geometry.LU));

        UnitDouble rot = rec.get("ROTATION", true);

        FDSArray<Double> orientArr = rec.getArray("ORIENTATION", true);
        // ORIENTATION is read as three components into the orientation vector.
        Vector3d orient = new Vector3d(orientArr.get(0), orientArr.get(1), orientArr.get(2));

        return new FreePointLoc(geom, orient, rot);
    }

    private AttachedPointLoc parseAttachedPointLoc(FDSParseRecord rec)
            throws FDSRecordFormatException {
        // XYZ is required for devices attached to a surface.
        UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", true);
        UnitDouble rot = rec.get("ROTATION", true);

        Integer ior = rec.get("IOR");
        Vector3d angle = null;
        // A given IOR replaces ORIENTATION: the face index is turned into a world-axis direction.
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

        // Every device made from a record, clones included, is checked on its own. A sink found in
        // a cycle gets a warning and loses all of its input connections.
        for (Map.Entry<FDSParseRecord, Set<IDevice>> kvPair: d_parsedDevices.entrySet()) {
            FDSParseRecord rec = kvPair.getKey();
            for (IDevice devc : kvPair.getValue()) {
                if (devc instanceof ISignalSink) {
                    if (Util.isCycle((ISignalSink)devc)) {
                        addWarning(new FDSParseWarning(rec,
                                Intl.intl("Device activation includes a cyclic definition."),
                                String.format(Intl.intl("Activation inputs removed from device %s."),
                                        devc.getName())));
                        ((ISignalSink) devc).getInputPin().disconnectAll();
                    }
                }
            }
        }
    }
}
