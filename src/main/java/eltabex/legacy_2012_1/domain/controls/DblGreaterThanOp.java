package eltabex.legacy_2012_1.domain.controls;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/** A <tt>double</tt> comparison whose output is on if and only if its input value is greater than the specified value. */
public class DblGreaterThanOp extends ADblCompareOp
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs a <tt>DblGreaterThanOp</tt>.
     * 
     * @param   n
     *          The value to compare the input value against.
     */
    public DblGreaterThanOp(UnitDouble n)
    {
        super(n);
    }

    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("greater"); }

    /** @see Object#equals(Object) */
    public boolean equals(Object obj)
    {
        // instanceof keeps a DblLessThanOp with the same value and name from counting as equal.
        return obj instanceof DblGreaterThanOp && super.equals(obj);
    }

    /** @see Object#hashCode() */
    public int hashCode()
    {
        // A kind-specific constant is added to the inherited hash, distinct from DblLessThanOp's.
        return super.hashCode() + 53780365;
    }
}
