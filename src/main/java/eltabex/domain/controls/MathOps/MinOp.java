/*
 * Many-input math op labelled by the localized min key; it adds no state, so equality is AMathOp's
 * comparison plus a MinOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class MinOp extends AManyInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() { return Intl.intl("min"); }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MinOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 115338326; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
