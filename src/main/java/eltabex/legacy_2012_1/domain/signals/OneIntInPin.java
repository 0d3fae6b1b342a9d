package eltabex.legacy_2012_1.domain.signals;

/** A pin which only accepts connections from one Integer pin at a time.
 * 
 *
 */
public class OneIntInPin extends AOneInPin implements IIntegerInPin {
		static final long serialVersionUID = 1L;

		/** Make a new 1D input pin
     * @param ps
     */
    public OneIntInPin(ISignalSink ps) {
    	// they shouldn't be able to pull more than one connection.
    	super(ps);
    }

    
    /** Any IIntegerOutPin is compatible.
     */
    public boolean isCompatible(IOutPin pin) {
    	// Only integer outputs are accepted, so double and logic outputs are refused.
    	return pin instanceof IIntegerOutPin;
    }

    public boolean equals(Object obj) {
    	if(!(obj instanceof OneIntInPin))
    		return false;
    	OneIntInPin rhs = (OneIntInPin)obj;

    	// Equality is the same connection set, restricted to OneIntInPin instances.
    	return super.equals(rhs);
    }

    public int hashCode() {
    	int i = super.hashCode();
    	i += 2749355; // a magic number
    	return i;
    }
}
