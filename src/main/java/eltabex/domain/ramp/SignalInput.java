/*
 * Feeds a ramp's t from a double output pin of a signal source, taking the unit type from that pin
 * and the display name from the pin's attached source.
 */
package eltabex.domain.ramp;

import eltabex.domain.INamed;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;

public class SignalInput implements IRampInput {

	static final long serialVersionUID = 1L;
	
	public final IDoubleOutPin input;
	
	public SignalInput(IDoubleOutPin input) {
		this.input = input;
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj == this )
			return true;
		if( !(obj instanceof SignalInput) )
			return false;
		return input.equals( ((SignalInput) obj).input );
	}

	@Override
	public int hashCode() {
		return input.hashCode();
	}

	@Override
	public String getName() {
		ISignalSource src = input.getAttachedSource();
		if( src instanceof INamed ) {
			String srcName = ((INamed) src).getName();
			// The pin name is added only when the named source has more than one double output:
			// source S with two double pins and pin P gives S->P, and with one gives S.
			return countDoubleOutputs(src) > 1 ?
				String.format("%s->%s", srcName, input.getName()) :
				srcName;
		} else {
			return input.getName();
		}
	}

	@Override
	public int getUnitType() {
		return input.getUnitType();
	}
	
	private static int countDoubleOutputs(ISignalSource src) {
		int count = 0;
		for( IOutPin pin : src.getOutputPins() )
			if( pin instanceof IDoubleOutPin )
				++count;
		return count;
	}

	@Override
	public String getTVar() {
		return "T";
	}
	
}
