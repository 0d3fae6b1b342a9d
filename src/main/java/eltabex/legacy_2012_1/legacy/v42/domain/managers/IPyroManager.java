package eltabex.legacy_2012_1.legacy.v42.domain.managers;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * マネージャのインタフェース
 */
public interface IPyroManager<V extends IPyroObject> extends Serializable
{
    /**
     * 現在のマネージャをCompositeへ変換します。
     */
    public Composite<V> convert();    
}
