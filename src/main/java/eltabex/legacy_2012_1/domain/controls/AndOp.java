package eltabex.legacy_2012_1.domain.controls;

import eltabex.Intl;

/** A logic control whose output is on if and only if all of its inputs are on. */
public class AndOp extends ALogicOp
{
    static final long serialVersionUID = 1L;

    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("and"); }

    /** @return <tt>true</tt> if fewer than two signals are combined, so the input passes through. */
    public boolean isNoop()
    {
        // Counts connections: a lone input ANDed with nothing is itself, and zero inputs count
        // too.
        return getInputPin().getConnections().size() < 2;
    }

    /** @see Object#equals(Object) */
    public boolean equals(Object obj)
    {
        return obj instanceof AndOp && super.equals(obj);
    }

    /** @see Object#hashCode() */
    public int hashCode()
    {
        // A constant offset keeps AndOp hashes apart from other control kinds.
        return super.hashCode() + 54851981;
    }
}
