/*
 * Logic output pin that leaves the latching question to its attached source.
 */
package eltabex.domain.signals;

import eltabex.Intl;

public class LogicOutPin extends AOutPin implements ILogicOutPin {
	static final long serialVersionUID = 1L;

	public LogicOutPin(ISignalSource source) {
		this(source, Intl.intl("OUT")); //$NON-NLS-1$
	}

	public LogicOutPin(ISignalSource source, String name) {
		super(source, name);
	}
	
	/**
	 * Passes this pin to a latchable source so that source can answer per output; any other
	 * source, or a null one, yields false.
	 */
	@Override
	public boolean latches() {		
		if (this.getAttachedSource() instanceof ILatchable) {
			return ((ILatchable)this.getAttachedSource()).latches(this);
		}
		
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		/* No superclass requirement */
		return obj instanceof LogicOutPin && super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 7562493;
	}
}
