package eltabex.legacy_2012_1.domain.controls;

import eltabex.Intl;

/** An <tt>int</tt> comparison whose output is on if and only if its input value is not equal to the specified value. */
public class IntNotEqualOp extends AIntCompareOp
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs an <tt>IntNotEqualOp</tt>.
     * 
     * @param   n
     *          The value to compare the input value against.
     */
    public IntNotEqualOp(int n)
    {
        super(n);
    }

    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("not_equal_to"); }

    /** @see Object#equals(Object) */
    public boolean equals(Object obj)
    {
        // instanceof keeps IntEqualOp and other comparisons with the same value from counting as
        // equal.
        return obj instanceof IntNotEqualOp && super.equals(obj);
    }

    /** @see Object#hashCode() */
    public int hashCode()
    {
        // A kind-specific constant is added to the inherited hash.
        return super.hashCode() + 58079359;
    }
}
