/*
 * Groups Evho objects in a Composite whose default name is the localized "Evhos" text.
 */
package eltabex.legacy_2012_1.domain.evac;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

public class EvhoList extends Composite<Evho> {
    
    static final long serialVersionUID = -5227181148364752196L;

    public EvhoList() {
        this(Intl.intl("Evhos"));
    }

    public EvhoList(String name) { super(name, Evho.class); }
}
