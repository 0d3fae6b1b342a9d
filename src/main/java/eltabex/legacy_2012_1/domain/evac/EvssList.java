/*
 * Groups Evss objects in a Composite whose default name is the localized "Evss" text.
 */
package eltabex.legacy_2012_1.domain.evac;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

public class EvssList extends Composite<Evss> {
    
    static final long serialVersionUID = -3700972255606501817L;

    public EvssList() {
        this(Intl.intl("Evss"));
    }

    public EvssList(String name) { super(name, Evss.class); }
}
