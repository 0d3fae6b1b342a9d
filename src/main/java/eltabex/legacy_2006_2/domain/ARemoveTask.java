package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2006_2.thunderheadeng.gui.Mediator;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * This is an abstract base class for implementing tasks to remove entities from the view and place
 * them back in the model.  This removes the GUI indirection from the GUI packages so that
 * the model doesn't need to depend on the GUI.
 * <p>
 * 
 */
public abstract class ARemoveTask<E> implements Task {

	private final Set<? extends Mediator> d_mediators;
	private final Collection<E> d_toDelete;
	private final Collection<E> d_actuallyRemoved;

    /**
     * A subclass should implement this method to remove the chosen
     * entity from the view.
     * 
     * @return <code>true</code> if the object was removed.
     */
    protected abstract boolean remove(E e);

    /**
     * A subclass should implement this method to add the chosen
     * entity to the view.
     * 
     * @return <code>true</code> if the object was added.
     */
    protected abstract boolean add(E e);

	/**
	 * Creates a task object to manage removal of objects from
	 * a pyro object manager.
	 * 
	 * @param mediators optional mediators to pause/resume
	 * @param toDelete the collection of objects to delete
	 */
	public ARemoveTask(Set<? extends Mediator> mediators, Collection<E> toDelete) {
        // we copy just to make sure we have copies of collection elements
		d_toDelete = new ArrayList<E>(toDelete);
        // Only entities remove() accepted are kept, so undo re-adds just those.
        d_actuallyRemoved = new ArrayList<E>(toDelete.size());
		// Null mediators is allowed; pausing and resuming then do nothing.
		d_mediators = mediators;
	}

    public boolean canUndo() { return true; }

    public int getEst() { return Task.SHORT; }


	public void undo() {
		pauseUpdates();
		for (E e: d_actuallyRemoved) {
			add(e);
		}
        d_actuallyRemoved.clear();
		resumeUpdates();
	}

	public void run() {
		pauseUpdates();
		for (E e: d_toDelete) {
			// A false return leaves the entity out of undo.
			if (remove(e)) {
                d_actuallyRemoved.add(e);
            }
		}
		resumeUpdates();
	}

	/**
	 * Pause updates to the GUI.
	 */
	private void pauseUpdates() {
		// Every pause has a matching resume in run and undo, so mediators end each call unpaused.
		if (d_mediators != null) for(Mediator med: d_mediators) {
			med.pauseUpdates();
		}
	}

	/**
	 * Resume updates to the GUI.
	 */
	private void resumeUpdates() {
		if (d_mediators != null) for(Mediator med: d_mediators) {
			med.resumeUpdates();
		}
	}

}
