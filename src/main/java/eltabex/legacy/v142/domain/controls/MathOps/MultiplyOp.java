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
        // The check is against the current MultiplyOp, not this legacy class. An instance of this
        // class therefore never equals another instance of this legacy class unless the current
        // class derives from it.
        return obj instanceof eltabex.domain.controls.MathOps.MultiplyOp &&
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
