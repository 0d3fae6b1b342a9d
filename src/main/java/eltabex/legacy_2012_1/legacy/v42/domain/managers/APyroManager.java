/*
 * Base for the managers: convert() asks the subclass for an empty group through newGroup(), then
 * adds everything from getMembers(), so a subclass supplies only these two methods. The order
 * matters, because a group must exist before members can be added.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.managers;

import java.util.Collection;

import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * マネージャの抽象基底クラス
 */
public abstract class APyroManager<V extends IPyroObject> extends APyroObject implements IPyroManager<V> 
{
    static final long serialVersionUID = 1L;

    /**
     * @return 新しい群を返す
     */
    protected abstract Composite<V> newGroup();
    
    /**
     * @return 所属するすべてのオブジェクトを返す。
     */
    public abstract Collection<? extends V> getMembers();

    /**
     * 現在のマネージャをCompositeへ変換します。
     */
    @Override
    public Composite<V> convert()
    {
        // Each subclass shown builds a new group here, so each call returns a separate Composite.
        Composite<V> group = newGroup();
        group.addAll(getMembers());
        
        return group;        
    }
}
