/*
 * Single-input math op holding one percentile value q, which starts at 0.0 and is stored as given
 * with no range check; it takes part in both equals and hashCode.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class PercentileOp extends ASingleInputMathOp {
    static final long serialVersionUID = 1L;

    private double d_percentile;

    public double getPercentile() { return d_percentile; }
    public void setPercentile(double q) { d_percentile = q; }
    
    @Override
    public String getDefaultName() { return Intl.intl("percentile"); }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof PercentileOp && super.equals(obj) && d_percentile == ((PercentileOp)obj).d_percentile;
    }
    @Override
    public int hashCode() { return super.hashCode() - 927268416 + new Double(d_percentile).hashCode(); }
    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
