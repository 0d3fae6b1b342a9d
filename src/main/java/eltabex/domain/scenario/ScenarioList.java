package eltabex.domain.scenario;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * The model's scenarios, one of which is active. Activating a scenario sets the enabled state of
 * the objects it records (see {@link Scenario#activate}).
 */
public class ScenarioList extends Composite<Scenario> implements Serializable, IDirectDependent {
    /**
     * Only the version is fixed here; changing it makes previously serialized scenario lists
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Scenario d_active;

    public ScenarioList() {
        this(Intl.intl("Scenarios"));
    }

    public ScenarioList(String name) {
        super(name, Scenario.class);
    }

    /**
     * Adds the default scenario if the list has none of that name, and makes a scenario active if
     * none is.
     */
    public void addDefaults() {
        addDefault(new Scenario(Intl.intl("Default")));
        // An active scenario that is already set is kept; otherwise the first scenario in
        // flatten() order is taken, and a list that is still empty leaves none active.
        if (d_active == null && !flatten().isEmpty()) {
            d_active = flatten().iterator().next();
        }
    }

    public Scenario getActive() {
        return d_active;
    }

    /**
     * Makes the given scenario active: objects disabled only in the old one are enabled again and
     * the objects disabled in the new one are disabled.
     */
    public void setActive(Scenario scenario) {
        // Passing the scenario that is already active does nothing and posts no change event.
        if (scenario == d_active)
            return;
        assert scenario != null;
        pauseUpdates();
        // activate receives the old scenario so objects disabled only there can be enabled again;
        // what it returns becomes the active one.
        d_active = Scenario.activate(d_active, scenario);
        changedEvt(PyroMod.EVT_SCENARIO_CHANGED);
        resumeUpdates();
    }

    /** Undoable form of {@link #setActive}. */
    public Task taskSetActive(Scenario scenario) {
        // The currently active scenario is captured here as the value that undo puts back.
        return new AReplaceRefTask<Scenario>(getActive(), scenario) {
            @Override protected void set(Scenario obj) { setActive(obj); }
        };
    }

    /**
     * The active scenario must always be there: deleting it requires another scenario to take its
     * place.
     */
    @Override
    public void takeDepSnapshot(DepList deps) {
        if (d_active != null)
            deps.add(DLink.REQUIRED, d_active);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Only scenarios may stand in for the active one, since taskReplaceDep casts the
        // replacement to Scenario.
        objs.removeIf(obj -> !(obj instanceof Scenario));
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // Only the active scenario is a dependency, so any other object needs no replacement task.
        if (old != d_active)
            return null;
        return taskSetActive((Scenario) replacement);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // Changes inside the active scenario need no update of this list.
        return EmptyTask.INSTANCE;
    }
}
