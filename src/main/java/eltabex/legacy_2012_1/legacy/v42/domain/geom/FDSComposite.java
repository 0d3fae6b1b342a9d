/*
 * Holds a named collection of geometry objects and turns it into a ModelComposite through the
 * inherited convert(), which adds every member to a new group named after d_name. Because
 * getMembers must return Collection<? extends IModelObj>, FDSObject has to be a subtype of
 * IModelObj.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.geom;

import java.util.Collection;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroManager;

public class FDSComposite extends APyroManager<IModelObj>
{

    static final long serialVersionUID = 1L;
    
    private String d_name;

    private Collection<FDSObject> d_members;

    /**
     * @return 所属するすべてのオブジェクトを返す。
     */
    @Override
    public Collection<? extends IModelObj> getMembers()
    {
        return d_members;
    }

    @Override
    protected Composite<IModelObj> newGroup()
    {
        return new ModelComposite(d_name);
    }
}
