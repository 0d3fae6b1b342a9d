/*
 * Groups Entr objects in a Composite whose default name is the localized "Entries" text.
 */
package eltabex.legacy_2012_1.domain.evac;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

public class EntrList extends Composite<Entr> {
    
    static final long serialVersionUID = -7205591569347058171L;

    public EntrList() {
        this(Intl.intl("Entries"));
    }

    public EntrList(String name) { super(name, Entr.class); }
}
