package eltabex.legacy_2012_1.domain.signals;

import java.util.Collections;
import java.util.Set;

import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.thunderheadeng.util.ListSet;

/** A class which only modifies the AInPin to allow only one connection. (Since
 * we make the assumption in the Direct Dependencies world that 
 * Connection<->Dependency)
 * 
 *
 */
public abstract class AOneInPin extends AInPin {
		static final long serialVersionUID = 1L;

		@SkipDep
	  private IOutPin d_outPin;

		public AOneInPin(ISignalSink attachedSink) {
			super(attachedSink);
		}

    public boolean equals(Object obj) {
    	if(!(obj instanceof AOneInPin))
    		return false;
    	AOneInPin rhs = (AOneInPin)obj;

    	return super.equals(rhs);
    }

    public int hashCode() {
    	int i = super.hashCode();
    	i += 627604; // a magic number
    	return i;
    }
    

    @Override
    /** If our pin is connected to this outpin, disconnect.
     * @param outPin The thing to disconnect from.
     * @return True if we were connected.
     */
    public boolean disconnect(IOutPin outPin) {
    	// Only the exact same pin object (by identity) is disconnected. An equal but distinct pin
    	// returns false.
    	if(d_outPin != null && d_outPin == outPin) {
        d_outPin = null;
    		return super.disconnect(outPin);
      } else {
    		return false;
      }
    }

    @Override
    /** Break all connections.
     * @return Always true.
     */
    public boolean disconnectAll() {
      // Unlike disconnect, this does not go through the superclass disconnect.
      d_outPin = null;
      return true;
    }

    @Override
    /** If our pin is NOT connected to another pin, and the other conditions for
     * Pin hookup are met, then we are good to go.
     * @param outPin The thing to connect to.
     * @return True if a connection can be made.
     */
    public boolean canConnect(IOutPin outPin) {
    	// A pin that is already connected refuses further connections until it is disconnected.
    	return d_outPin == null &&
    		super.canConnect(outPin);
    }

    @Override
    /** Connect to the given pin. Only one connection is allowed at a time.
     * @param outPin The thing to connect to.
     */
 		public void connect(IOutPin outPin) {
    	assert(d_outPin == null);
    	// The superclass connect runs before the field is set, so subclass connect logic still
    	// sees the previous, empty connection state.
    	super.connect(outPin);
    	d_outPin = outPin;
    	assert(d_outPin != null);
 		}

    @Override
 		public Set<? extends IOutPin> getConnections() {
 			// A fresh set is built on each call, so changes to it never reach this pin.
 			return d_outPin == null ?
 					Collections.<IOutPin>emptySet() :
 					new ListSet<IOutPin>(d_outPin);
 		}
}
