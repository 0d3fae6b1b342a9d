/*
 * Serves its stored list, duplicates included, as the members that the base convert() adds to the
 * new group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.managers;

import java.util.List;

import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * 配列マネージャ
 */
public abstract class APyroList<T extends IPyroObject> extends APyroManager<T>
{

    static final long serialVersionUID = 1L;

    private List<T> d_list;

    /**
     * Deserialization does not run this initializer, so the value comes from the stream, or is 0
     * if the stream lacks the field.
     */
    private int d_cacheThreshold = 32;

    private boolean d_cacheData = true;

    private boolean d_uniqueElementsOnly;

    @Override
    public List<T> getMembers()
    {
        return d_list;
    }
}
