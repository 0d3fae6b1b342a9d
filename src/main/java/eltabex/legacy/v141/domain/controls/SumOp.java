/*
 * A summing control whose deserialized instances are replaced by a CountOp that takes over this
 * object's input and output pins. It has one multi-input logic pin and one integer output pin.
 * Equality and hashing use only the base control state and the input pin.
 */
package eltabex.legacy.v141.domain.controls;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.MathOps.CountOp;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.IntOutPin;
import eltabex.domain.signals.MultiLogicInPin;

public class SumOp extends AControl {

    static final long serialVersionUID = 1;

    private IInPin d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);

    private IOutPin d_outPin = new IntOutPin(this);

    @Override
    protected String getDefaultName() {
        return Intl.intl("sum");
    }

    @Override
    public Object clone() {
        SumOp clone = (SumOp)super.clone();
        // Each pin is cloned with the copy passed as its argument, so the copy does not share pin
        // objects with the original.
        clone.d_inPin = (IInPin)d_inPin.clone(clone);
        clone.d_outPin = (IOutPin)d_outPin.clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SumOp)) {
            return false;
        }
        SumOp op = (SumOp)obj;
        return super.equals(obj) && d_inPin.equals(op.d_inPin);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + 19412815 + d_inPin.hashCode();
    }

    @Override
    public boolean isEquiv(Object obj) {
        return this.equals(obj);
    }

    @Override
    public List<? extends IOutPin> getOutputPins() {
        return Arrays.asList(d_outPin);
    }

    @Override
    public IInPin getInputPin() {
        return d_inPin;
    }

    @Override
    public boolean isWire() {
        return false;
    }

    private Object readResolve() throws ObjectStreamException {
        IInPin inPin = d_inPin;
        IOutPin outPin = d_outPin;
        CountOp op = new CountOp(inPin, outPin);
        // The reused pins still refer to this SumOp; setting their sink and source makes them
        // point at the returned CountOp instead.
        inPin.setSink(op);
        outPin.setSource(op);
        return op;
    }

}
