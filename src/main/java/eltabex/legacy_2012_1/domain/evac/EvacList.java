/*
 * Groups Evac objects in a Composite whose default name is the localized "Evacs" text.
 */
package eltabex.legacy_2012_1.domain.evac;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

public class EvacList extends Composite<Evac> {
    
    static final long serialVersionUID = -7807143386192800391L;

    public EvacList() {
        this(Intl.intl("Evacs"));
    }

    public EvacList(String name) { super(name, Evac.class); }
}
