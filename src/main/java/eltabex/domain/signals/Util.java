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

/**
 * Some handy methods for use in conjunction with signal system objects.
 */
public class Util
{
	/**
	 * Find the set of IPyroObjects that should be ignored for manual control
	 * of the given sink: every <code>ControlBridge</code> the sink depends on,
	 * plus everything those bridges depend on.
	 * 
	 * @param sink
	 *            The sink to seek ignore recommendations for.
	 * @return All ignoral recommendations for the given sink.
	 */
	public static Set<IPyroObject> getManualControlIgnoreRecs(ISignalSink sink)
	{
		DepSnapshot dp = new DepSnapshot();
		dp.takeSnapshot(sink);

		// Get all control bridges the sink depends on
		Set<IPyroObject> depends = dp.getAllDependedOn();
		// Includes transitive dependencies, so bridges feeding the sink indirectly are found as
		// well.
		Set<ControlBridge> branchesToPrune = depends
				.stream()
				.filter(pyro -> pyro instanceof ControlBridge)
				.map(pyro ->
					(ControlBridge) pyro)
				.collect(Collectors.toSet());

		Set<IPyroObject> removeQueue = new HashSet<IPyroObject>();

		// The bridges and everything they depend on are pruned.
		removeQueue.addAll(branchesToPrune);
		for (ControlBridge bridge : branchesToPrune)
		{
			DepSnapshot localBranch = new DepSnapshot();
			localBranch.takeSnapshot(bridge);

			// Bridges are added to the result on their own, whether or not their snapshots list
			// them.
			removeQueue.addAll(localBranch.getAllDependedOn());
		}

		return removeQueue;
	}

	/**
	 * Get a pin with the given name.
	 * <p>
	 * @param src
	 *  The source to search for.
	 * @param pinName
	 *  The pin name to get.
	 * @return
	 *  Said pin or <code>null</code> if not found.
	 */
	public static IOutPin getPin(ISignalSource src, String pinName)
	{
		// Returns the first match; when several pins share a name, the later ones are never
		// returned.
		for (IOutPin pin : src.getOutputPins())
			if (pin.getName().equals(pinName))
				return pin;
		return null;
	}

	/**
	 * Returns whether or not the two given units are compatible for
	 * conversion/transmit.
	 */
	public static boolean areCompatible(Unit u1, Unit u2)
	{
		if (!u1.isCompatible(u2))
			return false;
		else
		{
			try
			{
				// Some compatible units still fail to convert; any exception counts as
				// incompatible.
				return u1.getConverterTo(u2) != null;
			} catch (Exception e)
			{
			}

			return false;
		}
	}
	
	/**
	 * Given an iterator over sink objects, get a collection of input pins for
	 * those objects.
	 * <p>
	 * @param objs
	 *  The iterator to get the sinks from.
	 * @return
	 *  A collection of input pins. This collection will be the same size as
	 *  the input sink collection.
	 * @throws
	 *  <code>NullPointerException</code> if the iterator has null items
	 *  in it.
	 */
	public static Collection<IInPin> getInputPins(
		Iterator<? extends ISignalSink> objs)
	{
		Collection<IInPin> pins = new ArrayList<>();
		
		while (objs.hasNext())
			pins.add(objs.next().getInputPin());
		
		return pins;
	}
	
	/**
	 * Determine whether the connection graph reachable upstream from the
	 * given sink contains a cycle.
	 * <p>
	 * @param initialNode
	 *  The initial sink to seek cycles through
	 * @return
	 *  <code>true</code> if a cycle was found, false otherwise.
	 */
	public static boolean isCycle(ISignalSink initialNode)
	{
		return containsCycleImpl(initialNode);
	}
	
	/**
	 * Check whether a cycle is formed when <code>ctrl</code> is connected
	 * as a source for a unspecified pin on <code>target</code>.
	 * <p>
	 * @param target
	 *  The sink that would receive a signal from <code>ctrl</code>.
	 * @param ctrl
	 *  The sink from which the signal would be obtained
	 * @return
	 *  <code>true</code> if the addition of <code>ctrl</code> to the graph
	 *  arising from <code>target</code> would result in a cycle, <code>false</code>
	 *  otherwise.
	 */
	public static boolean containsCycle(ISignalSink target, ISignalSink ctrl)
	{
		// Search upstream from ctrl, with target as an extra stop node
		return containsCycleImpl(ctrl, target);
	}
	
