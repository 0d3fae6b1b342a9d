package eltabex.legacy_2012_1.domain.controls;

import eltabex.Intl;

/** A logic control whose output is on if at least one of its inputs is on. */
public class OrOp extends ALogicOp
{
    static final long serialVersionUID = 1L;

    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("or"); }

    /** @return <tt>true</tt> if fewer than two signals are combined, so the input passes through. */
    public boolean isNoop()
    {
        return getInputPin().getConnections().size() < 2;
    }

    /** @see Object#equals(Object) */
    public boolean equals(Object obj)
    {
        return obj instanceof OrOp && super.equals(obj);
    }

    /** @see Object#hashCode() */
    public int hashCode()
    {
        return super.hashCode() + 137567;
    }
}
