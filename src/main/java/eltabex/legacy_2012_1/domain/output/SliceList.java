/*
 * Holds Slice items in a Composite, and the no-argument constructor names the list with
 * Intl.intl("Slices").
 */
package eltabex.legacy_2012_1.domain.output;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * a list of solution slices
 * 
 */
public class SliceList extends Composite<Slice> {
    static final long serialVersionUID = 1L;

    public SliceList() {
        this(Intl.intl("Slices"));
    }

    public SliceList(final String name) {
        super(name, Slice.class);
    }
}
