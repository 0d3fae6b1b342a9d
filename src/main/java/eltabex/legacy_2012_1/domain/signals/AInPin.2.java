package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.ICloneRequired;
import eltabex.legacy_2012_1.thunderheadeng.util.JavaHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.ListSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

/**
 * The base class for all input pins. It doesn't know anything about how many
 * output pins it can be connected to, it just knows about the owner of an
 * input pin, and what hte pin is connected to. (An acyclic grap of connections.)
 * 
 *
 */
//TODO: we don't do any work to ensure the dependencies are consistent.
//That needs to happen. When we hook an IOutPin to an IInPin we
//update the dependencies, and when we break a connection we revert that.
public abstract class AInPin implements IInPin, ICloneRequired, Serializable {
		static final long serialVersionUID = 1L;
    // the signal source owns this IInPin. this is important because there can
    // be compatibility semantics which depend on it.
    @SkipDep
    private ISignalSink d_attachedSink;


    /** Construct an IInPin. Cannot connect the pin to anything *inside* of the
     * attachedSource's scope (not that the dependencies should figure that out
     * for us).
     * 
     * @param attachedSink  The sink parent of the input pin
     */
    public AInPin(ISignalSink attachedSink) {
			super();
			d_attachedSink = attachedSink;
    }

    public Object clone() {
		try {
		    AInPin clone = (AInPin)super.clone();
		    // The copy starts with no sink, so a bare clone is not owned by the original's sink
		    // until setSink or clone(ISignalSink) assigns one.
		    clone.d_attachedSink = null;
		    return clone;
		} catch(CloneNotSupportedException ex) {
		    //can't happen.
		    assert(false);
		    return null;
		}
    }

    /**
     * Clones through clone() and then attaches the copy to newParent, so subclass copies of
     * connection state still happen.
     */
    public Object clone(ISignalSink newParent) {
		AInPin newPin = (AInPin)this.clone();
		newPin.d_attachedSink = newParent;
		return newPin;
    }
    
    public void setSink(ISignalSink newParent) {
		d_attachedSink = newParent;
    }


    /** Two pins are equal if they are connected to the same set of IOutPins.
     */
    public boolean equals(Object obj) {
    	if(!(obj instanceof AInPin))
    		return false;
    	AInPin rhs = (AInPin)obj;
    	
    	// We don't want to check to see if they have the same attached sink,
    	// because that doesn't help with the simple Object versions
    	
    	// two pins are equal if and only if they are attached to the same set of pins.
    	Set<? extends IOutPin> lpins = getConnections();
    	Set<? extends IOutPin> rpins = rhs.getConnections();
    	// With more than one connection, both sides are copied into a ListSet using JavaHasher, so
    	// the comparison ignores the identity hashing the stored set may use.
    	if(lpins.size() > 1)
    		lpins = new ListSet<IOutPin>(JavaHasher.INSTANCE, lpins);
    	if(rpins.size() > 1)
    		rpins = new ListSet<IOutPin>(JavaHasher.INSTANCE, rpins);
    	boolean eq = lpins.equals(rpins);
    	return eq;
    }

    /** The hash code is built from the hash codes of the connected IOutPins.
     */
    public int hashCode() {
    	// Connections are summed, so the result does not depend on iteration order, which keeps it
    	// consistent with the set-based equals.
    	int i = 215294; // a magic number
    	
    	// two pins are equal if and only if they are attached to the same set of pins.
    	Set<? extends IOutPin> s = getConnections();
    	for(IOutPin outPin : s)
    		i += outPin.hashCode();
    	return i;
    }
    
    /** Retrieve a set of ISignalSources which are connected to this.
     * 
     * @return A Set of ISignalSource objects.
     */
    public Set<ISignalSource> getConnectedSources() {
    	Set<? extends IOutPin> out = getConnections();
    	// A LinkedHashSet drops duplicate sources when one source feeds several pins, and it keeps
    	// the connection order.
    	Set<ISignalSource> sources = new LinkedHashSet<ISignalSource>();
		for(IOutPin outPin : out)
			sources.add(outPin.getAttachedSource());
    	return sources;    	
    }

    public ISignalSink getAttachedSink() {
		return d_attachedSink;
    }

    public boolean canConnect(IOutPin pin) {
		// A pin may not take input from its own sink's output. Only the identity of the owner is
		// compared.
		return(    	 pin.getAttachedSource() != getAttachedSink()	// must be able to connect to pin
				&& isCompatible(pin));				// AND the pins must be compatible.
    }

