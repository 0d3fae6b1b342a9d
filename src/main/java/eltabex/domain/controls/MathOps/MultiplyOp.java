/*
 * Many-input math op labelled by the localized multiply key; it adds no state, so equality is
 * AMathOp's comparison plus a MultiplyOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class MultiplyOp extends AManyInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() { return Intl.intl("multiply");}
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MultiplyOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 198937768; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
