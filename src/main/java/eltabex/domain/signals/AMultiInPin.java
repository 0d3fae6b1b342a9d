package eltabex.domain.signals;

import java.util.Collections;
import java.util.Set;

import eltabex.domain.dependencies.SkipDep;

import thunderheadeng.util.IdentityHasher;
import thunderheadeng.util.ListSet;

/**
 * A single-sink pin that supports multiple connected <code>IOutPin</code>s.
 * <p>
 * <b>Note:</b> The underlying connection set is unbounded when
 * <code>Integer.MAX_VALUE</code> is passed as the maximum number of
 * connections to the <code>AMultiInPin(ISignalSink, int)</code> constructor,
 * and bounded otherwise.
 */

public abstract class AMultiInPin
	extends AInPin
{

	/**
	 * Multi-connection pin. d_maxConnections caps the connection count; Integer.MAX_VALUE means no
	 * preset capacity.
	 */
	static final long serialVersionUID = 1L;
	
	private final int d_maxConnections;
	@SkipDep private ListSet<IOutPin> d_connections;
	
	/**
	 * Create a new pin attached to the given parent <code>ISignalSink</code>.
	 * <p>
	 * @param parent
	 *  The parent sink for this pin.
	 * @param numPossibleConnections
	 *  The maximum number of possible signals that can be wired to this pin.
	 */
	public AMultiInPin(ISignalSink parent, int numPossibleConnections)
	{
		super(parent);
		
		// Integer.MAX_VALUE is not passed as a capacity, since presizing a list to that size would
		// fail.
		if (numPossibleConnections != Integer.MAX_VALUE)
			d_connections = new ListSet<IOutPin>(numPossibleConnections, IdentityHasher.INSTANCE);
		else d_connections = new ListSet<IOutPin>(IdentityHasher.INSTANCE);
		
		d_maxConnections = numPossibleConnections;
	}
	
	public Object clone()
	{
		AMultiInPin clone = (AMultiInPin) super.clone();
		
		// Copies the connection set so the clone and the original never share one mutable set.
		clone.d_connections = new ListSet<IOutPin>(IdentityHasher.INSTANCE, d_connections);
		
		return clone;
	}
	
	public boolean equals(Object other)
	{
		if (!(other instanceof AMultiInPin))
			return false;
		else if (!super.equals(other))
			return false;
		else
		{
			AMultiInPin mulIn = (AMultiInPin) other;
			// Equal connections but different caps, such as 1 and 2, make the pins unequal.
			return d_maxConnections == mulIn.d_maxConnections;
		}
	}
	
	public int hashCode()
	{
		return super.hashCode() + 231503 + d_maxConnections;
	}
	
	public boolean canConnect(IOutPin pin2)
	{
		return 	super.canConnect(pin2) &&
				d_connections.size() < d_maxConnections;
	}

	public void connect(IOutPin pin2)
	{
		assert canConnect(pin2);
		d_connections.add(pin2);
		super.connect(pin2);
	}

	public boolean disconnect(IOutPin pin2)
	{
		// Returns false and skips the superclass when the pin was never connected.
		if (!d_connections.remove(pin2))
			return false;
		else return super.disconnect(pin2);
			
	}

	public boolean disconnectAll()
	{
		// Clears directly without calling disconnect for each pin.
		d_connections.clear();
		return true;
	}
	
	public Set<? extends IOutPin> getConnections()
	{
		// Read-only view; changes must go through connect and disconnect so the cap is checked.
		return Collections.unmodifiableSet(d_connections);
	}
	
	
}
