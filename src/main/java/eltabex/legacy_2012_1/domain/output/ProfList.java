package eltabex.legacy_2012_1.domain.output;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * Composite for lists of {@link ProfRec} objects (PROF records).
 */
public class ProfList extends Composite<ProfRec> {
    static final long serialVersionUID = 1L;

    public ProfList() {
        this(Intl.intl("Profiles"));
    }

    public ProfList(final String name) {
        // The element class is given at run time as well as in the type parameter.
        super(name, ProfRec.class);
    }
}
