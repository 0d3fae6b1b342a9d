/*
 * Abstract base for the math controls: each instance owns one input pin, whose shape the subclass
 * picks through buildInputPin at construction, and a MeasureOutInfo that supplies both outputs, a
 * unitless double pin and a logic alarm pin labelled by the localized ALARM key. Output lookups,
 * the latching rule, cloning and equality all go through those two objects.
 */
package eltabex.domain.controls.MathOps;

import java.util.List;

import eltabex.Intl;
import eltabex.domain.controls.AControl;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.unitsystem.UnitSystem;

public abstract class AMathOp extends AControl implements ILatchable {

    static final long serialVersionUID = 1L;

    /**
     * Set by the constructor through buildInputPin, so every subclass decides the shape of its
     * inputs; clone gives the clone its own copy.
     */
    private IInPin d_inPin;
    /**
     * Field initializers run before the constructor body, so this object already exists when
     * buildInputPin is called.
     */
    private MeasureOutInfo d_measureInfo = 
        new MeasureOutInfo(this,true,new DoubleOutPin(this,UnitSystem.UNITLESS),Intl.intl("ALARM"));

    // ------------------------------------------------
    // Getters/Setters
    // ------------------------------------------------
    
    // used to build input pins
    protected abstract IInPin buildInputPin();

    /**
     * The logicOut argument is ignored, so every output pin gets the same answer from the measure
     * info.
     */
    @Override
    public boolean latches( ILogicOutPin logicOut ) { 
            // use the same rules as the measurement element
            return d_measureInfo.latches(); 
    }

    @Override
    public boolean isWire() {
            return false;
    }        
    
    @Override
    public IInPin getInputPin() {
        return d_inPin;
    }
    
    public DoubleOutPin getDoubleOut() {
        // The cast holds because the measure info is built here around a DoubleOutPin.
        return (DoubleOutPin)d_measureInfo.getPin();
    }

    public LogicOutPin getLogicOut() {
            return d_measureInfo.getAlarmPin();
    }

    @Override
    public List<? extends IOutPin> getOutputPins() {
        return d_measureInfo.getPins(); // use MeasureInfo for the output pins
    }

    public MeasureOutInfo getMeasureInfo() {
        return d_measureInfo;
    }

    /**
     * buildInputPin runs before any subclass field initializer, so an override may rely only on
     * this, as the single, dual and many-input versions do.
     */
    public AMathOp() {
        d_inPin = buildInputPin();
    }



	// ------------------------------------------------
    // Cloning
    // ------------------------------------------------
    
    @Override
    public Object clone() {
        final AMathOp cloned = (AMathOp)super.clone();
        // Each pin holder is cloned with the new clone passed as its owner.
        cloned.d_measureInfo = (MeasureOutInfo)d_measureInfo.clone(cloned);
        cloned.d_inPin = (IInPin)d_inPin.clone(cloned);
        return cloned;
    }

    // ------------------------------------------------
    // Inequality + Hash code
    // ------------------------------------------------

    @Override
    public boolean equals(Object x) {
        if (x == this) {
            return true;
        }
        if (!(x instanceof AMathOp)) {
            return false;
        }

        final AMathOp other = (AMathOp) x;
        return super.equals(other) && d_measureInfo.equals(other.d_measureInfo) && d_inPin.equals(other.d_inPin)
        ;
    }

    @Override
    public int hashCode() {
        // Built from the same three parts that equals compares, so equal ops always hash alike.
        return super.hashCode() + 246563820 + d_inPin.hashCode()+d_measureInfo.hashCode();
    }

    

  
}
