package eltabex.legacy_2012_1.legacy.v28.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroList;

/**
 * Isosurface list as saved before file version 28. Its members are already converted when it is
 * read, so convert() only moves them into the current group.
 */
public class IsosurfaceMgr extends APyroList<Isosurface>
{
    static final long serialVersionUID = 1L;

    @Override
    protected Composite<Isosurface> newGroup()
    {
        // The group holds current isosurfaces, not this legacy type.
        return new eltabex.legacy_2012_1.domain.output.IsosurfaceMgr();
    }
}
