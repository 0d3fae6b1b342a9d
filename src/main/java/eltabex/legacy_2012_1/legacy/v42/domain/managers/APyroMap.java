/*
 * Keeps its members in a map and serves the map's values, not its keys, as the members that the
 * base convert() adds to the new group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.managers;

import java.util.Collection;
import java.util.Map;

import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * Mapマネージャの抽象クラス
 */
public abstract class APyroMap<K, T extends IPyroObject> extends APyroManager<T>
{

    static final long serialVersionUID = 1L;

    private Map<K, T> d_map;

    private boolean d_shallowClone;

    @Override
    public Collection<? extends T> getMembers()
    {
        return d_map.values();
    }
}
