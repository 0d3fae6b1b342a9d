package eltabex.legacy_2012_1.domain.controls;

import eltabex.Intl;

/** An <tt>int</tt> comparison whose output is on if and only if its input value is greater than the specified value. */
public class IntGreaterThanOp extends AIntCompareOp
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs an <tt>IntGreaterThanOp</tt>.
     * 
     * @param   n
     *          The value to compare the input value against.
     */
    public IntGreaterThanOp(int n)
    {
        super(n);
    }

    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("greater"); }

    /** @see Object#equals(Object) */
    public boolean equals(Object obj)
    {
        // instanceof keeps other int comparisons, and DblGreaterThanOp with the same name, from
        // matching.
        return obj instanceof IntGreaterThanOp && super.equals(obj);
    }

    /** @see Object#hashCode() */
    public int hashCode()
    {
        // A kind-specific constant is added to the inherited hash.
        return super.hashCode() + 406642;
    }
}
