package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.quantity.IQuantity;

/**
 * Composite for lists of {@link Isosurface} objects (ISOF records).
 */
public class IsosurfaceMgr extends Composite<Isosurface>
{
    /** Serial id for Java serialization */
    static final long serialVersionUID = 1;

    public IsosurfaceMgr()
    {
        this(Intl.intl("Isosurfaces"));
    }

    public IsosurfaceMgr(String name)
    {
        super(name, Isosurface.class);
    }

    /**
     * Returns the first isosurface, nested ones included, that follows the given quantity, or
     * null if there is none.
     */
    public Isosurface getIso(IQuantity msr)
    {
        // Matches with equals, so an ObjectQuantity matches only one with the same objects in the
        // same order; the first match in flatten order wins, and a null msr finds nothing.
        for (Isosurface iso : flatten())
            if (iso.getQuantity().equals(msr))
                return iso;
        return null;
    }
}
