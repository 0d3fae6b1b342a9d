package eltabex.legacy_2012_1.domain.signals;

import java.util.Collections;
import java.util.Set;

import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.ListSet;

/** A class which knows how to deal with a list of input pins. The pins
 * might have a max number of incoming connections.
 * 
 *
 */
public abstract class AMultiInPin extends AInPin {
		static final long serialVersionUID = 1L;
    // the maximum number of connections; Integer.MAX_VALUE means unlimited.
    private final int d_maxConnections;
    // if we can have any number of connections, this points to all of our connections.
    // it must contain all of the connections.
  	@SkipDep
    private ListSet<IOutPin> d_connections;

    public AMultiInPin(ISignalSink attachedSink, int maxConnections) {
    	super(attachedSink);

    	// A bounded pin sizes its set to the limit. MAX_VALUE uses the default capacity, so no
    	// huge allocation is made.
    	if(maxConnections != Integer.MAX_VALUE)
    		d_connections = new ListSet<IOutPin>(IdentityHasher.INSTANCE, maxConnections);
    	else
    		d_connections = new ListSet<IOutPin>(IdentityHasher.INSTANCE);
    	d_maxConnections = maxConnections;
    }

    /** The clone gets its own copy of the connection set.
     */
    public Object clone() {
    	AMultiInPin clone = (AMultiInPin)super.clone();
    	// Without this copy, the clone would share the original's mutable connection set.
    	clone.d_connections = new ListSet<IOutPin>(IdentityHasher.INSTANCE, d_connections);
    	return clone;
    }
    
    public boolean equals(Object obj) {
    	if(!(obj instanceof AMultiInPin))
    		return false;
    	AMultiInPin rhs = (AMultiInPin)obj;

    	boolean b = super.equals(obj) &&
    		d_maxConnections == rhs.d_maxConnections;
	    return b;
    	
    }

    public int hashCode() {
    	int i = super.hashCode();
    	i += 231503; // a magic number
    	i += d_maxConnections;
    	return i;
    }
    
    /**
     * Verify that we can connect to this pin. It is possible to connect
     * if and only if fewer than d_maxConnections pins are connected
     * and if the upstream pin can connect to this pin
     */
    public boolean canConnect(IOutPin pin) {
    	return super.canConnect(pin) &&
    		(d_connections.size() < d_maxConnections);
    }

    public void connect(IOutPin pin) {
    	assert(canConnect(pin));
    	// IdentityHasher means that only the same pin object counts as a duplicate. Two equal but
    	// distinct pins are both stored.
    	d_connections.add(pin);
    	super.connect(pin);
    }
 
    public boolean disconnect(IOutPin pin) {
    	// When the pin is not present, this returns false and the superclass is not called.
    	if(!d_connections.remove(pin))
    		return false;
    	return super.disconnect(pin);
    }

    public boolean disconnectAll() {
      d_connections.clear();
      return true;
    }

    public Set<? extends IOutPin> getConnections()
	{
		// Callers get a read-only view, so all changes must go through connect and disconnect.
		return Collections.unmodifiableSet(d_connections);
	}
}
