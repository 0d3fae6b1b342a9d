/*
 * A control with a many-input logic pin and an integer output pin. The pins are either supplied by
 * the caller or made fresh with this as owner, and clone copies both for the new owner. Equality
 * and hashing look only at the inherited state and the input pin, so the output pin never affects
 * either.
 */
package eltabex.domain.controls.MathOps;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.controls.AControl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.IntOutPin;
import eltabex.domain.signals.MultiLogicInPin;

public class CountOp extends AControl {
    static final long serialVersionUID = 1L;
    
    private IInPin d_inPin;
    private IOutPin d_outPin;


    /**
     * Create a CountOp with existing pins.
     * 
     * @param inPin
     * @param outPin
     */
    public CountOp( IInPin inPin, IOutPin outPin ) {
            // The given pins are stored as they are with no null check; clone uses both, and
            // equals and hashCode call into the input pin, so a null there makes those calls
            // throw.
            d_inPin = inPin;
            d_outPin = outPin;
    }
    
    /**
     * Create a CountOp with fresh pins
     */
    public CountOp() {
        // Uses the same Integer.MAX_VALUE argument as the many-input math ops, but with a logic
        // rather than a double input pin.
        d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
        d_outPin = new IntOutPin(this);           
    }
    

    // ------------------------------------------------
    // Information
    // ------------------------------------------------

    @Override
    protected String getDefaultName() {return Intl.intl("count");} 

    // ------------------------------------------------
    // Cloning
    // ------------------------------------------------
    
    @Override
	public Object clone() {
    	CountOp newClone = (CountOp) super.clone() ;
    	newClone.d_inPin = (IInPin) d_inPin.clone(newClone);
    	newClone.d_outPin= (IOutPin) d_outPin.clone(newClone);
    	return newClone;
    }
    
    // ------------------------------------------------
    // Inequality + Hash code
    // ------------------------------------------------
    
    @Override
    public boolean equals( final Object x ) {
        if( ! ( x instanceof CountOp ) ) {
           return false;
        }
        
        CountOp other = (CountOp) x;
        // The output pin is left out here and in hashCode alike, which keeps the two consistent.
        return (super.equals(other)) && d_inPin.equals(other.d_inPin);
    }
    
    @Override
    public int hashCode() {
            return super.hashCode() + 19412815 + d_inPin.hashCode();
    }
    
    @Override
	public boolean isEquiv(Object other) {
		return equals(other);
	}
    
    // ------------------------------------------------
    // Inputs + Outputs
    // ------------------------------------------------

    // Outputs
    @Override
    public List<? extends IOutPin> getOutputPins() { return Arrays.asList(d_outPin); }
    
    // Inputs
    @Override
    public IInPin getInputPin() { return d_inPin; }  
    
    // ------------------------------------------------
    // Wiring
    // ------------------------------------------------

    @Override
    public boolean isWire() { return false; }
}
