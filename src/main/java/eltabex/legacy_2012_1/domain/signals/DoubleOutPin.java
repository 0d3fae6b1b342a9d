package eltabex.legacy_2012_1.domain.signals;

import eltabex.Intl;

public class DoubleOutPin extends AOutPin implements IDoubleOutPin {
		static final long serialVersionUID = 1L;
  private final int d_unitType;

  /** Create an outpin with a default name.
   * @param source
   * @param unitType
   */
  public DoubleOutPin(ISignalSource source, int unitType) {
      this(source, Intl.intl("OUT"), unitType);
  }
    
    
    public DoubleOutPin(ISignalSource source, String name, int unitType) {
			super(source, name);
			d_unitType = unitType;
		}

		/** Return the unit flags for this output pin
     * @return One of the units defined in UnitTypes
     */
    public int getUnitType() {
    	return d_unitType;
    }

    @Override
    public boolean equals(Object obj) {
    	// The unit type is part of identity, so same-named pins on one source with different unit
    	// types are not equal.
    	return obj instanceof DoubleOutPin &&
    		super.equals(obj) &&
    		d_unitType == ((DoubleOutPin)obj).d_unitType;
    }
    
    @Override
    public int hashCode() {
      // Adding the unit type keeps the hash consistent with equals, which compares it.
      return super.hashCode() + 409402 + d_unitType;
    }
}
