package eltabex.legacy_2012_1.domain.signals;

import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.controls.IControl;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/** A class which has some specific knowledge about input pins which work with
 * Double values.
 * 
 *
 */
public abstract class AOneDoubleInPin extends AOneInPin implements IDoubleInPin {
		static final long serialVersionUID = 1L;

		/** Make a new 1D input pin
     * @param ps
     */
    public AOneDoubleInPin(IControl ps) {
    	super(ps);
    }

    /** Only IDoubleOutPins are compatible.
     */
    public boolean isCompatible(IOutPin pin) {
    	return pin instanceof IDoubleOutPin;
    }

    
    public void connect(IOutPin pin) {
      assert(pin instanceof IDoubleOutPin);
    	Unit newUnit = getSampleUnit(pin);
    	Set<? extends IOutPin> connPins = getConnections();
    	// With no connection yet, the unit is always taken from the new pin.
    	if(connPins.isEmpty())
        // Update the unit! We have no conversions since nothing is connected.
    		updateInputUnit(newUnit);
    	else {
    		Unit oldUnit = getSampleUnit(connPins.iterator().next());
        // this IInPin is connected, so we should only update units if the value
        // isn't sensible.
        if(!Util.areCompatible(newUnit, oldUnit))
    			updateInputUnit(newUnit);
    	}
      // Units are settled before the connection is recorded, so getConnections above still shows
      // the previous state.
      super.connect(pin);
    }

    /** Given an arbitrary pin, get a unit from it (since we're sure that it
     * implements IDoubleOutPin.
     * @param oldPin The IDoubleOutPin to get a unit from.
     * @return A unit which is at least close to what is needed.
     */
		private static Unit getSampleUnit(IOutPin oldPin) {
			assert(oldPin instanceof IDoubleOutPin);
			UnitSystem us = SIUS.getInstance();
    	IDoubleOutPin newPin = (IDoubleOutPin)oldPin;
    	int newUnitType = newPin.getUnitType();
			return us.getUnit(newUnitType);
		}

    public void changeInputUnits(UnitSystem newUS) {
    	// Don't do a thing if you don't have to!
    	Set<? extends IOutPin> outPins = getConnections();
    	if(outPins.isEmpty())
    		return;

    	// swap the unit to something which makes sense for the output value.
    	IDoubleOutPin outPin = (IDoubleOutPin)outPins.iterator().next();
    	int unitType = outPin.getUnitType();
    	Unit newUnit = newUS.getUnit(unitType);
    	changeInputUnit(newUnit);
    }
    
    /** Set the units for the input pin based on what the corresponding output pin
     * makes.
     * @param newUnit The new input unit to use.
     */
    protected abstract void changeInputUnit(Unit newUnit);
    
    public boolean equals(Object obj) {
    	if(!(obj instanceof AOneDoubleInPin))
    		return false;
    	AOneDoubleInPin rhs = (AOneDoubleInPin)obj;

    	return super.equals(rhs);
    }

    public int hashCode() {
    	int i = super.hashCode();
    	i += 10065972; // a magic number
    	return i;
    }
}
