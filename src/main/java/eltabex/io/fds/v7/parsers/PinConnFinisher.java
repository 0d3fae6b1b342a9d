/*
 * Inserts ControlBridge objects between logic outputs and the inputs they feed, and registers each
 * new bridge with the container's controls and the parse result. process first finishes the
 * control parser. It then gives each math control fed by a retrieval one bridge that carries both
 * its outputs, rebridges the logic in-pins of non-control sinks, and adds bridges for remaining
 * named logic outputs. Finally it routes the pairs that Util.markFirstClassControls reports
 * through bridges. One identity map from logic out-pin to bridge is shared by these steps so later
 * steps reuse a bridge made earlier. It reads the connections already on each retrieval's in-pin,
 * such as those PinConnParser.process makes.
 */
package eltabex.io.fds.v7.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.Util;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.IFDSRecordParser;
import thunderheadeng.util.LinkedIdentityHashMap;

import thunderheadeng.util.Pair;

public class PinConnFinisher implements IFDSRecordParser {
    private final FDSParsingInfo d_pi;
    private final PinConnParser d_pinConns;
    private final ControlParser d_ctrlParser;

    public PinConnFinisher(FDSParsingInfo pi, PinConnParser pinConns, ControlParser ctrl) {
        d_pi = pi;
        d_pinConns = pinConns;
        d_ctrlParser = ctrl;
    }

    @Override
    public void getRecordTypes(Set<String> types) {types.add("CTRL");} // NON NLS

    @Override
    public void getUnsupportedFields(String type, Map<String,String> unsupportedFields) {
    }

    /**
     * Gives each AMathOp that owns an in-pin on the retrieval list exactly one bridge, kept in an
     * identity map in insertion order, and records the op's logic out-pin in the shared map.
     * ctrlOutToBridgeOutMap pairs each math output with the matching bridge output, double to
     * double and logic to logic, so the second pass can swap one for the other.
     */
    private void addMathControls(Map<ILogicOutPin, ControlBridge> outPinToBridgeMap) {
        Map<AMathOp, ControlBridge> mathCtrlToBridgeMap = new LinkedIdentityHashMap<AMathOp, ControlBridge>();
        Map<IOutPin, IOutPin> ctrlOutToBridgeOutMap = new HashMap<IOutPin, IOutPin>();
        for(PinConnParser.InputRetrieval ret : d_pinConns.getRetrievals()) {
            if (!( ret.inPin.getAttachedSink() instanceof AMathOp)) {
                continue;
            }
            AMathOp mathCtrl = (AMathOp)ret.inPin.getAttachedSink();
            ControlBridge bridge = mathCtrlToBridgeMap.get(mathCtrl);
            if (bridge == null) {
                bridge = addBridge(mathCtrl);
                outPinToBridgeMap.put(mathCtrl.getLogicOut(), bridge);
                mathCtrlToBridgeMap.put(mathCtrl, bridge);
                ctrlOutToBridgeOutMap.put(mathCtrl.getDoubleOut(), bridge.getDoubleOutPin());
                ctrlOutToBridgeOutMap.put(mathCtrl.getLogicOut(), bridge.getLogicOutPin());
            }
        }
        // Reroute inputs fed by math controls through their bridges
        for(PinConnParser.InputRetrieval ret : d_pinConns.getRetrievals()) {
            Set<? extends IOutPin> signalPins = ret.inPin.getConnections();
            // Swaps are gathered before any disconnect or connect, so the loop over signalPins
            // never sees the in-pin's connections change under it.
            Collection<Pair<IInPin, Pair<IOutPin, IOutPin>>> replacements = new HashSet<Pair<IInPin, Pair<IOutPin, IOutPin>>>();
            for(IOutPin signalPin : signalPins) {
                IOutPin mathBridgeOut = ctrlOutToBridgeOutMap.get(signalPin);
                if (mathBridgeOut != null) { replacements.add(new Pair<IInPin, Pair<IOutPin, IOutPin>>(ret.inPin,
                                                                                                      new Pair<IOutPin, IOutPin>(signalPin, mathBridgeOut))); }
            }
            for(Pair<IInPin, Pair<IOutPin, IOutPin>> kvPair : replacements) {
                kvPair.v1.disconnect(kvPair.v2.v1);
                kvPair.v1.connect(kvPair.v2.v2);
            }
        }
    }

