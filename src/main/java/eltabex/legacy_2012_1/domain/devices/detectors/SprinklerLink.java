/*
 * A point detector tied to one `SprinklerLinkModel` and drawn as a green vertex of size 10. It
 * takes part in dependency tracking by reporting its model as a strong link and keeping only
 * `SprinklerLinkModel` candidates for replacement. A replacement is carried out through a task
 * that calls `setModel`, so the change event fires. Equality compares the base detector state and
 * the models.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.Util;

@SuppressWarnings("serial")
public class SprinklerLink extends APointDetector
    implements IDirectDependent, Serializable {
    static final long serialVersionUID = 1L;

    public SprinklerLink(String name, SprinklerLinkModel desc, FreePointLoc loc) {
        super(name, loc);
        d_linkDesc = desc;
    }
    
    @Override
    public boolean equals(Object obj) {
        // The model is dereferenced here, so equality requires this link to hold a non-null model.
        return obj instanceof SprinklerLink && super.equals(obj)
                && d_linkDesc.equals(((SprinklerLink)obj).d_linkDesc);
    }
    
    public SprinklerLinkModel getModel() {
        return d_linkDesc;
    }
    
    public void setModel(SprinklerLinkModel link) {
        // No null check happens here, so a null model is only caught by the assertion in
        // `takeDepSnapshot` when assertions are enabled.
        d_linkDesc = link;
        changedEvt();
    }

// Begin IDirectDependent interface

    public void takeDepSnapshot(DepList deps) {
        assert d_linkDesc != null : "A sprinkler link must have a link description";
        // The model is the only dependency this link reports.
        deps.add(DLink.STRONG, d_linkDesc);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old,
                                                                  Set<T> objs) {
        // Candidates are filtered by type alone, and the old object is not used.
        Util.removeAllNotOfType(objs, SprinklerLinkModel.class);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // The match is by identity, and any other object gets null back.
        if(old == getModel()) {
            assert replacement != null;
            return new AReplaceRefTask<SprinklerLinkModel>(old, replacement) {
                @Override
                public void set(SprinklerLinkModel obj) {
                    setModel(obj);
                }
            };
        }
        return null;
    }

// End IDirectDependent interface
    
    private SprinklerLinkModel d_linkDesc;

    /**
     * One vertex style instance is shared by every sprinkler link.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(
            Color.GREEN, 10.0);

    @Override
    protected IPrimProps getPrimProps() {
        return s_primProps;
    }
}
