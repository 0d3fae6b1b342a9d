package eltabex.legacy_2012_1.domain.signals;

/** When an input has multiple logic outputs, it needs to specialize. The only special bit here
 * is the one which says it is compatible with Logic Output signals.
 * 
 *
 */
public class MultiLogicInPin extends AMultiInPin implements ILogicInPin {

		static final long serialVersionUID = 1L;

		/**
     * @param sink
     * @param numPossibleConnections the maximum number of connections that can be made.
     */
    public MultiLogicInPin(ISignalSink sink, int numPossibleConnections) {
    	// Integer.MAX_VALUE allows an unlimited number of connections.
    	super(sink, numPossibleConnections);
    }

    
    public boolean isCompatible(IOutPin pin) {
    	// Accepts any logic output pin, whether or not it latches.
    	return pin instanceof ILogicOutPin;
    }

    public boolean equals(Object obj) {
    	// Equality needs the same class, the same connections and the same limit.
    	return obj instanceof MultiLogicInPin && super.equals(obj);
    }

    public int hashCode() {
			return super.hashCode() - 1718401905; // magic number
    }
}