    @Override
    public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException {
        // Finishing the control parser comes before every step below, all of which read the
        // controls and their pin connections.
        d_ctrlParser.finish();
        Map<ILogicOutPin, ControlBridge> outPinToBridgeMap = new IdentityHashMap<ILogicOutPin, ControlBridge>();
        addMathControls(outPinToBridgeMap);
        for(PinConnParser.InputRetrieval ret : d_pinConns.getRetrievals()) {
            Set<? extends IOutPin> sourcePins = ret.inPin.getConnections();
            // In-pins on controls, and in-pins that are not logic in-pins, keep their sources.
            // Their logic sources are entered with a null bridge so the named-output loop below
            // treats them as already seen and makes no bridge for them; a later step can still
            // fill a null entry, since get returns null for it.
            if (ret.inPin.getAttachedSink() instanceof IControl || !( ret.inPin instanceof ILogicInPin)) {
                for(IOutPin outPin : sourcePins) {
                    if (outPin instanceof ILogicOutPin) {
                        if (!outPinToBridgeMap.containsKey(outPin)) { outPinToBridgeMap.put((ILogicOutPin)outPin, null); }
                    }
                }
                continue;
            }
            // Copied to a list because this loop replaces the in-pin's connections while walking
            // them.
            List<IOutPin> outPins = new ArrayList<IOutPin>(sourcePins);
            for(IOutPin outPin : outPins) {
                ControlBridge bridge = outPinToBridgeMap.get(outPin);
                if (bridge == null) {
                    // A source reaching here feeds a logic in-pin of a non-control sink, so it is
                    // handled as a logic out-pin; a null entry left by the branch above also gets
                    // a bridge here.
                    bridge = addBridge((ILogicOutPin)outPin, d_pinConns.getPinFDSNameMap().get(outPin));
                    assert outPin instanceof ILogicOutPin;
                    outPinToBridgeMap.put((ILogicOutPin)outPin, bridge);
                }
                ret.inPin.disconnect(outPin);
                ret.inPin.connect(bridge.getOutputPins().get(0));
            }
        }
        // Named logic outputs that no earlier step has seen get a bridge only when their source is
        // not a device, or is a Timer. containsKey also counts null entries, so pins marked above
        // stay unbridged.
        for(Map.Entry<IOutPin, String> entry : d_pinConns.getPinFDSNameMap().entrySet()) {
            IOutPin outPin = entry.getKey();
            String ctrlName = entry.getValue();
            if (outPin instanceof ILogicOutPin) {
                if (!outPinToBridgeMap.containsKey(outPin)) {
                    if (!(outPin.getAttachedSource() instanceof IDevice) ||
                        (outPin.getAttachedSource() instanceof Timer)) {
                        ControlBridge cb = addBridge((ILogicOutPin)outPin, ctrlName);
                        outPinToBridgeMap.put((ILogicOutPin)outPin, cb);
                    }
                }
            }
        }
        // For each source-to-sink pair, the sink is moved from the source onto a bridge's logic
        // output. The pin's bridge is reused when one exists; otherwise a new one is made, named
        // from the FDS name map. The bridge is then added to the container controls and the parse
        // result.
        Map<IOutPin, IInPin> mappedConnections = Util.markFirstClassControls(d_pi.getContainer().getControls().flatten());
        for(Map.Entry<IOutPin, IInPin> kvPair : mappedConnections.entrySet()) {
            IInPin sinkPin = kvPair.getValue();
            IOutPin sourcePin = kvPair.getKey();
            ControlBridge cb = outPinToBridgeMap.get(sourcePin);
            if (cb == null) {
                cb = new ControlBridge(d_pinConns.getPinFDSNameMap().get(sourcePin));
                assert sourcePin instanceof ILogicOutPin;
                cb.getInputPin().connect(sourcePin);
                outPinToBridgeMap.put((ILogicOutPin)sourcePin, cb);
            }
            sinkPin.disconnect(sourcePin);
            sinkPin.connect(cb.getLogicOutPin());
            d_pi.getContainer().getControls().add(cb);
            d_pi.getParseResult().extractedObjs.add(cb);
        }
    }

    /**
     * Names the bridge after the math control and feeds its single input pin from both math
     * outputs. Its logic output is registered with PinConnParser as mathName->pinName, so input
     * IDs can later find it under that name.
     */
    private ControlBridge addBridge(AMathOp mathCtrl) {
        ControlBridge cb = new ControlBridge(mathCtrl.getName());
        cb.getInputPin().connect(mathCtrl.getDoubleOut());
        cb.getInputPin().connect(mathCtrl.getLogicOut());
        d_pi.getContainer().getControls().add(cb);
        d_pi.getParseResult().extractedObjs.add(cb);
        d_pinConns.addOutputName(cb.getLogicOutPin(), mathCtrl.getName() + "->" + cb.getLogicOutPin().getName());
        return cb;
    }

    private ControlBridge addBridge(ILogicOutPin controlOutPin, String ctrlName) {
        ControlBridge cb = new ControlBridge(getBridgeName(controlOutPin, ctrlName));
        assert cb.getInputPin().isCompatible(controlOutPin);
        cb.getInputPin().connect(controlOutPin);
        d_pi.getContainer().getControls().add(cb);
        d_pi.getParseResult().extractedObjs.add(cb);
        return cb;
    }

    /**
     * Uses the control name alone when the pin's source has exactly one logic output, and
     * otherwise appends the pin name: a source C1 with logic outputs A and B yields C1->A and
     * C1->B. A source with no logic outputs also gets the suffixed form.
     */
    private String getBridgeName(ILogicOutPin outPin, String ctrlName) {
        int lcount = 0;
        for(IOutPin opin : outPin.getAttachedSource().getOutputPins()) {
            if (opin instanceof ILogicOutPin) { lcount++; }
        }
        if (lcount == 1) { return ctrlName; }
        return ctrlName + "->" + outPin.getName(); // NON NLS
    }

    @Override
    public void postProcess() throws FDSRecordFormatException {
    }
}
