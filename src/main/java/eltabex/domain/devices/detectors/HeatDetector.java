/*
 * Heat detector that measures link temperature, with its response described by a HeatLinkModel
 * held as a strong dependency. The dependency hooks let the model be swapped through a replacement
 * task, while changes inside the model need no work here. It draws as a red vertex.
 */
package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class HeatDetector extends APointDetector
                          implements IDirectDependent, Serializable
{
    static final long serialVersionUID = 1L;

    private HeatLinkModel d_link;

    public HeatDetector(String name, HeatLinkModel link, FreePointLoc loc)
    {
        super(name, loc);
        d_link = link;
    }

    @Override public boolean equals(Object obj)
    {
        return obj instanceof HeatDetector &&
               super.equals(obj) &&
               d_link.equals(((HeatDetector)obj).d_link);
    }

    @Override protected IQuantity getQuantity()
    {
        // A new quantity is created on each call. This runs from the superclass constructor before
        // d_link is set, so it must not use that field.
        return Quantity.LINK_TEMPERATURE.create();
    }

    public HeatLinkModel getModel() { return d_link; }

    public void setModel(HeatLinkModel link)
    {
        assert link != null;

        d_link = link;
        changedEvt();
    }

    public void takeDepSnapshot(DepList deps)
    {
        assert d_link != null:"A Heat Detector must have a link";

        deps.add(DLink.STRONG, d_link);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old,
            Set<T> objs)
    {
        Util.keepIfNullOr(objs, HeatLinkModel.class);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        // Only the current link can be replaced; any other object yields null. The task calls
        // setModel, so a change event fires.
        if (old == getModel())
        {
            assert replacement != null;

            return new AReplaceRefTask<HeatLinkModel>(old, replacement) {
                public void set(HeatLinkModel obj) { setModel(obj); }
            };
        }
        else
        {
            return null;
        }
    }

    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        // Changes inside the link model need no update to this detector.
        return EmptyTask.INSTANCE;
    }

    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.red, 10.0);
    protected IPrimProps getPrimProps() { return s_primProps; }
}
