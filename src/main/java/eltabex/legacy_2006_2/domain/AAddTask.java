package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2006_2.thunderheadeng.gui.Mediator;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * This is an abstract base class for implementing tasks that add entities; undoing it removes
 * the entities that were actually added.
 */
public abstract class AAddTask<E> implements Task {

	private final Set<? extends Mediator> d_mediators;
	private final Collection<E> d_toAdd;
	private final Collection<E> d_actuallyAdded;

	/**
	 * @return <code>true</code> if the object was added.
	 */
	protected abstract boolean add(E e);

	/**
	 * @return <code>true</code> if the object was removed.
	 */
	protected abstract boolean remove(E e);

	/**
	 * @param mediators optional mediators to pause/resume
	 * @param toAdd the collection of objects to add
	 */
	public AAddTask(Set<? extends Mediator> mediators, Collection<E> toAdd) {
		// The input is copied, so later changes to the caller's collection do not change what run
		// adds.
		d_toAdd = new ArrayList<E>(toAdd);
		d_actuallyAdded = new ArrayList<E>(toAdd.size());
		d_mediators = mediators;
	}

	public boolean canUndo() { return true; }

	public int getEst() { return Task.SHORT; }

	/**
	 * Only entities recorded by run are removed. The return value of remove is not checked.
	 */
	public void undo() {
		pauseUpdates();
		for (E e: d_actuallyAdded) {
			remove(e);
		}
		// Cleared so a second undo removes nothing; a later run refills it.
		d_actuallyAdded.clear();
		resumeUpdates();
	}

	public void run() {
		pauseUpdates();
		for (E e: d_toAdd) {
			// A false return leaves the entity out of undo.
			if (add(e)) {
				d_actuallyAdded.add(e);
			}
		}
		resumeUpdates();
	}

	private void pauseUpdates() {
		// A null set means no mediators are paused or resumed.
		if (d_mediators != null) for (Mediator med: d_mediators) {
			med.pauseUpdates();
		}
	}

	private void resumeUpdates() {
		if (d_mediators != null) for (Mediator med: d_mediators) {
			med.resumeUpdates();
		}
	}
}
