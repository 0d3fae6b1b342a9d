/*
 * Two-input math op labelled by the localized divide key; it adds no state, so equality is
 * AMathOp's comparison plus a DivideOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class DivideOp extends ADualInputMathOp {
    static final long serialVersionUID = 1L;

    @Override
    public String getDefaultName() {return Intl.intl("divide");}
    @Override
    public boolean equals(Object obj) {
        return obj instanceof DivideOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 127063042; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
