package eltabex.legacy_2012_1.domain.signals;

import eltabex.Intl;

/** A simple logic value shows up as inactive/active. Most logic
 * is <not-very-important>obviously</not-very-important> more complicated
 * than that--part of the framework will be to provide users with lists
 * of logic components from which they can choose. For now, though, we 
 * are concerned only with top-level logic gates (which are still violently
 * complex).
 * 
 *
 */
public class LogicOutPin extends AOutPin implements ILogicOutPin {
		static final long serialVersionUID = 1L;

		public LogicOutPin(ISignalSource source) {
        this(source, Intl.intl("OUT"));
    }
    
    public LogicOutPin(ISignalSource source, String name) {
        super(source, name);
    }

    /**
     * @param obj
     * @return True iff the object is also a LogicOutPin w/ same signal source.
     */
    public boolean equals(Object obj) 
    {
    	// Equality is the name and source from the superclass, restricted to LogicOutPin
    	// instances.
    	return obj instanceof LogicOutPin &&
	    	super.equals(obj);
    }
   
    public int hashCode() 
    {
  		return super.hashCode() + 7562493; // magic number
    }

		@Override
		public boolean latches() {
			// Latching is decided by the owning source. A source that is not ILatchable never
			// latches, and neither does a pin with no source.
			if(getAttachedSource() instanceof ILatchable)
				return ((ILatchable)getAttachedSource()).latches(this);
			return false;
		}
}
