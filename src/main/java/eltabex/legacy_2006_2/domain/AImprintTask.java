package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * A task that copies the state of a base object onto another object. The object's state before
 * the copy is kept as a clone, so undo imprints it back.
 *
 * @param <T> the type of the objects imprinted
 */
public abstract class AImprintTask<T extends IManipulatable> implements Task {

	private final T d_objToImprint;
	private final T d_baseObject;
	private final Class<T> d_type;
	private T d_oldState;

	/**
	 * Copies the state of baseObject onto objToImprint.
	 */
	protected abstract void imprint(T objToImprint, T baseObject);

	public AImprintTask(T objToImprint, T baseObject, Class<T> type) {
		d_objToImprint = objToImprint;
		d_baseObject = baseObject;
		d_type = type;
	}

	public boolean canUndo() { return true; }

	public int getEst() { return Task.SHORT; }

	/**
	 * Must follow run, because d_oldState is only set there.
	 */
	public void undo() {
		imprint(d_objToImprint, d_oldState);
	}

	/**
	 * Class.cast checks that clone returned a T; a clone of any other type throws
	 * ClassCastException before anything is imprinted.
	 */
	public void run() {
		// The old state is taken at run time, so undo restores what the object held just before.
		d_oldState = d_type.cast(d_objToImprint.clone());
		imprint(d_objToImprint, d_baseObject);
	}
}
