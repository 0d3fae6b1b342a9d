package eltabex.domain.controls.MathOps;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.MultiDoubleInPin;

public abstract class ADualInputMathOp extends AMathOp {
    static final long serialVersionUID = 1L;
    /**
     * Every subclass gets an input pin that takes exactly two double inputs, built once in the
     * AMathOp constructor.
     */
    @Override
    protected IInPin buildInputPin() { return new MultiDoubleInPin(this,2); } // The math ops that have 2 input pins
}
