/*
 * Base class for HVAC components. It holds a string-keyed property map, an optional description
 * and one set of custom FDS properties, which it reports under the single record type HVAC.
 * Mutators call changedEvt so that listeners see edits: setDesc skips the event when the value is
 * unchanged, but setProp and setCustomFDSProps always fire it. For dependency handling, replacing
 * a referenced object is handed to a MultiKeyReplTask over the property map, updates return an
 * empty task, and subclasses can record map entries as weak dependencies through addDep.
 */
package eltabex.domain.hvac;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.evac.MultiKeyReplTask;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public abstract class HvacComponent extends NamedPyroObject
    implements IDirectDependent, ICustomFDSPropsContainer
{
    static final long serialVersionUID = 1L;
    
    // ---- vars ----
    
    protected Map<String, Object> d_props;
    private String d_desc = null;
    private CustomFDSProps d_customFDSProps;
    
    // ************************************************
    // public functions
    // ************************************************
    protected HvacComponent(String id)
    {
        super(id);
        d_props = new HashMap<String, Object>();
        // This field starts as the EMPTY instance rather than null, so getCustomFDSProps and
        // equals can use it without a null check.
        d_customFDSProps = CustomFDSProps.EMPTY;
    }
    
    public void setDesc(String desc)
    {
        if (theUtil.equal(desc, d_desc)) return;
        d_desc = desc;
        this.changedEvt();
    }
    
    public String getDesc()
    {
        return d_desc;
    }

    public boolean isPropDefined(String key)
    {
        // The key ID is reserved and must never be stored in the map; the assert checks this only
        // when assertions are enabled.
        assert !"ID".equals(key);
        return d_props.containsKey(key);
    }
    
    @SuppressWarnings("unchecked")
    public <T> T getProp(String key)
    {
        assert !"ID".equals(key);
        // The cast is unchecked, so a wrong expected type fails with ClassCastException where the
        // result is used. A missing key returns null.
        return (T) d_props.get(key);
    }
    
    public void setProp(String key, Object value)
    {
        assert !"ID".equals(key);
        d_props.put(key, value);
        this.changedEvt();
    }
    
    // ---- custom fds props ----

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes)
    {
        recTypes.add("HVAC");
    }

    @Override
    public CustomFDSProps getCustomFDSProps(String recType)
    {
        // The record type is ignored, so the same props come back for any type.
        return d_customFDSProps;
    }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props)
    {
        d_customFDSProps = props;
        this.changedEvt();
    }
    
    // ************************************************
    // IDirectDependent
    // ************************************************
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old,
            Set<T> objs)
    {
        // do nothing
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        return new MultiKeyReplTask(this, d_props, old, replacement);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        // do nothing
        return EmptyTask.INSTANCE;
    }
    
    /**Adds the obj at specified key to dep collection with weak link
     * 
     * @param deps
     * @param key
     */
    protected void addDep(DepList deps, String key)
    {
        Object obj = this.getProp(key);
        // A missing key gives null, which matches neither branch, so nothing is added. Values of
        // any other type are skipped as well.
        if (obj instanceof IPyroObject)
            deps.add(DLink.WEAK, (IPyroObject) obj);
        else if (obj instanceof Collection<?>)
            deps.add(DLink.WEAK, (Collection<IPyroObject>) obj);
    }
    
    // ************************************************
    // clone / equality
    // ************************************************
    
    private void readObject(ObjectInputStream in) throws IOException,
        ClassNotFoundException
    {
        in.defaultReadObject();
        // If the stream carries no value for this field, it is null after defaultReadObject.
        // Resetting it to EMPTY keeps the non-null rule that equals depends on.
        if (d_customFDSProps == null) d_customFDSProps = CustomFDSProps.EMPTY;
    }
    
    @Override
    public Object clone()
    {
        HvacComponent clone = (HvacComponent) super.clone();
        // the clone gets its own copy of the property map
        clone.d_props = (Map<String, Object>) (((HashMap<String, Object>) d_props).clone());
        return clone;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // The description takes no part in equality. The other object's custom props are read
        // through its getter.
        return obj instanceof HvacComponent && super.equals(obj)
                && d_props.equals(((HvacComponent) obj).d_props)
                && d_customFDSProps.equals(((HvacComponent) obj).getCustomFDSProps());
    }
}
