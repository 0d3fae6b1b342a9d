/*
 * Single-input math op labelled by the localized cos key; it adds no state, so equality is
 * AMathOp's comparison plus a CosOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class CosOp extends ASingleInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() { return Intl.intl("cos"); }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CosOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 77119676; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
