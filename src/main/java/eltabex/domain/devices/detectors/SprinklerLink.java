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

/**
 * Point detector driven by a sprinkler link model; it draws as a green vertex, the same as
 * SmokeDetector. The model is a strong dependency and must be non-null.
 */
public class SprinklerLink extends APointDetector
                           implements IDirectDependent, Serializable
{
    static final long serialVersionUID = 1L;

    private SprinklerLinkModel d_linkDesc;

    public SprinklerLink(String name, SprinklerLinkModel desc, FreePointLoc loc)
    {
        super(name, loc);
        // desc must be non-null: equals calls its equals, and takeDepSnapshot asserts it.
        d_linkDesc = desc;
    }

    @Override public boolean equals(Object obj)
    {
        // The model is compared by its own equals, so two links with equal models and equal base
        // fields are equal.
        return obj instanceof SprinklerLink &&
               super.equals(obj) &&
               d_linkDesc.equals(((SprinklerLink)obj).d_linkDesc);
    }

    @Override protected IQuantity getQuantity()
    {
        return Quantity.SPRINKLER_LINK_TEMPERATURE.create();
    }

    public SprinklerLinkModel getModel() { return d_linkDesc; }

    public void setModel(SprinklerLinkModel link)
    {
        // The model is required; a link never has its model cleared through here.
        assert link != null;

        d_linkDesc = link;
        changedEvt();
    }

    public void takeDepSnapshot(DepList deps)
    {
        assert d_linkDesc != null : "A sprinkler link must have a link description";
        // STRONG, so deleting the model deletes this link.
        deps.add(DLink.STRONG, d_linkDesc);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        // Only null or SprinklerLinkModel entries may replace the description.
        Util.keepIfNullOr(objs, SprinklerLinkModel.class);
    }

    /**
     * Returns a task only when old is this link's current model. Any other object gets null.
     */
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        // Identity check: only the current model object is replaced.
        if (old == getModel())
        {
            // A strong link is deleted along with its model, so a replacement must be given here.
            assert replacement != null;

            return new AReplaceRefTask<SprinklerLinkModel>(old, replacement) {
                // setModel fires a change event on every swap.
                public void set(SprinklerLinkModel obj) { setModel(obj); }
            };
        }
        return null;
    }

    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        // The link reads the model when needed, so model changes need no update here.
        return EmptyTask.INSTANCE;
    }

    /**
     * The same green vertex as SmokeDetector, shared by all links.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.GREEN, 10.0);
    protected IPrimProps getPrimProps() { return s_primProps; }
}