    public void connect(IOutPin pin) {}

    /** Get the set of IOutPins which are currently connected to this object.
     * @return A possibly-modifiable set of IOutPins.
     * @see #getConnectedSources()
     */
    public abstract Set<? extends IOutPin> getConnections();

    public boolean disconnect(IOutPin pin) {
			return true;
    }

	/**
	 * Save our attached OutPins to the dep list. We use a SkipDep annotation so that we don't save
	 * an infinite recursion back through the sources when clipboarding.
	 * @param deps DepList into which we should add all of the outPins.
	 */
  public void takeDepSnapshot(DepList deps) {
    for(IOutPin outPin : this.getConnections()) {
      // Only the owning sources are recorded, as WEAK links, and never the pins themselves.
      deps.add(DLink.WEAK, outPin.getAttachedSource());
    }
  }


  /** Remove anything from the set of all possible replacements which cannot be connected to
   * this pin. This is used in blueprints, where we will allow people to build pipelines
   * like "fill" which give rise to otherwise impossible combinations. 
   * @param possibleReplacements
   */
  public <T extends IPyroObject> void removeInvalidReplacements(T depChange, Set<T> possibleReplacements) {
    // Anything that is not an ISignalSource is dropped first, so the cast in the loop cannot fail.
    eltabex.legacy_2012_1.util.Util.removeAllNotOfType(possibleReplacements, ISignalSource.class);
    List<IOutPin> connectedPins = this.getConnectedPins((ISignalSource)depChange);
    loop: for(Iterator<T> objit = possibleReplacements.iterator(); objit.hasNext(); ) {
      ISignalSource source = (ISignalSource)objit.next();
      
      // Null entries are kept in the set and are not checked.
      if(source == null)
        continue loop;
      for(IOutPin connectedPin : connectedPins) {
        // A replacement stays only if, for every pin that is connected from depChange, it has a
        // pin with the same name that is compatible with this input.
        IOutPin pin = Util.getPin(source, connectedPin.getName());
        if(pin == null || !this.isCompatible(pin)) {
          objit.remove();
          continue loop;
        }
      }
    }
  }

  /**
   * Returns the connected pins, in connection order, whose owner is the given source (compared by
   * identity). The list is empty if none match.
   */
  private List<IOutPin> getConnectedPins(ISignalSource connectedSrc) {
    Set<? extends IOutPin> pins = this.getConnections();
    List<IOutPin> connectedPins = new ArrayList<IOutPin>(pins.size());
    for(IOutPin connectedPin : pins)
      if(connectedPin.getAttachedSource() == connectedSrc)
        connectedPins.add(connectedPin);
    return connectedPins;
  }


  /** Generate a task which will replace all of the old dependencies with some new versions.
   */
  public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
    return new AUndoableTask() {
			private List<IOutPin> d_disconnectedPins;
			private List<IOutPin> d_connectedPins;
			public void undo() {
				// Undo removes the new links before restoring the old ones, so that a
				// one-connection pin is free again before it reconnects.
				if(d_connectedPins != null)
					for(IOutPin outPin : d_connectedPins)
						AInPin.this.disconnect(outPin);
				for(IOutPin outPin : d_disconnectedPins)
					AInPin.this.connect(outPin);
			}
			public void run() {
	      // The pins from old are recorded before disconnecting, so undo can reconnect exactly
	      // these pins.
	      d_disconnectedPins = getConnectedPins((ISignalSource)old);
	      
	      for(IOutPin disconnectPin : d_disconnectedPins)
	      	disconnect(disconnectPin);
	      
	      // A null replacement only disconnects, and undo then has nothing new to remove.
	      if(replacement != null) {
	      	d_connectedPins = new ArrayList<IOutPin>(d_disconnectedPins.size());
					for(IOutPin disconnectPin : d_disconnectedPins) {
	        	// The replacement must expose a pin under each old pin's name. This is checked
	        	// only by the assert.
	        	IOutPin newPin = Util.getPin((ISignalSource)replacement, disconnectPin.getName());
	        	assert(newPin != null);
	        	connect(newPin);
	        	d_connectedPins.add(newPin);
	      	}
	      } else {
	      	d_connectedPins = null;
	      }
			}
    };
  }
}
