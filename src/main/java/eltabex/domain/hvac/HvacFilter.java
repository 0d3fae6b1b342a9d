package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * HVAC filter. Its flow loss is either linear in the loading (CLEAN_LOSS, LOSS) or a custom ramp
 * over the loading. Species are filtered with the parallel lists SPEC_ID, EFFICIENCY, LOADING and
 * LOADING_MULTIPLIER, one entry per species.
 */
public class HvacFilter extends HvacComponent implements IHvacObject
{
    private static final long serialVersionUID = 1L;

    // ---- props ----
    public static final String OPT_LOSS_RAMP = "opt_loss_ramp";

    /** Keys of the per-species lists, all indexed alike. */
    private static final String[] SPEC_KEYS = {"SPEC_ID", "EFFICIENCY", "LOADING", "LOADING_MULTIPLIER"};

    /**
     * Values of OPT_LOSS_RAMP. New filters start as LINEAR.
     */
    public enum LossModel
    {
        LINEAR, CUSTOM
    }

    /**
     * Custom flow loss: a ramp over the total loading.
     */
    public static final VariantProfile FUNC_PROF = new VariantProfile(
            new DefRampProfile(Intl.intl("Custom"), UnitSystem.UNITLESS, DefRampProfile.Input.MASS));

    // ---- vars ----

    private Variant d_customLoss;

    // ************************************************
    // public functions
    // ************************************************

    public HvacFilter(String id)
    {
        super(id);
        HvacFilter.setDefaults(this);
        d_customLoss = FUNC_PROF.getDefault();
    }

    public static void setDefaults(HvacFilter obj)
    {
        obj.setProp("TYPE_ID", "FILTER");
        obj.setProp("CLEAN_LOSS", new UnitDouble(0.0, Unit.ONE));
        obj.setProp("LOSS", Arrays.asList(new UnitDouble(0.0, Unit.ONE)));
        // All four per-species lists start empty, so they start with the same length of zero.
        for (String key : SPEC_KEYS)
            obj.setProp(key, Collections.emptyList());
        obj.setProp(OPT_LOSS_RAMP, LossModel.LINEAR);
    }

    /**
     * @return the custom flow loss ramp, used with {@link LossModel#CUSTOM}.
     */
    public Variant getCustomLoss()
    {
        return d_customLoss;
    }

    public void setCustomLoss(Variant val)
    {
        if (theUtil.equal(d_customLoss, val)) return;
        d_customLoss = val;
        this.changedEvt();
    }

    @Override
    public void takeDepSnapshot(DepList deps)
    {
        // Only the species are dependencies, so replacing or removing a species goes through
        // taskReplaceDep.
        addDep(deps, "SPEC_ID");
    }

    /**
     * A species may only be replaced by another species not yet filtered here, or removed.
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        if (old instanceof ExSpec) {
            // Species already in SPEC_ID are then dropped, so no species appears twice. That also
            // drops old itself.
            Util.keepIfNullOr(objs, ExSpec.class);
            objs.removeAll(getSpecs());
        }
    }

    @Override
    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement)
    {
        // Replacing anything other than a species uses the inherited behaviour.
        if (!(old instanceof ExSpec))
            return super.taskReplaceDep(old, replacement);

        // The species lists are swapped as a whole, so undo restores them exactly, also after a
        // removal.
        return new AUndoableTask()
        {
            private List<List<Object>> d_before;

            @Override
            public void run()
            {
                // These are two separate copies: d_before stays untouched for undo while after is
                // edited.
                d_before = getSpecLists();
                List<List<Object>> after = getSpecLists();
                // The index comes from SPEC_ID. Only the first occurrence is changed, and when old
                // is absent the lists are written back unchanged.
                int ix = after.get(0).indexOf(old);
                if (ix >= 0) {
                    if (replacement != null) {
                        after.get(0).set(ix, replacement);
                    } else {
                        // The per-species values go with the species; a shorter list keeps the
                        // entries it has.
                        for (List<Object> list : after) {
                            if (ix < list.size())
                                list.remove(ix);
                        }
                    }
                }
                // All four props are rewritten, even when nothing changed.
                setSpecLists(after);
            }

            @Override
            public void undo()
            {
                // Relies on run having filled d_before first.
                setSpecLists(d_before);
            }
        };
    }

    // ************************************************
    // private functions
    // ************************************************

    @SuppressWarnings("unchecked")
    private List<ExSpec> getSpecs()
    {
        // The cast is unchecked. A wrong element type fails only when an element is used as an
        // ExSpec.
        return (List<ExSpec>) getProp("SPEC_ID");
    }

    /**
     * @return copies of the per-species lists, in the order of SPEC_KEYS.
     */
    private List<List<Object>> getSpecLists()
    {
        List<List<Object>> lists = new ArrayList<>(SPEC_KEYS.length);
        // Each prop must be a Collection. The copies let callers edit them without touching the
        // stored props.
        for (String key : SPEC_KEYS)
            lists.add(new ArrayList<Object>((Collection<?>) getProp(key)));
        return lists;
    }

    private void setSpecLists(List<List<Object>> lists)
    {
        // The four writes happen between pauseUpdates and resumeUpdates, so the lists are updated
        // as a group.
        pauseUpdates();
        // Fresh copies are stored, so the props never share a list with d_before or after.
        for (int m = 0; m < SPEC_KEYS.length; m++)
            setProp(SPEC_KEYS[m], new ArrayList<Object>(lists.get(m)));
        resumeUpdates();
    }

    // ************************************************
    // clone / equals
    // ************************************************

    @Override
    public Object clone()
    {
        HvacFilter clone = (HvacFilter) super.clone();
        // The custom loss ramp is deep copied. The props are handled by the superclass clone.
        clone.d_customLoss = d_customLoss.clone();
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Beyond the inherited state, only the custom loss ramp is compared.
        return obj == this
                || (obj instanceof HvacFilter && super.equals(obj)
                        && theUtil.equal(d_customLoss, ((HvacFilter) obj).d_customLoss));
    }
}
