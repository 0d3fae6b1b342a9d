package eltabex.domain.scenario;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * Keeps the model's scenarios in step with the model: enabled-state changes are recorded in the
 * active scenario, and deleted objects are dropped from every scenario.
 */
public class ScenariosCtrl implements IEventObserver, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not serialized, so attach must run again after the object is read back; until then update
     * has no model to read.
     */
    private transient PyroMod d_mod;

    /** Listens to the given model's events (again), after its data has been set or replaced. */
    public void attach(PyroMod mod) {
        // The observer is first taken off the previous model, so it listens to one model at a
        // time.
        if (d_mod != null)
            d_mod.getEvents().removeObserver(this);
        d_mod = mod;
        d_mod.getEvents().addObserver(this);
    }

    @Override
    public void update(Events events) {
        ScenarioList scenarios = d_mod.getScenarios();
        // Data being detached from (or not yet attached to) this model is left alone.
        if (scenarios == null || scenarios.getDomain() != d_mod)
            return;

        IEventRecord<IPyroObject> rec = events.getEvents(IPyroObject.class);
        if (!rec.isModified())
            return;

        // Objects removed and not put back in the same batch (a move re-adds them) are deleted.
        List<IPyroObject> deleted = new ArrayList<>();
        for (IPyroObject obj : rec.getRemovedObjs()) {
            if (obj.getDomain() != d_mod)
                deleted.add(obj);
        }
        if (!deleted.isEmpty()) {
            // Every scenario is cleaned, not only the active one, since any of them may hold a
            // status for a deleted object.
            for (Scenario scenario : scenarios.flatten())
                scenario.removeDeletedObjs(deleted);
        }

        Scenario active = scenarios.getActive();
        if (active == null)
            return;
        // Deletions are handled first, and added objects are recorded too, so a new object's state
        // counts as part of the active scenario.
        record(active, rec.getChangedObjs(PyroMod.EVT_ENABLED_CHANGED));
        record(active, rec.getAddedObjs());
    }

    private void record(Scenario active, Collection<IPyroObject> objs) {
        for (IPyroObject obj : objs) {
            // Objects no longer in this model, such as ones changed and then deleted in the same
            // batch, are not recorded.
            if (obj.getDomain() == d_mod)
                active.recordStatus(obj);
        }
    }
}
