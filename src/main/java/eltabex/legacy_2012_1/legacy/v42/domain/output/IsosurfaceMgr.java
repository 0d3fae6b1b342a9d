/*
 * Supplies the same-named IsosurfaceMgr from the domain package as the target group, so the
 * inherited convert() copies the set of isosurfaces into it.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroSet;

public class IsosurfaceMgr extends APyroSet<Isosurface> 
{
    static final long serialVersionUID = 1L;
   
    @Override
    protected Composite<Isosurface> newGroup()
    {
        return new eltabex.legacy_2012_1.domain.output.IsosurfaceMgr();
    }

}
