/*
 * Keeps an index from FDS IDs to output pins and a queue of in-pins waiting to be connected, then
 * connects them in process. The constructor seeds the index from every source container. It adds
 * each layer measurer's three measure infos, the outputs of other signal-source devices, and the
 * outputs of control bridges fed by math ops. Callers add names with addOutputName, queue in-pins
 * with markInputForRetrieval and register constants with addConstantMathSource. process then
 * resolves each queued ID, and PinConnFinisher later reads the retrievals and the name map.
 */
package eltabex.io.fds.v7.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.MathOps.ConstantMathSource;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v7.renderers.PinConnectionRenderer;

import thunderheadeng.util.LinkedIdentityHashMap;

public class PinConnParser extends AFDS7Parser {
    /**
     * Name to pins; several pins can share one name, such as all outputs of one device.
     */
    private final Map<String,List<IOutPin>> d_idPinMap = new HashMap<String, List<IOutPin>>();
    private final List<InputRetrieval> d_retrievalList = new ArrayList<InputRetrieval>();
    /**
     * Reverse map from pin to name, keyed by identity in insertion order. A pin added again takes
     * the newer name but also stays in the older name's list in d_idPinMap.
     */
    private final Map<IOutPin,String> d_outPinCtrlNameMap = new LinkedIdentityHashMap<IOutPin, String>();
    /**
     * Constant sources keyed by the math in-pin that will take them, looked up when an input ID is
     * CONSTANT.
     */
    private final Map<IInPin, ConstantMathSource> d_constSourceMap = new IdentityHashMap<IInPin, ConstantMathSource>();

    public PinConnParser(FDS7ParsingInfo parsingInfo) {
        super(parsingInfo);
        for(PyroMod src : parsingInfo.getSourceContainers()) {
            for(IDevice devc : src.getDevices().flatten()) {
                if (devc instanceof LayerMeasurer) {
                    LayerMeasurer msr = (LayerMeasurer)devc;
                    addMsrInfoNames(msr.getHeightInfo());
                    addMsrInfoNames(msr.getLowerTempInfo());
                    addMsrInfoNames(msr.getUpperTempInfo());
                } else if (devc instanceof ISignalSource) {
                    ISignalSource dsrc = (ISignalSource)devc;
                    for(IOutPin pin : dsrc.getOutputPins()) {
                        addOutputName(pin, devc.getName());
                    }
                }
            }
            for(ControlBridge cb : src.getControls().flatten()) {
                Set<ISignalSource> sources = cb.getInputPin().getConnectedSources();
                for(ISignalSource ctrl : sources) {
                    if (ctrl instanceof AMathOp) { // only name the outputs of bridges fed by math ops
                        for(IOutPin pin : cb.getOutputPins()) {
                            addOutputName(pin, cb.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * All pins of one measure info share a single name that PinConnectionRenderer builds from the
     * whole pin array; an info without pins adds nothing.
     */
    private void addMsrInfoNames(MeasureOutInfo mi) {
        List<IOutPin> pins = mi.getPins();
        if (pins.isEmpty()) { return; }
        String name = PinConnectionRenderer.getOutPinName(pins.toArray(new IOutPin[pins.size()]), "", false);
        for(IOutPin pin : pins) {
            addOutputName(pin, name);
        }
    }

    public List<InputRetrieval> getRetrievals() {
        return Collections.unmodifiableList(d_retrievalList);
    }

    /**
     * Returns the live map, not a copy, so names added later appear here, and a caller iterating
     * it must not add names during the loop.
     */
    public Map<IOutPin, String> getPinFDSNameMap() {
        return d_outPinCtrlNameMap;
    }

    public boolean outputNameExists(String fdsID) {
        return d_idPinMap.containsKey(fdsID);
    }

    /**
     * Appends without a duplicate check, so the same pin added twice under one name appears twice
     * in its list; the result is always true.
     */
    public boolean addOutputName(IOutPin outPin, String fdsID) {
        List<IOutPin> list = d_idPinMap.get(fdsID);
        if (list == null) {
            list = new ArrayList<IOutPin>();
            d_idPinMap.put(fdsID, list);
        }
        d_outPinCtrlNameMap.put(outPin, fdsID);
        list.add(outPin);
        return true;
    }

    /**
     * Null for a name that was never added.
     */
    public List<IOutPin> getPins(String fdsID) {
        return d_idPinMap.get(fdsID);
    }

    public void markInputForRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inNames) {
        // A null name list becomes empty, so this retrieval connects nothing and raises no error
        // in process.
        if (inNames == null) { inNames = new ArrayList<String>(0); }
        d_retrievalList.add(new InputRetrieval(rec, inPin, inNames));
    }

    public void addConstantMathSource(IInPin mathCtrlInPin, double constInput) {
        ConstantMathSource mathSrc = new ConstantMathSource(constInput);
        d_constSourceMap.put(mathCtrlInPin, mathSrc);
    }

    /* IFDSRecordParser impl */
    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("CTRL");
        types.add("DEVC");
        types.add("OBST");
        types.add("VENT");
        types.add("HOLE");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String,String> unsupportedFields) {
    }

    /**
     * Does nothing with a single record; the connection work is done in the batch process below.
     */
    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // DO Nothing
        return false;
    }

    /**
     * Each input ID of each queued in-pin must end in exactly one new connection, or the record
     * fails with FDSRecordFormatException.
     */
    @Override
    public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException {
        for(InputRetrieval ret : d_retrievalList) {
            for(String inputID : ret.inputIDs) {
                boolean connected = false;
                INPUT_TYPE: {
                    // CONSTANT uses the source registered for this very in-pin; a CONSTANT ID with
                    // no registered source is an error.
                    if (inputID.equals("CONSTANT")) { // NON NLS
                        if (d_constSourceMap.containsKey(ret.inPin)) {
                            ConstantMathSource mathSrc = d_constSourceMap.get(ret.inPin);
                            ret.inPin.connect(mathSrc.getOutputPins().iterator().next());
                            connected = true;
                        } else {
                            throw new FDSRecordFormatException(ret.rec, String.format(Intl.intl("Could not find definition for parameter: %s"), "CONSTANT"));
                        }
                    } else {
                        List<IOutPin> outPins = d_idPinMap.get(inputID);
                        if (outPins == null) {
                            throw new FDSRecordFormatException(ret.rec, String.format(Intl.intl("Could not find control input: %s"), inputID));
                        }
                        // Pins are tried in the order they were added under the name, and the
                        // first that canConnect accepts is taken. For a name holding P1 then P2
                        // where only P2 is compatible, the in-pin connects to P2. The labeled
                        // break leaves the whole block and skips the remaining pins.
                        for(IOutPin outPin : outPins) {
                            if (ret.inPin.canConnect(outPin)) {
                                ret.inPin.connect(outPin);
                                connected = true;
                                break INPUT_TYPE;
                            }
                        }
                    }
                }
                // Reached with connected still false only when pins exist for the ID but none of
                // them is compatible.
                if (!connected) {
                    throw new FDSRecordFormatException(ret.rec, String.format(Intl.intl("Invalid input, %s."), inputID));
                }
            }
        }
    }

    /**
     * One queued in-pin, the record that asked for it (used in error messages), and the IDs it is
     * to be connected to.
     */
    public static class InputRetrieval {
        public final FDSParseRecord rec;
        public final IInPin inPin;
        public final List<String> inputIDs;
        public InputRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inputIDs) {
            this.rec = rec;
            this.inPin = inPin;
            this.inputIDs = inputIDs;
        }
    }
}
