/*
 * Smoke detector that measures chamber obscuration, with its response coming from a SmokeLinkModel
 * held as a strong dependency. Swapping the model goes through a replacement task that calls
 * setModel. Changes within the model need no work here, and it draws as a green vertex.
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

public class SmokeDetector extends APointDetector
                           implements IDirectDependent, Serializable
{
    static final long serialVersionUID = 1L;

    private SmokeLinkModel d_model;

    public SmokeDetector(String name, SmokeLinkModel model)
    {
        // Places the detector at a freshly constructed FreePointLoc.
        this(name, model, new FreePointLoc());
    }

    public SmokeDetector(String name, SmokeLinkModel model, FreePointLoc loc)
    {
        super(name, loc);
        d_model = model;
    }

    @Override public boolean equals(Object obj)
    {
        return obj instanceof SmokeDetector &&
               super.equals(obj) &&
               d_model.equals(((SmokeDetector)obj).d_model);
    }

    @Override protected IQuantity getQuantity()
    {
        // This is called from the superclass constructor before d_model is assigned, so it creates
        // the quantity without touching instance fields.
        return Quantity.CHAMBER_OBSCURATION.create();
    }

    public SmokeLinkModel getModel() { return d_model; }

    public void setModel(SmokeLinkModel model)
    {
        assert d_model != null;

        d_model = model;
        changedEvt();
    }

    public void takeDepSnapshot(DepList deps)
    {
        assert d_model != null:"A SmokeDetector must have a model";

        deps.add(DLink.STRONG, d_model);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old,
            Set<T> objs)
    {
        Util.keepIfNullOr(objs, SmokeLinkModel.class);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        // The comparison is by identity: only the current model can be replaced, and other objects
        // return null.
        if (old == d_model)
        {
            assert replacement != null;

            return new AReplaceRefTask<SmokeLinkModel>(old, replacement) {
                public void set(SmokeLinkModel obj) { setModel(obj); }
            };
        }
        else
        {
            return null;
        }
    }

    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        // Changes inside the smoke model require nothing from this detector.
        return EmptyTask.INSTANCE;
    }

    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.green, 10.0);
    /**
     * A single shared props instance serves every SmokeDetector.
     */
    protected IPrimProps getPrimProps() { return s_primProps; }
}
