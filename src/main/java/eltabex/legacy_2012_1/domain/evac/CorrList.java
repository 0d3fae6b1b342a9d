/*
 * Groups Corr objects in a Composite whose default name is the localized "Corridors" text.
 */
package eltabex.legacy_2012_1.domain.evac;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

public class CorrList extends Composite<Corr> {
    
    static final long serialVersionUID = 1L;

    public CorrList() {
        this(Intl.intl("Corridors"));
    }

    public CorrList(String name) { super(name, Corr.class); }
}
