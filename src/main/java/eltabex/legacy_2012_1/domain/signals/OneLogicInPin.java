package eltabex.legacy_2012_1.domain.signals;

/** A pin which only accepts connections from one Logic pin at a time.
 * 
 *
 */
public class OneLogicInPin extends AOneInPin implements ILogicInPin {
    // they shouldn't be able to pull more than one connection.
		static final long serialVersionUID = 1L;

		/** Make a new 1D input pin
     * @param sink
     */
    public OneLogicInPin(ISignalSink sink) {
    	super(sink);
    }

   
    /** Compatible with any IOutPin which is an ILogicOutPin.
     */
    public boolean isCompatible(IOutPin pin) {
    	// Any logic output is accepted, including latching ones.
    	return pin instanceof ILogicOutPin;
    }

    public boolean equals(Object obj) {
    	if(!(obj instanceof OneLogicInPin))
    		return false;
    	OneLogicInPin rhs = (OneLogicInPin)obj;

    	// Equality is the same connection set, restricted to OneLogicInPin instances.
    	return super.equals(rhs);
    }

    public int hashCode() {
    	int i = super.hashCode();
    	i += 10040452; // a magic number
    	return i;
    }
}
