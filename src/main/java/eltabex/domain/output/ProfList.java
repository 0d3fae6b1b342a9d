package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * Composite for lists of {@link ProfRec} objects (PROF records).
 */
public class ProfList extends Composite<ProfRec>
{
    /** Serial id for Java serialization */
    static final long serialVersionUID = 1;

    public ProfList()
    {
        // The default name is localized through Intl; the other constructor takes any name.
        this(Intl.intl("Profiles"));
    }

    public ProfList(String name)
    {
        super(name, ProfRec.class);
    }
}
