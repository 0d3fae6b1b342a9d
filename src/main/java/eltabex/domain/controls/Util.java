package eltabex.domain.controls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.LogicOps.AIntCompareOp;
import eltabex.domain.controls.LogicOps.ALogicOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.controls.ControlDesc;

import thunderheadeng.units.UnitDouble;

public class Util {
	public static boolean deleteWires(IInPin inPin) {
		if(inPin == null)
			return false;

		boolean modified = false;

		// Copied first because disconnect and connect below change the connections while this loop
		// runs.
		List<IOutPin> currOutPins = new ArrayList<>(inPin.getConnections());
		for(IOutPin currOut : currOutPins) {
			if(currOut.getAttachedSource() instanceof ISignalSink) {
				//TODO: This is for time delay but we probably want to full check for logic wire?
				ISignalSink sink = (ISignalSink)currOut.getAttachedSource();
				// Wires behind a sink are cleared first, so the pin compared below is already the
				// innermost one.
				modified |= deleteWires(sink.getInputPin());
			}

			if(currOut.getAttachedSource() instanceof IControl) {
				IControl ctrl = (IControl)currOut.getAttachedSource();

				if(ctrl.isWire() && !(ctrl instanceof ControlBridge)) {
					modified = true;
					// The wire control is removed from this pin, and then only the first
					// compatible signal feeding it is connected directly; any others are dropped.
					inPin.disconnect(currOut);

					for(IOutPin outPin : ctrl.getInputPin().getConnections())
						if(inPin.isCompatible(outPin)) {
							inPin.connect(outPin);
							break;
						}
				}
			}
		}

		return modified;
	}

	public static boolean isComplete(IOutPin pin) {
		ISignalSource src = pin.getAttachedSource();

		return (!(src instanceof IControl)) || ((IControl)src).isComplete();
	}

	public static boolean isWire(IOutPin pin) {
		ISignalSource src = pin.getAttachedSource();

		return (src instanceof IControl) && ((IControl)src).isWire();
	}

	public static int countNumCompleteInputs(IInPin inPin) {
		int numValid = 0;
		for(IOutPin outPin : inPin.getConnections())
			if(isComplete(outPin))
				numValid++;

		return numValid;
	}

	public static boolean inputLatches(IInPin inPin) {
		for(IOutPin outPin : inPin.getConnections())
			if(outPin instanceof ILogicOutPin)
				return ((ILogicOutPin)outPin).latches();

		return false;
	}

