package eltabex.legacy_2012_1.domain.controls;

import eltabex.Intl;

/** An <tt>int</tt> comparison whose output is on if and only if its input value is less than the specified value. */
public class IntLessThanOp extends AIntCompareOp
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs an <tt>IntLessThanOp</tt>.
     * 
     * @param   n
     *          The value to compare the input value against.
     */
    public IntLessThanOp(int n)
    {
        super(n);
    }

    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("less"); }

    /** @see Object#equals(Object) */
    public boolean equals(Object obj)
    {
        // instanceof keeps other int comparisons, and DblLessThanOp with the same name, from
        // matching.
        return obj instanceof IntLessThanOp && super.equals(obj);
    }

    /** @see Object#hashCode() */
    public int hashCode()
    {
        // A kind-specific constant is added to the inherited hash.
        return super.hashCode() + 137645455;
    }
}
