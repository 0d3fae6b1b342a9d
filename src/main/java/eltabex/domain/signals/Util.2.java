package eltabex.domain.signals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DepSnapshot;

public class Util {

	/**
	 * Collects every control bridge the sink depends on, plus everything each of those bridges
	 * depends on, as the set of records to ignore.
	 */
	public static Set<IPyroObject> getManualControlIgnoreRecs(ISignalSink sink) {
		var dp = new DepSnapshot();
		dp.takeSnapshot(sink);
		Set<IPyroObject> depends = dp.getAllDependedOn();

		// find bridges
		var branchesToPrune = depends.stream().filter(pyro -> pyro instanceof ControlBridge)
				.map(pyro -> (ControlBridge) pyro).collect(Collectors.toSet());

		// find branches to remove
		Set<IPyroObject> removeQueue = new HashSet<IPyroObject>();
		removeQueue.addAll(branchesToPrune);
		for (var bridge : branchesToPrune) {
			var localBranch = new DepSnapshot();
			localBranch.takeSnapshot(bridge);
			removeQueue.addAll(localBranch.getAllDependedOn());
		}

		return removeQueue;
	}

	/**
	 * Returns the first pin with a matching name, or null when none matches.
	 */
	public static IOutPin getPin(ISignalSource src, String pinName) {
		for (var pin : src.getOutputPins())
			if (pin.getName().equals(pinName))
				return pin;
		return null;
	}

	/**
	 * Units count as compatible only if a converter can actually be built; any exception while
	 * building it is read as incompatible.
	 */
	public static boolean areCompatible(Unit u1, Unit u2) {
		if (!u1.isCompatible(u2))
			return false;

		try {
			return u1.getConverterTo(u2) != null;
		} catch(Exception e) {
			return false;
		}
	}

	public static Collection<IInPin> getInputPins(Iterator<? extends ISignalSink> objs) {
		Collection<IInPin> pins = new ArrayList<>();

		while(objs.hasNext())
			pins.add(objs.next().getInputPin());

		return pins;
	}

	/**
	 * Checks whether the sink's own input chain leads back into a loop.
	 */
	public static boolean isCycle(ISignalSink initialNode) {
		return containsCycleImpl(initialNode);
	}

	/**
	 * Searches upstream from ctrl; reaching target means linking ctrl into target would close a
	 * loop.
	 */
	public static boolean containsCycle(ISignalSink target, ISignalSink ctrl) {
		// start at controller, track when returned to target
		return containsCycleImpl(ctrl, target);
	}

	private static boolean containsCycleImpl(ISignalSink start, ISignalSink... extraStops) {
		return containsCycleImpl(start, new HashSet<>(Arrays.asList(extraStops)),
				new HashSet<>(Arrays.asList(extraStops)));
	}

	/**
	 * Cycle iff contains target
	 */
	private static boolean containsCycleImpl(ISignalSink start, Collection<ISignalSink> extraStops,
			Collection<ISignalSink> neverOkay) {
		Deque<ISignalSink> open = new ArrayDeque<>();
		// Extra stops start out visited, so reaching one of them counts as a cycle at once.
		Set<ISignalSink> visited = new HashSet<>(extraStops);

		open.push(start);

		while(!open.isEmpty()) {
			ISignalSink current = open.pop();

			// Revisiting a node already marked never-okay closes a real loop.
			if (neverOkay.contains(current) && visited.contains(current))
				return true;
			else if (visited.contains(current)) {
				// A plain revisit may only be a diamond, two paths meeting again. A fresh search
				// from this node, with the node marked never-okay, reports a cycle only if the
				// path returns to it.
				var updatedNever = new HashSet<ISignalSink>(neverOkay);

				updatedNever.add(current);

				boolean isTrueCycle = containsCycleImpl(current, new HashSet<>(), updatedNever);

				if (!isTrueCycle)
					continue;
				else
					return true;
			} else
				visited.add(current);

			IInPin inPin = current.getInputPin();

			// Walks upstream only through sources that are also sinks; pure sources end a path.
			for (var connSrc : inPin.getConnectedSources())
				if (connSrc instanceof ISignalSink)
					open.push((ISignalSink) connSrc);
		}

		return false;
	}

	/**
	 * Narrows replacementObjs to bridges of the same kind as the old bridge; non-bridges are left
	 * untouched.
	 */
	public static <T extends IPyroObject> void filterIncompatibleBridges(T old, Set<T> replacementObjs,
			List<IOutPin> oldConnections) {
		if (!(old instanceof ControlBridge))
			return;

		var oldBridge = (ControlBridge) old;

		boolean logicConnected = false;

		for (var oldOut : oldConnections)
			if (oldOut instanceof ILogicOutPin)
				logicConnected = true;

		if (oldBridge.isActivation()) {
			eltabex.util.Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge) cb).isActivation());
		} else if (oldBridge.isDetector() && logicConnected) {
			eltabex.util.Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge) cb).isDetector());
		} else if (oldBridge.isMathControl()) {
			eltabex.util.Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge) cb).isMathControl());
		}
	}

}
