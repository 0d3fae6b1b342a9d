/*
 * Two-input math op labelled by the localized subtract key; it adds no state, so equality is
 * AMathOp's comparison plus a SubtractOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class SubtractOp extends ADualInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() {return Intl.intl("subtract"); }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof SubtractOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 183794486; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
