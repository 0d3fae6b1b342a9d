package eltabex.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.ICloneRequired;
import thunderheadeng.util.JavaHasher;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.Task;

/**
 * Base input pin bound to one sink. Connection storage and compatibility are left to subclasses;
 * connect and disconnect here are no-ops that subclasses call after updating their own state.
 */
public abstract class AInPin
	implements IInPin, ICloneRequired, Serializable
{
	
	static final long serialVersionUID = 1L;
		
	@SkipDep private ISignalSink d_attachedSink;
	
	public AInPin(ISignalSink ac)
	{
		d_attachedSink = ac;
	}
	
	public Object clone()
	{
		try
		{
			AInPin clone = (AInPin) super.clone();
			// A plain clone belongs to no sink; clone(ISignalSink) attaches it afterwards.
			clone.d_attachedSink = null;
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			// Won't be thrown b/c we are clonable.
			assert false;
		}
		return null;
	}
	
	public Object clone(ISignalSink parent)
	{
		AInPin pin = (AInPin) clone();
		pin.d_attachedSink = parent;
		return pin;
	}
	
	public void setSink(ISignalSink sink)
	{
		d_attachedSink = sink;
	}
	
	public boolean equals(Object other)
	{
		if (!(other instanceof AInPin))
			return false;
		else
		{
			AInPin pin = (AInPin) other;
			
			Set<? extends IOutPin> pins1 = getConnections();
			Set<? extends IOutPin> pins2 = pin.getConnections();
			// Only sets of two or more are rewrapped; a set of zero or one compares the same
			// either way.
			if (pins1.size() > 1)
				// There can be pins that look the same (so multiple connections
				// to p1 - p2 <--> p3, p1 - p2 <--> p3) but that in fact are NOT
				// equal (when they have id, p2 <--> p3 vs. no id, p2 <--> p3)
				// List-type set will ensure that both connections are compared
				// completely in this case.
				pins1 = new ListSet<IOutPin>(JavaHasher.INSTANCE, pins1);
			if (pins2.size() > 1)
				pins2 = new ListSet<IOutPin>(JavaHasher.INSTANCE, pins2);
			return pins1.equals(pins2);
		}
		
	}
	
	public int hashCode()
	{
		// Summing member hashes makes the result independent of connection order, matching set
		// equality.
		int hash = 215294;
		
		for(IOutPin outPin : getConnections())
			hash += outPin.hashCode();
		return hash;
	}

	public Set<ISignalSource> getConnectedSources()
	{
		Set<ISignalSource> sources = new LinkedHashSet<>();
		for(IOutPin outPin : getConnections())
			sources.add(outPin.getAttachedSource());
		
		return sources;
	}

	public ISignalSink getAttachedSink()
	{
		return d_attachedSink;
	}

	public boolean canConnect(IOutPin pin2)
	{
		// Rejects wiring a sink's own output back into its own input; longer loops are checked
		// separately by Util.containsCycle.
		return 	pin2.getAttachedSource() != getAttachedSink() &&
				isCompatible(pin2);
	}

	public void connect(IOutPin pin2)
	{
	}

	public boolean disconnect(IOutPin pin2)
	{
		return true;
	}
	
	public void takeDepSnapshot(DepList deps)
	{
		for(IOutPin outPin : getConnections())
			deps.add(DLink.WEAK, outPin.getAttachedSource());
	}
	
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> replacementObjs)
	{
		// Replacements that are neither null nor an ISignalSource are dropped first, so the casts
		// below hold. A null replacement means removing the dependency and is always kept.
		eltabex.util.Util.keepIfNullOr(replacementObjs, ISignalSource.class);
		
		// Control bridges may only be replaced by bridges of a matching kind
		List<IOutPin> connectedPins = getConnectedPins((ISignalSource) old);
		Util.filterIncompatibleBridges(old, replacementObjs, connectedPins);
		
		// Now, remove all replacements that would create cycles
		Iterator<T> objit = replacementObjs.iterator();
		while(objit.hasNext())
		{
			ISignalSource source = (ISignalSource) objit.next();
			
			// Unrestricted objects are OK
			if (source == null)
				continue;
			
			for(IOutPin connectedPin : connectedPins)
			{
				// Each pin the old source fed us must exist by name on the replacement; one
				// missing or incompatible pin rejects the whole replacement.
				IOutPin pin = Util.getPin(source, connectedPin.getName());
				
				// If the target pin can't be found, or it can't connect to
				// us, then the replacement is not valid
				if (pin == null || !isCompatible(pin))
				{
					objit.remove();
					break;
				}
				// Otherwise, we need to check for cycles
				else if (source instanceof ISignalSink)
				{
					// Only a replacement that is itself a sink can have inputs leading back to our
					// sink.
					if (Util.containsCycle(getAttachedSink(), (ISignalSink) source))
					{
						objit.remove();
						break;
					}
				}
			}
			
		}
	}

	private List<IOutPin> getConnectedPins(ISignalSource connectedSrc)
	{
		Set<? extends IOutPin> connections = getConnections();
		
		// Collect all connected pins whose source is the given source.
		List<IOutPin> connectedPins = new ArrayList<>(connections.size());
		for(IOutPin connectedPin : connections)
		{
			// Identity comparison: only pins of this exact source object count, not merely equal
			// ones.
			if (connectedPin.getAttachedSource() == connectedSrc)
				connectedPins.add(connectedPin);
			
		}
		return connectedPins;
	}

	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		return new AUndoableTask()
		{
			private List<IOutPin> d_disconnectedPins, d_connectedPins;
			public void undo()
			{
				// Null when run() had no replacement, so there is nothing to disconnect.
				if (d_connectedPins != null)
				{
					// First disconnect any pins we reconnected
					for(IOutPin outPin : d_connectedPins)
						disconnect(outPin);
				}
				
				// Connect to all old replaced targets
				for(IOutPin outPin : d_disconnectedPins)
					connect(outPin);
			}
			
			public void run()
			{
				// Gather connected pins that will be replaced
				d_disconnectedPins = getConnectedPins((ISignalSource) old);
				for(IOutPin disconnectPin : d_disconnectedPins)
					disconnect(disconnectPin);
				
				// If new connections have been made, then reconnect to those
				// pins with the same name as what we used to have connected.
				// If the new object is null, then we simply need to remove
				// and undo the same.
				if (replacement != null)
				{
					d_connectedPins = new ArrayList<>(d_disconnectedPins.size());
					for(IOutPin disconnectPin : d_disconnectedPins)
					{
						IOutPin newPin = Util.getPin(
							(ISignalSource) replacement,
							disconnectPin.getName());
						// Holds only if removeInvalidReplacements already rejected replacements
						// lacking a matching pin name.
						assert newPin != null;
						
						// Don't connect to the same pin more than once - this can
						// happen on a replacement object with multiple pins
						// with the same name.
						if (getConnections().contains(newPin))
							continue;
						
						connect(newPin);
						d_connectedPins.add(newPin);
					}
				}
				else d_connectedPins = null;
			}};
	}

	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// unchanged
		return EmptyTask.INSTANCE;
	}

	
}
