package eltabex.legacy_2012_1.domain.signals;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

/** Base class for all output pins. Again, not specific about how
 * many output pins it can be connected to, and assumes that it knows
 * about the name of the pin (for user output)
 * 
 *
 */
public abstract class AOutPin extends NamedPyroObject implements IOutPin {
		static final long serialVersionUID = 1L;
    // the output pin knows what signal source it is attached to
  	@SkipDep
    private ISignalSource d_attachedSource;

    /**
     * Create and link a new named output pin.
     * @param name	The string name of the output signal
     */
    public AOutPin(ISignalSource attachedSource, String name) {
      super(name);
      d_attachedSource = attachedSource;
    }

    public Object clone() {
	AOutPin clone = (AOutPin)super.clone();
	// The clone has no source until clone(ISignalSource) or setSource assigns one. equals and
	// hashCode on a clone without a source throw NullPointerException.
	clone.d_attachedSource = null;
	return clone;
    }

    /**
     * @param obj
     * @return True if the object is also an IOutPin and has the same
     * ISignalSource as this.
     */
    public boolean equals(Object obj) {
    	if(obj == this)
    		return true;
    	if (!(obj instanceof AOutPin))
    		return false;
    	
    	AOutPin rhs = (AOutPin)obj;
	    // Pins are equal when they have the same name (through the superclass) and equal owning
	    // sources.
	    return 
	    	super.equals(rhs) &&
	    	d_attachedSource.equals(rhs.d_attachedSource);
    }

	public int hashCode() {
    int hash = getName().hashCode();
    hash -= 2088795266; // a magic number
    hash += d_attachedSource.hashCode();
		return hash;
	}


    public ISignalSource getAttachedSource() {
    	return d_attachedSource;
    }

    public Object clone(ISignalSource source) {
    	AOutPin newPin = (AOutPin)clone();
    	newPin.d_attachedSource = source;
    	return newPin;
    }

  public Task taskSetName(String newName) {
    // Renaming always yields the empty task, so pin names cannot be changed through tasks.
    return EmptyTask.INSTANCE;
  }

	public void setSource(ISignalSource source) {
		d_attachedSource = source;
	}
}
