/*
 * Single-input math op that carries four tuning values, a target and proportional, integral and
 * derivative gains, each starting at 0.0 and settable to any double.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class PIDControllerOp extends ASingleInputMathOp {
    static final long serialVersionUID = 1L;
    
    private double  d_targetValue,
                    d_propGain,
                    d_intGain,
                    d_derivGain;
    
    /**
     * Plain setter with no range check; the stored value feeds equals directly.
     */
    public void setTargetValue(double value) { d_targetValue = value; }
    public double getTargetValue() { return d_targetValue; }
    
    public void setProportionalGain(double value) { d_propGain = value; }
    public double getProportionalGain() { return d_propGain; }

    public void setIntegralGain(double value) { d_intGain = value; }
    public double getIntegralGain() { return d_intGain; }

    public void setDerivativeGain(double value) { d_derivGain = value; }
    public double getDerivativeGain() { return d_derivGain; }

    @Override
    public String getDefaultName() {return Intl.intl("pid");}
    @Override
    public boolean equals(Object obj) {
        // The type check comes first, so the cast below cannot fail.
        if (!(obj instanceof PIDControllerOp)) { return false; }
        PIDControllerOp pidC = (PIDControllerOp) obj;
        // The target value is compared along with the gains, so controllers that differ only in
        // target are not equal.
        return super.equals(obj) && d_targetValue == pidC.d_targetValue && d_propGain==pidC.d_propGain && d_derivGain == pidC.d_derivGain && d_intGain == pidC.d_intGain;
    }
    /**
     * The target is left out of the hash, so controllers that differ only in target share a hash
     * yet still compare unequal, which keeps the hash consistent with equals.
     */
    @Override
    public int hashCode() { return super.hashCode() + 148135147 + new Double(d_propGain).hashCode() + new Double(d_intGain).hashCode() + new Double(d_derivGain).hashCode(); }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
