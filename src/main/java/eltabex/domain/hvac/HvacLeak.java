/*
 * Models a leak between two vents as an HVAC component whose settings all live in the inherited
 * property map. Typed getters cast those properties back to their types. Setters go through
 * updateProp. The dependency hooks track both vent references, replace either one, and treat any
 * change to a vent as a geometry change of the leak.
 */
package eltabex.domain.hvac;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

public class HvacLeak extends HvacComponent implements IHvacObject {

    private static final long serialVersionUID = 1L;

    public HvacLeak(String id) {
        super(id);
        setDefaults(this);
    }

    /**
     * Starts a leak with no vents, zero area, enthalpy off and a dimensionless loss of 1.
     */
    public static void setDefaults(HvacLeak obj) {
        obj.setProp("TYPE_ID", "LEAK");
        obj.setProp("VENT_ID", null);
        obj.setProp("VENT2_ID", null);
        obj.setProp("AREA", SIUS.newud(0.0, UnitSystem.AREA));
        obj.setProp("LEAK_ENTHALPY", false);
        // LOSS is stored as a one-element list, and getLoss and setLoss read and write element 0
        // of that list.
        obj.setProp("LOSS", Arrays.asList(new UnitDouble(1, Unit.ONE)));
    }

    public Vent getVent1() {
        return (Vent) getProp("VENT_ID");
    }

    public Vent getVent2() {
        return (Vent) getProp("VENT2_ID");
    }

    public UnitDouble getLeakArea() {
        return (UnitDouble) getProp("AREA");
    }

    public boolean isEnthalpyCalc() {
        return (Boolean) getProp("LEAK_ENTHALPY");
    }

    /**
     * Throws if LOSS holds an empty list, because index 0 is read without a size check.
     */
    public UnitDouble getLoss() {
        return (UnitDouble) ((List) getProp("LOSS")).get(0);
    }

    public void setVent1(Vent v) {
        updateProp("VENT_ID", v);
    }

    public void setVent2(Vent v) {
        updateProp("VENT2_ID", v);
    }

    public void setLeakArea(UnitDouble area) {
        updateProp("AREA", area);
    }

    public void setEnthalpy(boolean isEnthalpy) {
        updateProp("LEAK_ENTHALPY", isEnthalpy);
    }

    public void setLoss(UnitDouble loss) {
        // The loss is wrapped in a fixed-size one-element list so it keeps the shape that getLoss
        // expects.
        updateProp("LOSS", Arrays.asList(new UnitDouble[] {loss}));
    }

    /**
     * Each single-property setter runs setProp inside one pauseUpdates/resumeUpdates pair.
     */
    private void updateProp(String key, Object value) {
        pauseUpdates();
        setProp(key, value);
        resumeUpdates();
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        // Both vent slots are registered, so replacing or changing either vent reaches this leak.
        addDep(deps, "VENT_ID");
        addDep(deps, "VENT2_ID");
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Filters replacement candidates with Util.keepIfNullOr against Vent, whichever vent is
        // being replaced.
        Util.keepIfNullOr(objs, Vent.class);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (old instanceof Vent) {
            return new AReplaceRefTask<Vent>(old, replacement) {
                protected void set(Vent obj) {
                    // Slot 1 is tested first, so if the same vent fills both slots, only slot 1 is
                    // repointed.
                    if (old.equals(getVent1())) {
                        setVent1(obj);
                    } else if (old.equals(getVent2())) {
                        setVent2(obj);
                    } else assert false;
                };
            };
        }
        return super.taskReplaceDep(old, replacement);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // A change to any vent maps to a geometry-changed task for the leak. Other dependencies
        // fall back to the superclass.
        if (!(dep instanceof Vent)) return super.taskUpdateDep(dep, changes);
        return GeomUtil.taskChanged(this);
    }
}
