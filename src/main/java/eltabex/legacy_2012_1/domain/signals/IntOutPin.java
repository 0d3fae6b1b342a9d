package eltabex.legacy_2012_1.domain.signals;

import eltabex.Intl;

/** A simple integer value shows up as an integer.
 * 
 *
 */
public class IntOutPin extends AOutPin implements IIntegerOutPin {
		static final long serialVersionUID = 1L;

		public IntOutPin(ISignalSource source) {
      this(source, Intl.intl("OUT"));
  }

	public IntOutPin(ISignalSource source, String name) {
    super(source, name);
	}

	/** Two Int pins are equal if they are equal as output pins
	 * (superclass).
	 */
	@Override
	public boolean equals(Object obj) {
		// Requires both pins to be IntOutPins. A pin of another kind with the same name and source
		// is not equal.
		return obj instanceof IntOutPin && super.equals(obj);
	}

  @Override
  public int hashCode() {
    // The added constant separates the hash of an int pin from that of a same-named pin of another
    // kind on the same source.
    return super.hashCode() + 702015;
  }
}
