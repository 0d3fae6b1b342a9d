/*
 * Serves its stored set as the members that the base convert() adds to the new group, so equal
 * elements reach it only once.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.managers;

import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;

public abstract class APyroSet<T extends IPyroObject> extends APyroManager<T>
{

    static final long serialVersionUID = 1L;

    private Set<T> d_objs;

    @Override
    public Collection<? extends T> getMembers()
    {
        return d_objs;
    }
}
