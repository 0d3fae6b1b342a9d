/*
 * Single-input math op labelled by the localized acos key; it adds no state, so equality is
 * AMathOp's comparison plus an ArcCosOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class ArcCosOp extends ASingleInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() { return Intl.intl("acos"); }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArcCosOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 192143887; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