	private static boolean containsCycleImpl(ISignalSink start, ISignalSink... extraStops)
	{
		// Target is both pre-visited and never allowed, so reaching it from ctrl's upstream
		// returns true at once. Separate sets are needed because the recursion changes each
		// independently.
		return containsCycleImpl(start, new HashSet<>(Arrays.asList(extraStops)), new HashSet<>(Arrays.asList(extraStops)));
	}
	
	// Checks whether the DAG under the given node, with the extra stop node,
	// encounters any nodes that are part of it
	private static boolean containsCycleImpl(
		ISignalSink start,
		Collection<ISignalSink> extraStops,
		Collection<ISignalSink> neverOkay)
	{
		/*
		 * Simple DFS over the sinks feeding the start node.
		 */
		
		// Sink objects not yet visited
		Deque<ISignalSink> open = new ArrayDeque<>();
		
		// Sink objects already visited
		Set<ISignalSink> visited = new HashSet<>(extraStops);
		
		open.push(start);
		
		while(!open.isEmpty())
		{
			ISignalSink current = open.pop();
			
			// A node in neverOkay is only reported once it is reached again, after being marked
			// visited.
			if (neverOkay.contains(current) && visited.contains(current))
			{
				return true;
			}
			
			// If we are already visited, continue
			else if (visited.contains(current))
			{
				/*
				 * Revisited node: check whether it lies on a real cycle.
				 */
				HashSet<ISignalSink> updatedNever = new HashSet<>(neverOkay);
				// A revisit may just be a diamond: two paths to the same node. The recursion
				// searches upstream from that node with fresh visits and reports a cycle only if
				// the node reaches itself again. This can revisit shared nodes many times on large
				// graphs.
				updatedNever.add(current);
				
				// We empty the visted set when going down the rabbit hole of
				// a suspected circuit. This required to allow net new visits
				// and inevitably trip one of the criteria for a cycle, namely,
				// being in neverOkay AND being in visited when we re-encounter.
				boolean isTrueCycle = containsCycleImpl(current, new HashSet<>(), updatedNever);
				if (isTrueCycle)
					return true;
			}
			else
			{
				visited.add(current);
				
				// Add all connected sinks
				IInPin inPin = current.getInputPin();
				for(ISignalSource connSrc : inPin.getConnectedSources())
					if (connSrc instanceof ISignalSink)
						open.push((ISignalSink) connSrc);
			}
		}
		
		// No cycle found.
		return false;
	}
	
	/**
	 * Removes the replacements whose bridge kind doesn't match that of the
	 * old <code>ControlBridge</code>. Null replacements are kept. If
	 * <code>old</code> is not a control bridge, nothing is removed.
	 * <p>
	 * @param old
	 *  The item being replaced.
	 * @param replacementObjs
	 *  The set of potential replacements.
	 * @param oldConnections
	 *  The pins through which the old item is connected.
	 */
	public static <T extends IPyroObject> void filterIncompatibleBridges(
		T old,
		Set<T> replacementObjs,
		List<IOutPin> oldConnections)
	{
		// Not a bridge. Don't try to block the replacement.
		if (!(old instanceof ControlBridge))
			return;
		
		ControlBridge oldBridge = (ControlBridge) old;
		
		// A detector bridge only restricts replacements when it is connected
		// through a logic pin.
		boolean logicConnected = false;
		// A detector connected only through non-logic pins may be replaced by any bridge kind.
		for(IOutPin oldOut : oldConnections)
			if (oldOut instanceof ILogicOutPin)
			{
				logicConnected = true;
				break;
			}
		
		// Checked in this order; a bridge for which several kinds report true is handled by the
		// first matching branch. Non-bridge replacements that are not null are dropped by the cast
		// in the predicates only if eltabex.util.Util applies them; null stays.
		if (oldBridge.isActivation())
			eltabex.util.Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge)cb).isActivation());
		else if (oldBridge.isDetector() && logicConnected)
			eltabex.util.Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge) cb).isDetector());
		else if (oldBridge.isMathControl())
			eltabex.util.Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge) cb).isMathControl());

	}
}
