/*
 * Groups 2D planar slices under a localized default name and tests whether a candidate is
 * equivalent to any member. It also repairs the element type when reading older streams.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.util.theUtil;

/**
 * Composite for lists of {@link PlanarSlice} objects.
 */
public class SliceList extends Composite<PlanarSlice>
{
    /** Serial id for Java serialization */
    static final long serialVersionUID = 1;

    public SliceList()
    {
        this(Intl.intl("2D Slices"));
    }

    public SliceList(String name)
    {
        super(name, PlanarSlice.class);
    }

    public boolean isUnique(PlanarSlice slc)
    {
        // Uniqueness uses isEquiv, so a candidate that differs only in name from an existing slice
        // is not unique.
        return !theUtil.containsEquiv(slc, 
            theUtil.toArray(flatten(), PlanarSlice.class));
    }
    
    /**
     * Runs after the composite's fields are restored. For streams whose stored version number is
     * below 100, the element type is set again to PlanarSlice.
     */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (EltaBexObjectInputStream.getVersion(in) < 100)
            legacySetType(PlanarSlice.class);
    }
}
