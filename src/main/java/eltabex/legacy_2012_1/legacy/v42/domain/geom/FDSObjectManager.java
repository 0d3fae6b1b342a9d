/*
 * Wraps the root of an FDS object tree and hands it out as a Composite. During deserialization,
 * readObject first restores the fields, then replaces a root from a stream older than version 31
 * with its converted form, so convert() only needs to cast the root.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.geom;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.IPyroManager;

/**
 * FDSオブジェクトマネージャ
 */
public class FDSObjectManager<T extends FDSObject> implements IPyroManager<FDSObject>
{

    static final long serialVersionUID = 1L;

    private Object d_root;

    private Class<T> d_type;

    private boolean d_deep;

    @SuppressWarnings("unchecked")
    @Override
    public Composite<FDSObject> convert()
    {
        assert d_root != null;
        return (Composite<FDSObject>) d_root;
    }
    
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // Must run first: it fills d_root, which the version branch below reads and replaces.
        stream.defaultReadObject();
        
        int version = EltaBexObjectInputStream.getVersion(stream);
        
        // 旧形式のルートを現在のCompositeへ変換する
        if (version < 31)
        {
            // Only checked when assertions are enabled; otherwise the cast below throws
            // ClassCastException for a root of another type.
            assert d_root instanceof  eltabex.legacy_2012_1.legacy.v31.domain.geom.FDSComposite;
            
            eltabex.legacy_2012_1.legacy.v31.domain.geom.FDSComposite old = (eltabex.legacy_2012_1.legacy.v31.domain.geom.FDSComposite) d_root;
            d_root = old.convert();
        }
    }
}
