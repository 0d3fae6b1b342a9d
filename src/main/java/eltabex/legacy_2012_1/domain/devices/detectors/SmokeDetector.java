/*
 * A point detector tied to one `SmokeLinkModel` and drawn as a green vertex of size 10. It always
 * reports `isMixFracOnly` as true. The model is reported as a strong dependency, and replacement
 * candidates are filtered to `SmokeLinkModel` instances. A model replacement is carried out by a
 * task that calls `setModel`, which raises the change event. Equality requires equal base detector
 * state and equal models.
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
public class SmokeDetector extends APointDetector
    implements IDirectDependent, Serializable {
    static final long serialVersionUID = 1L;

    public SmokeDetector(String name, SmokeLinkModel model) {
        // Without a location, the detector gets a freshly constructed `FreePointLoc`.
        this(name, model, new FreePointLoc());
    }
    public SmokeDetector(String name, SmokeLinkModel model, FreePointLoc loc) {
        super(name, loc);
        d_model = model;
    }

    @Override
    public boolean isMixFracOnly() { return true; }

    @Override
    public boolean equals(Object obj) {
        // The model is dereferenced here, so equality needs a non-null model on this detector.
        return obj instanceof SmokeDetector && super.equals(obj)
            && d_model.equals( ((SmokeDetector) obj).d_model );
    }

    public SmokeLinkModel getModel() {
        return d_model;
    }

    public void setModel(SmokeLinkModel model) {
        assert d_model != null;
        d_model = model;
        changedEvt();
    }

// Begin IDirectDependent interface

    public void takeDepSnapshot(DepList deps) {
        assert d_model != null : "A SmokeDetector must have a model";
        // The model is the one dependency reported, as a strong link.
        deps.add(DLink.STRONG, d_model);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old,
                                                                  Set<T> objs) {
        // Whatever the old object is, candidates of any type other than `SmokeLinkModel` are
        // dropped.
        Util.removeAllNotOfType(objs, SmokeLinkModel.class);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // The identity check is against the field itself, and any other object gets null back, so
        // no task is created.
        if(old == d_model) {
            assert replacement != null;
            return new AReplaceRefTask<SmokeLinkModel>(old, replacement) {
                @Override
                public void set(SmokeLinkModel obj) {
                    setModel(obj);
                }
            };
        }
        return null;
    }

// End IDirectDependent interface

    private SmokeLinkModel d_model;

    /**
     * This vertex style is shared by all smoke detectors.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(
            Color.GREEN, 10.0);

    @Override
    protected IPrimProps getPrimProps() {
        return s_primProps;
    }
}
