package eltabex.domain.controls.MathOps;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.MultiDoubleInPin;

public abstract class AManyInputMathOp extends AMathOp {
   static final long serialVersionUID = 1L;

    /**
     * Integer.MAX_VALUE as the pin limit means subclasses accept any number of double inputs.
     */
    @Override
    protected IInPin buildInputPin() { return new MultiDoubleInPin(this, Integer.MAX_VALUE); } // The math ops that have many input pins
}
