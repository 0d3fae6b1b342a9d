/*
 * Groups 3D volume slices under a localized default name, and can test whether a candidate slice
 * is equivalent to one already held, ignoring names.
 */
package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

import thunderheadeng.util.theUtil;

/**
 * Composite for lists of {@link VolumeSlice} objects.
 */
public class Slice3dList extends Composite<VolumeSlice>
{
    /** Serial id for Java serialization */
    private static final long serialVersionUID = 1;

    public Slice3dList()
    {
        this(Intl.intl("3D Slices"));
    }

    public Slice3dList(String name)
    {
        super(name, VolumeSlice.class);
    }

    public boolean isUnique(VolumeSlice slc)
    {
        // Flattens the composite into an array and asks whether any member isEquiv to slc. An
        // empty list therefore makes any slice unique.
        return !theUtil.containsEquiv(slc,
            theUtil.toArray(flatten(), VolumeSlice.class));
    }
}
