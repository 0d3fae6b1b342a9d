/*
 * Single-input math op labelled by the localized exp key; it adds no state, so equality is
 * AMathOp's comparison plus an ExpOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class ExpOp extends ASingleInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() { return Intl.intl("exp"); }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ExpOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 227449984; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
