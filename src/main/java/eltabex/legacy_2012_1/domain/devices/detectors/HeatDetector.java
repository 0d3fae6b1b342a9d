/*
 * A point detector tied to one `HeatLinkModel` and drawn as a red vertex of size 10. For
 * dependency tracking it reports that model as a strong link and strips candidate replacements
 * down to `HeatLinkModel` instances. When asked to replace the model, it returns a task whose
 * `set` goes through `setModel`, so each replacement also raises the change event. Two heat
 * detectors are equal only when their base detector state and their models are both equal.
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
public class HeatDetector extends APointDetector
    implements IDirectDependent, Serializable {
    static final long serialVersionUID = 1L;

    public HeatDetector(String name, HeatLinkModel hld, FreePointLoc loc) {
        super(name, loc);
        // The constructor accepts the model unchecked, and a null is only caught later by the
        // assertions in `setModel` callers or `takeDepSnapshot`.
        d_link = hld;
    }
    
    @Override
    public boolean equals(Object obj) {
        // `equals` dereferences this detector's model, so it requires a non-null link.
        return obj instanceof HeatDetector && super.equals(obj)
                && d_link.equals(((HeatDetector)obj).d_link);
    }
    
    public HeatLinkModel getModel() {
        return d_link;
    }
    
    public void setModel(HeatLinkModel link) {
        // The assertion runs only when assertions are enabled, and otherwise a null model is
        // stored.
        assert link != null;
        d_link = link;
        changedEvt();
    }

// Begin IDirectDependent interface

    public void takeDepSnapshot(DepList deps) {
        assert d_link != null : "A Heat Detector must have a link";
        // The model is the only dependency this detector reports.
        deps.add(DLink.STRONG, d_link);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old,
                                                                  Set<T> objs) {
        // The old object is not consulted, and every candidate that is not a `HeatLinkModel` is
        // removed.
        Util.removeAllNotOfType(objs, HeatLinkModel.class);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // The match is by identity, and any other object yields null, meaning this detector has
        // nothing to replace for it.
        if(old == getModel()) {
            assert replacement != null;
            return new AReplaceRefTask<HeatLinkModel>(old, replacement) {
                @Override
                public void set(HeatLinkModel obj) {
                    setModel(obj);
                }
            };
        }
        return null;
    }

// End IDirectDependent interface
    
    private HeatLinkModel d_link;

    /**
     * A single vertex style is shared by every heat detector.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(
            Color.RED, 10.0);

    @Override
    protected IPrimProps getPrimProps() {
        return s_primProps;
    }
}
