/*
 * Gives single-input math ops a one-value double input pin whose two unit-change hooks are both
 * empty, so a new input unit changes nothing in the op.
 */
package eltabex.domain.controls.MathOps;

import org.jscience.physics.units.Unit;

import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;

public abstract class ASingleInputMathOp extends AMathOp {
    static final long serialVersionUID = 1L;
    @Override
    protected IInPin buildInputPin() {// The math ops with 1 input pin
        return new AOneDoubleInPin(this) { 
            @Override
            protected void changeInputUnit(Unit newUnit) { }
            @Override
            public void updateInputUnit(Unit newUnit) { }
        };
    } 
}
