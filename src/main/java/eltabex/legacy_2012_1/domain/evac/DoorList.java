/*
 * Groups Door objects in a Composite, named by default with the localized "Doors" text.
 */
package eltabex.legacy_2012_1.domain.evac;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

public class DoorList extends Composite<Door> {
    
    static final long serialVersionUID = 1L;

    public DoorList() {
        this(Intl.intl("Doors"));
    }

    public DoorList(String name) { super(name, Door.class); }
}
