package eltabex.legacy_2012_1.domain.output;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

/**
 * Composite for lists of {@link Isosurface} objects (ISOF records).
 */
public class IsosurfaceMgr extends Composite<Isosurface> {
    static final long serialVersionUID = 1L;

    public IsosurfaceMgr() {
        this(Intl.intl("Isosurfaces"));
    }

    public IsosurfaceMgr(final String name) {
        super(name, Isosurface.class);
    }

    /**
     * Returns the first isosurface, nested ones included, that follows the given quantity, or
     * null if there is none.
     */
    public Isosurface getIso(IQuantity msr) {
        // The flatten() order decides which one wins when several isosurfaces follow equal
        // quantities.
        for (Isosurface iso : flatten())
            if (iso.getQuantity().equals(msr))
                return iso;
        return null;
    }
}