	public static Set<ILogicOutPin> getLogicPins(PyroMod pyMod) {
		//This is a set for a reason, if multiples control bridges are filled with the same first class signal, no sense in repeadly
		//loading the same data.
		Set<ILogicOutPin> pins = new TreeSet<>((o1, o2) ->
				ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2)));
		for(IDevice devc : pyMod.getDevices().flatten()) {
			if(devc instanceof ISignalSource) {
				for(IOutPin pin : ((ISignalSource)devc).getOutputPins())
					if(pin instanceof ILogicOutPin)
						pins.add((ILogicOutPin)pin);
			}
		}

		for(ControlBridge bridge : pyMod.getControls().flatten()) {
			if(!bridge.isLogicWire())
				continue;
			pins.add(bridge.getLogicOutPin());
		}

		return pins;
	}

	public static List<IDoubleOutPin> getDblSrcPins(PyroMod pyMod) {
		List<IDoubleOutPin> pins = new ArrayList<>();
		for(IDevice devc : pyMod.getDevices().flatten()) {
			if(devc instanceof ISignalSource) {
				for(IOutPin pin : ((ISignalSource)devc).getOutputPins())
					if(pin instanceof IDoubleOutPin)
						pins.add((IDoubleOutPin)pin);
			}
		}

		for(ControlBridge ctrl : pyMod.getControls().flatten())
			if(ctrl.isMathControl())
				pins.add(ctrl.getDoubleOutPin());

		return pins;
	}

	public static Map<AControl, ControlBridgeAsSinkHelper> getValidControlsAsSinks(PyroMod pyMod) {
		HashMap<AControl, ControlBridgeAsSinkHelper> mapping = new HashMap<>();
		for(ControlBridge cb : pyMod.getControls().flatten()) {
			ControlBridgeAsSinkHelper helper = tryBuildHelper(cb);
			if(helper != null)
				mapping.put(helper.root, helper);
		}

		return mapping;
	}

	public static void replaceLinks(ControlBridge cb, Class<? extends AControl> toRemove, Supplier<AControl> newControlSupplier) {
		for(Map.Entry<IOutPin, IInPin> toConnect : findSignalsAcrossClass(cb, toRemove).entrySet()) {
			IOutPin origin = toConnect.getKey();
			IInPin destination = toConnect.getValue();
			// Only the first connected source of the destination is taken as the control being
			// replaced, so each destination is expected to carry one source.
			AControl replaceObj = (AControl)destination.getConnectedSources().iterator().next();
			replaceObj.getInputPin().disconnectAll();
			destination.disconnectAll();

			AControl newCtrl = newControlSupplier.get();
			newCtrl.getInputPin().connect(origin);
			// The new control goes between the origin and the destination, and its first output
			// pin is assumed to be the one to wire on.
			destination.connect(newCtrl.getOutputPins().get(0));
		}
	}

	public static void removeLinks(ControlBridge cb, Class<? extends AControl> toRemove) {
		for(Map.Entry<IOutPin, IInPin> toConnect : findSignalsAcrossClass(cb, toRemove).entrySet()) {
			IOutPin origin = toConnect.getKey();
			IInPin destination = toConnect.getValue();
			AControl extractedObj = (AControl)destination.getConnectedSources().iterator().next();
			//Serious assumption here! (maybe verify). Assume it has a single input. Makes this hell easier to code, and makes sense most of the time.
			//Worst case it ain't verify it in editor (i.e. dead controls) that's fine.
			extractedObj.getInputPin().disconnectAll();
			destination.disconnectAll();
			destination.connect(origin);
		}
	}

	/**
	 *
	 * @param cb
	 * @return <first in last out> signal source, real destination IInPin.
	 * First param being null indicates there is no relevant input.
	 */
	private static Map<IOutPin, IInPin> findSignalsAcrossClass(ControlBridge cb, Class<? extends AControl> searchClass) {
		//Result: Destination:Old input connection(s)
		IInPin inPinForDA = cb.getInputPin();
		// Collapses any chain of single-input latches, inverters or time delays feeding the
		// bridge, so the walk starts at the first control that is not one of those.
		DupAccumulation da = Util.accumulateDuplicates(inPinForDA.getConnections());
		AControl previousLink = cb;
		Map<IOutPin, IInPin> connections = new HashMap<>();
		boolean isFinished = false;
		while(!isFinished) {
			ISignalSink currentSink = da.getCurrentSink();
			if(currentSink == null && previousLink == cb) {
				isFinished = true;
				continue;
			}
			else if (currentSink == null) {
				// The sink reached on the previous step has no accumulated chain above it, so the
				// walk steps to the first connected source of the last link instead; only that
				// first source is followed.
				ISignalSource potentialSink = previousLink.getInputPin().getConnectedSources().iterator().next();
				if(!(potentialSink instanceof ISignalSink))
					return connections;
				currentSink = (ISignalSink)potentialSink;
			}
			boolean isInstance = searchClass.isInstance(currentSink);
			if(isInstance) {
				AControl currentControl = (AControl)currentSink;
				boolean hasNoInputs = currentControl.getInputPin().getConnections().isEmpty();
				if(hasNoInputs) {
					//This should be for conditional switches
					connections.put(null, previousLink.getInputPin());
					previousLink = currentControl;
					isFinished = true;
					continue;
				}
				boolean hasSingleInput = currentControl.getInputPin().getConnections().size() == 1;
				if(hasSingleInput) {
					// The key is the single signal feeding the matched control and the value is
					// the input pin of the link below it, so the control can be cut out and its
					// input wired straight through.
					connections.put(currentControl.getInputPin().getConnections().iterator().next(), previousLink.getInputPin());
					previousLink = currentControl;
					// The next step goes by the first entry of d_nextInputs; a device or bridge
					// there ends the walk, because the search never goes past first-class sources.
					IOutPin pin = da.d_nextInputs.iterator().next();
					ISignalSource incoming = pin.getAttachedSource();
					if(incoming instanceof IDevice) {
						isFinished = true;
					}
					else if(incoming instanceof ControlBridge) {
						isFinished = true;
					}
					else if(incoming instanceof AControl) {
						previousLink = (AControl)currentSink;
						da = Util.accumulateDuplicates(currentSink.getInputPin().getConnections());
					}
					else {
						assert(false) : String.format("Unknown signal type: %s", incoming.getClass().toString());
					}
				}
				//If it has multiple inputs my code as is will possibly infinitely loop.
				else {
					assert(false) : "Neither removelinks nor replaceLinks is codedto handle multi in control replacements.";
					isFinished = true;
					//Could remove all connections, but this state is kinda hard to undo, hard to do automatically.
				}
			}
			else {
				if(da.d_nextInputs.isEmpty()) {
					isFinished = true;
					continue;
				}
				else if(da.d_nextInputs.size() > 1) {
					isFinished = true;
					continue;
				}
				IOutPin pin = da.d_nextInputs.iterator().next();
				ISignalSource incoming = pin.getAttachedSource();
				if(incoming instanceof IDevice) {
					isFinished = true;
				}
				else if(incoming instanceof ControlBridge) {
					isFinished = true;
				}
				else if(incoming instanceof AControl) {
					previousLink = (AControl)currentSink;
					da = Util.accumulateDuplicates(currentSink.getInputPin().getConnections());
				}
				else {
					assert(false) : String.format("Unknown signal type: %s", incoming.getClass().toString());
				}
			}

		}

		return connections;
	}

	public static ControlBridgeAsSinkHelper tryBuildHelper(ControlBridge cb) {
		DupAccumulation da = Util.accumulateDuplicates(cb.getInputPin().getConnections());
		if(da.d_nextInputs.isEmpty())
			return null;

		AControl root = null;
		// The inversion flag is read from what sits between the root and the bridge, so an inverter
		// below the root is recorded instead of being shown as a control.
		boolean isInversion = false;
		// Walks up through delays and inverters and stops at the first compare or logic op; that
		// op becomes the root. Any other kind of source ends the walk with no root.
		while(root == null && !da.d_nextInputs.isEmpty()) {
			IOutPin pin = da.d_nextInputs.iterator().next();
			ISignalSource source = pin.getAttachedSource();
			if(source instanceof IDevice || source instanceof ControlBridge || source instanceof AMathOp
					|| source instanceof CustomCtrl || source instanceof ManualCtrl || source instanceof DeadbandCtrl)
				break;
			else if(source instanceof TimeDelayCtrl) {
				da = Util.accumulateDuplicates(
						((TimeDelayCtrl)source).getInputPin().getConnections());
			}
			else if(source instanceof NotOp) {
				da = Util.accumulateDuplicates(
						((NotOp)source).getInputPin().getConnections());
			}
			else if(source instanceof AIntCompareOp) {
				root = (AControl)source;
				isInversion = da.isOldInversion();
				da = Util.accumulateDuplicates(
						((AIntCompareOp)source).getInputPin().getConnections());
			}
			else if(source instanceof ALogicOp) {
				root = (AControl)source;
				isInversion = da.isOldInversion();
				da = Util.accumulateDuplicates(
						((ALogicOp)source).getInputPin().getConnections());
			}
			else {
				assert(false) : "Unrecognized type";
				break;
			}
		}

		if(root == null)
			return null;

		return new ControlBridgeAsSinkHelper(root, cb, isInversion);
	}

	public static class ControlBridgeAsSinkHelper implements ISignalSink {
		public final AControl root;
		public final ControlBridge end;
		public final boolean needsInvert;
		public final String displayName;

		public ControlBridgeAsSinkHelper(AControl root, ControlBridge end, boolean needsInversion) {
			this.root = root;
			this.end = end;
			this.needsInvert = needsInversion;
			this.displayName = end.getName();
		}

		public IInPin getInputPin() { return root.getInputPin(); }

		public boolean changedEvt(Object...changes) { return false; }

		public boolean isEnabled() { return end.isEnabled(); }
		public void setEnabled(boolean enabled) {}

		public void setDomain(PyroMod domain) {}
		public PyroMod getDomain() { return end.getDomain(); }

		public void setDomain(PyroMod domain, IPyroObject parent) {}

		public IPyroObject getParent() { return end.getParent(); }

		public Collection<? extends IPyroObject> getMembers() { return end.getMembers(); }

		public boolean isEquiv(Object obj) {
			return root == obj || end == obj;
		}

		public Object clone() {
			return null;
		}
	}

	public static class DupAccumulation {
		/* Initial Limiters. Lower Number has higher priority. Does not mean something that passes is not inverted for class.
		If it is inverted it will have an extra shift in latchs.
		Should never be more priority than boring because if it is, logic for grabbing next IOutPins will be incomplete.
		So if something added to here make sure it has high enough priority. */
		private static final int ACCUM_LATCH = 0;
		private static final int ACCUM_INVERT = 1;
		private static final int ACCUM_TDELAY = 2;
		private static final int ACCUM_NONE = 3;

		//Need to add in type of add class? (latch/inv/to add later tdelay)
		public boolean d_latch = false;
		public int d_invertCount = 0;
		public UnitDouble d_delay = new UnitDouble(0.0, SI.SECOND);
		public Collection<? extends IOutPin> d_nextInputs;
		//Last control passed through while accumulating.
		private ISignalSink d_currentSink;

		public DupAccumulation(Collection<? extends IOutPin> nextInputs) {
			d_nextInputs = nextInputs;
		}

		public int getOldAccumType() {
			//The ordering here off the if should match order of ACCUM's efficiency (as fixed values)
			if (d_latch)
				return ACCUM_LATCH;
			else if (d_invertCount > 0)
				return ACCUM_INVERT;
			else if(d_delay.getValueNoUnit() > 0.0)
				return ACCUM_TDELAY;
			else
				return ACCUM_NONE;
		}

		public boolean isOldLatch() {
			return getOldAccumType() == ACCUM_LATCH;
		}

		public boolean isOldInversion() {
			return getOldAccumType() == ACCUM_INVERT;
		}

		public boolean isOldTimeDelay() {
			return getOldAccumType() == ACCUM_TDELAY;
		}

		public boolean isOldBoring() {
			return getOldAccumType() == ACCUM_NONE;
		}

		public boolean isLatch() { return d_latch; }

		public boolean isInversion() { return d_invertCount > 0; }

		public boolean isTimeDelay() {
			return d_delay.getValueNoUnit() > 0.0;
		}

		public boolean isBoring() { return !isLatch() && !isInversion() && !isTimeDelay(); }

		public ISignalSink getCurrentSink() { return d_currentSink; }

	}

	/** Will Accumulate Duplicates Such as Inverters */
	public static DupAccumulation accumulateDuplicates(Collection<? extends IOutPin> inputs) {
		DupAccumulation accum = new DupAccumulation(inputs);
		accumulateDuplicates(accum);
		return accum;
	}

	/**
	 * Follows exactly one input at a time. With zero or several inputs it leaves the state as it
	 * is, so d_nextInputs then holds where the walk stopped.
	 */
	public static void accumulateDuplicates(DupAccumulation accum) {
		//If there is not a single input already can't terminate on a duplicate.
		if(accum.d_nextInputs.size() != 1)
			return;

		IOutPin op = accum.d_nextInputs.iterator().next();
		ISignalSource src = op.getAttachedSource();
		if(src instanceof LatchCtrl) {
			//It can only grab latchs if starting is boring or latchs (every removal of inversion has an extra shift)
			//Return here saves cpu, there is no point in continuing if nothing will get added.
			if(!accum.isOldBoring() && !accum.isOldLatch())
				return;
			accum.d_latch = true;
			//I know that 1 is not a hard code number that is good but if a latch had multiple inputs that would make the
			//function even more recursive and stuff (and thus be requiring more design), as well I sorta like this.
			//The control also has "hidden" values (latch value) i.e. not in inpin/outpin so it calls for a special case anyway.
			accum.d_nextInputs = ((IControl)src).getInputPin().getConnections();
			accum.d_currentSink = (ISignalSink)src;
			accumulateDuplicates(accum);
		}
		else if(src instanceof NotOp) {
			//Return here saves cpu, there is no point in continuing if nothing will get added.
			if(!accum.isOldBoring() && !accum.isOldInversion())
				return;
			// The count is kept rather than a flag, so an even count still reports inversion; the
			// parity is not reduced here.
			accum.d_invertCount++;
			accum.d_nextInputs = ((IControl)src).getInputPin().getConnections();
			accum.d_currentSink = (ISignalSink)src;
			accumulateDuplicates(accum);
		}
		else if(src instanceof TimeDelayCtrl) {
			if(!accum.isOldBoring() && !accum.isOldTimeDelay())
				return;
			// Delays in a chain add up: for example 2 s and 3 s give a single 5 s delay.
			accum.d_delay = accum.d_delay.add(((TimeDelayCtrl)src).getTimeDelay());
			accum.d_nextInputs = ((IControl)src).getInputPin().getConnections();
			accum.d_currentSink = (ISignalSink)src;
			accumulateDuplicates(accum);
		}
	}

	/**
	 * Given a set control bridges go backwards and find where to place First Class controls.
	 * @param bridges
	 * @return The key is the Out pin to duplicate, the value is where to put duplicated pin.
	 */
	public static Map<IOutPin, IInPin> markFirstClassControls(Collection<ControlBridge> bridges) {
		Set<IInPin> insertionPoints = new HashSet<>();
		Map<IOutPin, IInPin> mappedInsertions = new HashMap<>();
		for(ControlBridge cb : bridges) {
			Set<ISignalSource> srcs = cb.getInputPin().getConnectedSources();
			if(srcs.isEmpty())
				continue;
			// Only bridges fed by exactly one source are searched; others are skipped.
			if(srcs.size() > 1)
				continue;
			ISignalSource incomingSrc = srcs.iterator().next();

			if(!(incomingSrc instanceof AControl))
				continue;

			boolean isFinished = false;
			List<AControl> nodesToExplore = new ArrayList<>();
			nodesToExplore.add((AControl)incomingSrc);
			int ix = 0;
			List<AControl> exploredNodes = new ArrayList<>();
			// Breadth-first over a growing list: ix advances one per pass, and the loop stops once
			// every listed node has been visited. A node reached twice is listed twice, so there
			// is no guard against cycles.
			while(!isFinished) {
				AControl root = nodesToExplore.get(ix);
				for(ISignalSource enteringRoot : root.getInputPin().getConnectedSources()) {
					ISignalSource firstClassControl = findFirstClassControls(enteringRoot);
					if(firstClassControl != null) {
						if(firstClassControl instanceof Timer) {
							Timer devc = (Timer)firstClassControl;
							// A timer is keyed by its alarm pin and is not explored further.
							mappedInsertions.put(devc.getAlarmPin(), root.getInputPin());
						}
						else if(firstClassControl instanceof AControl) {
							nodesToExplore.add((AControl)firstClassControl);
							insertionPoints.add(root.getInputPin());
							// Only the first logic output of the entering source is recorded, and
							// it is mapped to this root's input.
							for(IOutPin potentialOut : enteringRoot.getOutputPins())
								if(potentialOut instanceof ILogicOutPin) {
									mappedInsertions.put(potentialOut, root.getInputPin());
									break;
								}
						}
					}

				}
				exploredNodes.add(root);
				isFinished = exploredNodes.size() == nodesToExplore.size();
				ix++;
			}
		}
		return mappedInsertions;
	}

	/**
	 * Travel backwards finding the first encountered such a signal
	 * @param start
	 * @return null means no controls found. Controls otherwise.
	 */
	public static ISignalSource findFirstClassControls(ISignalSource start) {
		// Stops at the first first-class control, clock or timer found while following the first
		// input of each control backwards.
		if(isFirstClassControl(start))
			return start;
		else if(start instanceof Clock || start instanceof Timer)
			return start;
		else if(!(start instanceof AControl))
			return null;

		Set<ISignalSource> srcs = ((AControl)start).getInputPin().getConnectedSources();
		if(srcs.isEmpty())
			return null;

		ISignalSource incomingSrc = srcs.iterator().next();
		// A time delay fed straight from a device or bridge counts as first-class itself.
		if(start instanceof TimeDelayCtrl) {
			//TODO: Unsure if count pulse counts as a logic control. I honestly have no clue.
			if(incomingSrc instanceof IDevice || incomingSrc instanceof ControlBridge) 
				return start;
			else {
				return findFirstClassControls(incomingSrc);
			}
		} else if(incomingSrc instanceof Clock || incomingSrc instanceof Timer)
			return incomingSrc;
		else if(!(incomingSrc instanceof AControl))
			return null;
		else {
			return findFirstClassControls(incomingSrc);
		}
	}

	private static boolean isFirstClassControl(ISignalSource ctrl) {
		return    ctrl instanceof ALogicOp
				|| ctrl instanceof AIntCompareOp
				|| ctrl instanceof CustomCtrl
				|| ctrl instanceof DeadbandCtrl;

	}
}
