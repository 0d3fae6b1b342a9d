package eltabex.legacy.v142.domain.controls.MathOps;

import eltabex.Intl;
import eltabex.domain.controls.MathOps.ADualInputMathOp;

public class MultiplyOp extends ADualInputMathOp {

    static final long serialVersionUID = 1;

    @Override
    public String getDefaultName() {
        return Intl.intl("multiply");
    }

    @Override
    public boolean equals(Object obj) {
        // The check is against this legacy MultiplyOp class, so an instance of this class equals
        // another instance of this legacy class with equal base state.
        return obj instanceof MultiplyOp &&
            super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The constant separates this hash from other dual-input ops with equal base state.
        return super.hashCode() + 198937768;
    }

    @Override
    public boolean isEquiv(Object obj) {
        return this.equals(obj);
    }

}
