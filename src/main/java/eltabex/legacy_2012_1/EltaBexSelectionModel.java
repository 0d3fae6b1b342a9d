package eltabex.legacy_2012_1;

import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The objects selected in the model's views. Objects are kept by identity in the order they were
 * selected. Every change of an object's selection state posts {@link PyroMod#EVT_SEL} for that
 * object on the model's events.
 */
public class EltaBexSelectionModel {

	private final PyroMod d_pyMod;

	/**
	 * Identity-based, so two distinct objects that are equal are selected and reported separately.
	 */
	private final Set<Object> d_sel = new LinkedIdentityHashSet<Object>();

	public EltaBexSelectionModel(PyroMod pyMod) {
		d_pyMod = pyMod;
	}

	/** Adds obj to the selection; nothing happens if it is already selected. */
	public void select(Object obj) {
		if (d_sel.add(obj))
			d_pyMod.getEvents().changed(obj, PyroMod.EVT_SEL);
	}

	public void selectAll(Collection<?> objs) {
		// Pausing lets the events from many selections reach observers together.
		d_pyMod.pauseUpdates();
		for (Object obj : objs)
			select(obj);
		d_pyMod.resumeUpdates();
	}

	/** Removes obj from the selection; nothing happens if it is not selected. */
	public void deselect(Object obj) {
		if (d_sel.remove(obj))
			d_pyMod.getEvents().changed(obj, PyroMod.EVT_SEL);
	}

	public void deselectAll(Collection<?> objs) {
		// With nothing selected no deselect can change state, so the pause and resume are skipped.
		if (d_sel.isEmpty())
			return;
		d_pyMod.pauseUpdates();
		for (Object obj : objs)
			deselect(obj);
		d_pyMod.resumeUpdates();
	}

	public void clearSelection() {
		// A copy is passed because deselect removes from d_sel while deselectAll is still looping.
		deselectAll(getSelection());
	}

	/** Makes objs the whole selection. */
	public void setSelection(Collection<?> objs) {
		d_pyMod.pauseUpdates();
		// Only objects whose state changes get an event.
		final Set<Object> newSel = new LinkedIdentityHashSet<Object>(objs);
		// Iterates over a copy, so removing from d_sel inside the loop is allowed.
		for (Object obj : getSelection())
			if (!newSel.contains(obj))
				deselect(obj);
		// select ignores objects that are already selected, so objects kept in the selection get
		// no event.
		selectAll(newSel);
		d_pyMod.resumeUpdates();
	}

	public boolean isSelected(Object obj) {
		return d_sel.contains(obj);
	}

	/** A copy of the selection, in selection order. */
	public Set<Object> getSelection() {
		return new LinkedIdentityHashSet<Object>(d_sel);
	}

	/**
	 * The objects of the given type in the selection and, at any depth, among the members of the
	 * selected objects (each once).
	 */
	public <T> Collection<T> flatten(Class<T> type) {
		return new LinkedIdentityHashSet<T>(Hierarchy.flatten(d_sel, type));
	}
}
