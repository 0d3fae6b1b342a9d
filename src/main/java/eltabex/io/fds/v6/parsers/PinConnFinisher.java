/*
 * Runs after control parsing and rewires the signal connections recorded by PinConnParser, so that
 * logic outputs reach their consumers through ControlBridge objects. process first lets
 * ControlParser finish, then takes four steps. It bridges math controls that have inputs, bridges
 * logic outputs that feed logic inputs of non-controls, and bridges the remaining named logic
 * outputs. Last, it reroutes the connections returned by Util.markFirstClassControls. One identity
 * map from logic output pin to bridge is passed through all four steps so later steps reuse
 * earlier bridges; a null value marks an output seen feeding a control but not yet bridged.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import eltabex.io.fds.v6.parsers.PinConnParser.InputRetrieval;
import thunderheadeng.util.LinkedIdentityHashMap;

import thunderheadeng.util.Pair;

/**
 * process does not read its record collections; it works only from PinConnParser's retrievals and
 * the container's controls.
 */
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
	public void getRecordTypes(Set<String> types) {
		types.add("CTRL");
	}
	@Override
	public void getUnsupportedFields(String type,
			Map<String, String> unsupportedFields) {
		
		//do nothing
	}
	/**
	 * The first pass creates one bridge per math control that is the sink of any retrieval. It
	 * maps both the double and logic outputs of that control to the bridge's outputs. The second
	 * pass moves every retrieval input connected to such an output onto the matching bridge
	 * output.
	 */
	private void addMathControls(Map<ILogicOutPin, ControlBridge> outPinToBridgeMap) {
		//MATH INPUTS, add bridges for control inputs
		Map<AMathOp, ControlBridge> mathCtrlToBridgeMap = new LinkedIdentityHashMap<>();
		Map<IOutPin, IOutPin> ctrlOutToBridgeOutMap = new HashMap<>();

		//take inputs of math controls and go!
		for (final InputRetrieval ret : d_pinConns.getRetrievals()) {
			if (!(ret.inPin.getAttachedSink() instanceof AMathOp))
				continue;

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
		
		//connect everything up, connect bridges to non-math controls
		for (final InputRetrieval ret : d_pinConns.getRetrievals()) {
			Set<? extends IOutPin> signalPins = ret.inPin.getConnections();

			// Each entry pairs the sink with (old source, bridge output); the set is built first
			// and applied afterwards.
			Collection<Pair<IInPin, Pair<IOutPin, IOutPin>>> replacements = new HashSet<>();
			for (IOutPin signalPin : signalPins) {
				IOutPin mathBridgeOut = ctrlOutToBridgeOutMap.get(signalPin);
				if (mathBridgeOut != null)
					replacements.add( 
						new Pair<IInPin, Pair<IOutPin, IOutPin>>
						(
							ret.inPin,
							new Pair<IOutPin, IOutPin>(signalPin, mathBridgeOut)
						)
					);
			}
			for (Pair<IInPin, Pair<IOutPin, IOutPin>> kvPair : replacements) { //else we're modifying during iteration
				//sink connecting to source that is math control
				//we want to make sink connect to bridged version
				kvPair.v1.disconnect(kvPair.v2.v1); //remove unbridged math control
				kvPair.v1.connect(kvPair.v2.v2); //add bridged math control
			}
		}
	}
	@Override
	public void process(Collection<FDSParseRecord> recs,
			Collection<FDSParseRecord> unprocessed)
			throws FDSRecordFormatException {
		
		// Controls are completed before their pins are inspected.
		d_ctrlParser.finish();
		
		Map<ILogicOutPin, ControlBridge> outPinToBridgeMap =
			new IdentityHashMap<>();
		addMathControls(outPinToBridgeMap);
		
		//CONTROL INPUTS, add bridges for control inputs
		for (final InputRetrieval ret : d_pinConns.getRetrievals()) {
			Set<? extends IOutPin> sourcePins = ret.inPin.getConnections();

			// Logic sources that feed controls or non-logic inputs are only recorded with a null
			// bridge. That keeps the next loop from bridging them, and the final loop then creates
			// their bridge.
			if (ret.inPin.getAttachedSink() instanceof IControl || !(ret.inPin instanceof ILogicInPin)) {
				//Record logic output pins feeding controls, without bridging them yet
				for (IOutPin outPin : sourcePins) {
					if (outPin instanceof ILogicOutPin &&
						!outPinToBridgeMap.containsKey(outPin))
						outPinToBridgeMap.put((ILogicOutPin)outPin, null); //intentionally null, just to import output pin
				}
				continue;
			}

			//Add bridges for non-controls
			List<IOutPin> outPins = new ArrayList<>(sourcePins);
			for (IOutPin outPin : outPins) {
				ControlBridge bridge = outPinToBridgeMap.get(outPin);

				if (bridge == null) {
					bridge = addBridge(
						(ILogicOutPin)outPin, d_pinConns.getPinFDSNameMap().get(outPin)
					);
					assert(outPin instanceof ILogicOutPin);
					outPinToBridgeMap.put((ILogicOutPin)outPin, bridge);
					
				}
				
				ret.inPin.disconnect(outPin);		
				// The sink is moved to the bridge's first output pin.
				ret.inPin.connect( bridge.getOutputPins().get(0) );
			}
		}
		
		//NORMAL OUTPUTS (INCLUDING JUST PREVIOUSLY ADDED), add bridges for non-bridged outputs
		for (Entry<IOutPin, String> entry : d_pinConns.getPinFDSNameMap().entrySet()) {
			IOutPin outPin = entry.getKey();
			String ctrlName = entry.getValue();

			// The output gets a bridge only if it is a logic pin without a map entry and its
			// source is not a device, with timers still allowed.
			if (outPin instanceof ILogicOutPin &&
				!outPinToBridgeMap.containsKey(outPin) &&
				//Skip device outputs, except timers
				(!(outPin.getAttachedSource() instanceof IDevice) || outPin.getAttachedSource() instanceof Timer)) {

				ControlBridge cb = addBridge((ILogicOutPin)outPin, ctrlName);

				outPinToBridgeMap.put((ILogicOutPin)outPin, cb);
			}
		}
		
		//ALL OTHER INPUTS, go by source
		Map<IOutPin, IInPin> mappedConnections = 
			Util.markFirstClassControls(d_pi.getContainer().getControls().flatten());
		for (Entry<IOutPin, IInPin> kvPair : mappedConnections.entrySet()) {
			IInPin sinkPin = kvPair.getValue();
			IOutPin sourcePin = kvPair.getKey();
			
			//try to find bridge
			ControlBridge cb = outPinToBridgeMap.get(sourcePin);
			
			if (cb == null) {
				//new bridge
				cb = new ControlBridge(d_pinConns.getPinFDSNameMap().get(sourcePin));
				assert(sourcePin instanceof ILogicOutPin);
				cb.getInputPin().connect(sourcePin);
				outPinToBridgeMap.put((ILogicOutPin)sourcePin, cb);
			}
			
			//add
			sinkPin.disconnect(sourcePin);
			sinkPin.connect(cb.getLogicOutPin());
			
			d_pi.getContainer().getControls().add(cb);
			d_pi.getParseResult().extractedObjs.add(cb);
		}
	}
	/**
	 * The math bridge listens to both outputs of the control. Its logic output is registered under
	 * "mathName->pinName" so later name lookups find it.
	 */
	private ControlBridge addBridge(AMathOp mathCtrl) {
		//make new bridge
		ControlBridge cb = new ControlBridge(mathCtrl.getName());
		cb.getInputPin().connect(mathCtrl.getDoubleOut());
		cb.getInputPin().connect(mathCtrl.getLogicOut());
		
		//add it to containers
		d_pi.getContainer().getControls().add(cb);
		d_pi.getParseResult().extractedObjs.add(cb);
		
		//add name
		d_pinConns.addOutputName(
			cb.getLogicOutPin(),
			mathCtrl.getName() + "->" + cb.getLogicOutPin().getName()
		);
		
		return cb;
	}
	
	/**
	 * Unlike the math variant, this bridge's output is not added to the name map.
	 */
	private ControlBridge addBridge(ILogicOutPin controlOutPin, String ctrlName) {
		//make new bridge
		ControlBridge cb = new ControlBridge(getBridgeName(controlOutPin, ctrlName));
		assert(cb.getInputPin().isCompatible(controlOutPin));
		cb.getInputPin().connect(controlOutPin);
		
		//add it to containers
		d_pi.getContainer().getControls().add(cb);
		d_pi.getParseResult().extractedObjs.add(cb);
		
		return cb;
	}
	
	/**
	 * Counts the logic outputs of the pin's source. With one, the bridge takes the FDS name as is,
	 * such as "C1". With two or more, the pin name is appended, as in "C1->pinName", to keep names
	 * distinct.
	 */
	private String getBridgeName(ILogicOutPin outPin, String ctrlName) {
		int lcount = 0;
		for (final IOutPin opin : outPin.getAttachedSource().getOutputPins())
			if (opin instanceof ILogicOutPin)
				lcount++;
		
		if (lcount == 1)
			return ctrlName;
		else
			return ctrlName + "->" + outPin.getName();
	}
	@Override
	public void postProcess() throws FDSRecordFormatException {
	}
}
