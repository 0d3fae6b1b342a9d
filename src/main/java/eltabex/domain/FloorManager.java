/*
 * Keeps the list of floors and tracks which one is active. setActive sends
 * EVT_ACTIVE_FLOOR_CHANGED to the old floor, the new floor and the manager, all within one
 * pause/resume batch. taskSetActive wraps that change in an undoable task. As a dependent, the
 * manager reports the active floor as a weak link, and replacing that floor moves the active
 * reference to the replacement.
 */
package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class FloorManager extends Composite<Floor> implements Serializable, IDirectDependent {
    private static final long serialVersionUID = 1; 

	/**
	 * Used only as a marker passed to changedEvt, so listeners can tell an active-floor switch
	 * apart from other changes.
	 */
	public static final Object EVT_ACTIVE_FLOOR_CHANGED = new Object();
	
	private Floor d_activeFloor;
	
	public FloorManager() {
		this(Intl.intl("Floors"));
	}
	public FloorManager(String name) {
		super(name, Floor.class);
    	}
	public void addDefaults() {
		addDefault(new Floor(Intl.intl("Default")));
	    }
	
	
	public Floor getActive() { return(d_activeFloor); }
	public void setActive(Floor floor) {
		if (floor == d_activeFloor) return;
		pauseUpdates();
		// The old floor is notified while it is still active and the new one after the swap, so
		// each sees the event against the state that concerns it.
		if (d_activeFloor != null) d_activeFloor.changedEvt(EVT_ACTIVE_FLOOR_CHANGED);
		d_activeFloor = floor;
		if (d_activeFloor != null) d_activeFloor.changedEvt(EVT_ACTIVE_FLOOR_CHANGED);
		changedEvt(EVT_ACTIVE_FLOOR_CHANGED);
		resumeUpdates();
		}
	public Task taskSetActive(Floor floor) {
	    // The old floor is captured when the task is created, not when it runs, so undo restores
	    // the floor that was active at that moment.
	    final Floor
	        oldFloor = getActive(),
	        newFloor = floor;
	    return new AReplaceRefTask<Floor>(oldFloor, newFloor) {
	        @Override protected void set(Floor obj) { setActive(obj); }
	        };
	    }
	
	@Override public void takeDepSnapshot(DepList deps) {
	    deps.add(DLink.WEAK, d_activeFloor);
	}
    @Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {}
    
    @Override public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    	// An identity check; null means no task is needed because the replaced object is not the
    	// active floor.
    	if (d_activeFloor != old) return null;
    	return taskSetActive((Floor)replacement);
    	}
	@Override public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes to the active floor need no action from the manager, so an empty task is
		// returned.
		return EmptyTask.INSTANCE;
		}
}
