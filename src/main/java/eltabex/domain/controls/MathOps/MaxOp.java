/*
 * Many-input math op labelled by the localized max key; it adds no state, so equality is AMathOp's
 * comparison plus a MaxOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class MaxOp extends AManyInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() { return Intl.intl("max"); }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MaxOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 101629395; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
