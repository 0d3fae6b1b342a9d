/*
 * Two-input math op labelled by the localized power key; it adds no state, so equality is
 * AMathOp's comparison plus a PowerOp type check.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class PowerOp extends ADualInputMathOp{
    static final long serialVersionUID = 1L;
    
    @Override
    public String getDefaultName() {return Intl.intl("power");}
    @Override
    public boolean equals(Object obj) {
        return obj instanceof PowerOp && super.equals(obj);
    }
    @Override
    public int hashCode() { return super.hashCode() + 241388615; }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
