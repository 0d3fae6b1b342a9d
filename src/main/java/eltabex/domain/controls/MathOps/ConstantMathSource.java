/*
 * A signal source that holds one fixed double, set at construction and never changed, and exposes
 * it through a single unitless double output pin. Its name is always the localized Constant text
 * and renaming is ignored. Equality looks only at the held value, so two sources holding the same
 * number are equal whatever their pins.
 */
package eltabex.domain.controls.MathOps;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.APyroObject;
import eltabex.domain.INamed;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.UnitSystem;

public class ConstantMathSource extends APyroObject implements ISignalSource, INamed, Serializable{
    static final long serialVersionUID = 1L;
    private final double d_inputValue;
    private DoubleOutPin d_outPin;    

    public ConstantMathSource(double value) {
        d_inputValue = value;
        d_outPin = new DoubleOutPin(this,UnitSystem.UNITLESS);
    }

    public double getConstInput() {return d_inputValue;}

    @Override
    public List<? extends IOutPin> getOutputPins() { return Arrays.asList(d_outPin); }

    // Used Interfaces
    @Override
    public String getName() {return String.format(Intl.intl("Constant"));}
    @Override
    public boolean isSetNameSupported() {return false;}
    /**
     * No-op, matching isSetNameSupported returning false.
     */
    @Override
    public void setName(String id) { }

    @Override
    public Object clone() {
        final ConstantMathSource cloned = (ConstantMathSource) super.clone();
        // Only the pin needs copying: the value is a final primitive, and the pin gets the clone
        // as its owner.
        cloned.d_outPin = (DoubleOutPin) d_outPin.clone(cloned);
        return cloned;
    }

    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConstantMathSource)) { return false; }
        ConstantMathSource c = (ConstantMathSource)obj;
        return d_inputValue == c.d_inputValue;
    }

    @Override
    public int hashCode() { return super.hashCode() + 556830504 + Double.hashCode(d_inputValue);}

    
    
}
