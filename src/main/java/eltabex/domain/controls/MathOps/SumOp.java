/*
 * Many-input math op labelled by the localized sum key; it adds no state, so equality is AMathOp's
 * comparison plus a SumOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class SumOp extends AManyInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() {return Intl.intl("sum");}
    @Override
    public boolean equals(Object obj) {
        return obj instanceof SumOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 136489500; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
