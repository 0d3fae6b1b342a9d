/*
 * Single-input math op labelled by the localized asin key; it adds no state, so equality is
 * AMathOp's comparison plus an ArcSinOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class ArcSinOp extends ASingleInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() { return Intl.intl("asin"); }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArcSinOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 257050541; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
