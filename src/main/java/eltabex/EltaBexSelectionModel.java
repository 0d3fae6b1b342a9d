package eltabex;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.Hierarchy;

import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The objects selected in the model's views (tree, record view, 3D view). Objects are kept by
 * identity in the order they were selected. Every change of an object's selection state posts
 * {@link PyroMod#EVT_SEL} for that object on the model's events, so views update their
 * highlighting; callers pause the model's updates to merge several changes into one
 * notification.
 */
public class EltaBexSelectionModel {

	/**
	 * Selected objects of some type, with whether the selection holds nothing else (see
	 * {@link IFilteredCollection#isExclusive()}). A snapshot: later selection changes don't show.
	 */
	public static class Selected<T> extends LinkedIdentityHashSet<T> implements IFilteredCollection<T> {
		private static final long serialVersionUID = 1L;

		/**
		 * Starts true, so an empty result from an empty selection counts as exclusive.
		 */
		private boolean d_exclusive = true;

		@Override
		public boolean isExclusive() { return d_exclusive; }
	}

	private final PyroMod d_pyMod;

	/**
	 * Kept by identity, so two objects that are equal() but distinct are both selected.
	 */
	private final Set<Object> d_sel = new LinkedIdentityHashSet<>();

	public EltaBexSelectionModel(PyroMod pyMod) {
		d_pyMod = pyMod;
	}


	//########################################################################
	//# Changing the Selection
	//########################################################################

	/** Adds obj to the selection; nothing happens if it is already selected. */
	public void select(Object obj) {
		if (d_sel.add(obj))
			d_pyMod.getEvents().changed(obj, PyroMod.EVT_SEL);
	}

	/**
	 * Pausing merges the per-object events of the loop into one notification. Objects already
	 * selected post nothing.
	 */
	public void selectAll(Collection<?> objs) {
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
		// With nothing selected, nothing can change, so updates are not even paused.
		if (d_sel.isEmpty())
			return;
		d_pyMod.pauseUpdates();
		for (Object obj : objs)
			deselect(obj);
		d_pyMod.resumeUpdates();
	}

	public void clearSelection() {
		// getSelection returns a copy, so deselect can remove from d_sel while this loops.
		deselectAll(getSelection());
	}

	/** Makes objs the whole selection. */
	public void setSelection(Collection<?> objs) {
		d_pyMod.pauseUpdates();
		// Only objects whose state changes get an event.
		Set<Object> newSel = new LinkedIdentityHashSet<>(objs);
		// Iterates a copy, since deselect removes from d_sel.
		for (Object obj : getSelection())
			if (!newSel.contains(obj))
				deselect(obj);
		// Objects kept from the old selection stay at their earlier positions, and new ones are
		// appended. E.g. old {A, B}, objs {C, B} gives {B, C}.
		selectAll(newSel);
		d_pyMod.resumeUpdates();
	}

	/** Makes objs the whole selection. */
	public void setSelection(Object... objs) {
		setSelection(Arrays.asList(objs));
	}


	//########################################################################
	//# Reading the Selection
	//########################################################################

	public boolean isSelected(Object obj) {
		return d_sel.contains(obj);
	}

	/** A copy of the selection, in selection order. */
	public Set<Object> getSelection() {
		return new LinkedIdentityHashSet<>(d_sel);
	}

	/** Number of selected objects that are instances of type. */
	public int getNum(Class<?> type) {
		int num = 0;
		for (Object obj : d_sel)
			if (type.isInstance(obj))
				++num;
		return num;
	}

	/** The selected objects of the given type. */
	public <T> Selected<T> getSelected(Class<T> type) {
		// Accepts every T, so the result is exclusive only when every selected object is a T.
		return getSelected(type, (Predicate<? super T>) obj -> true);
	}

	/** The selected objects of the given type that are instances of one of types. */
	public <T> Selected<T> getSelected(Class<T> type, Class<?>... types) {
		// With no types given nothing passes, so the result is empty and, unless the selection is
		// empty, not exclusive.
		return getSelected(type, (Predicate<? super T>) obj -> {
			for (Class<?> t : types)
				if (t.isInstance(obj))
					return true;
			return false;
		});
	}

	/** The selected objects of the given type that pass filter. */
	public <T> Selected<T> getSelected(Class<T> type, Predicate<? super T> filter) {
		Selected<T> result = new Selected<>();
		for (Object obj : d_sel) {
			// Any selected object left out clears exclusivity. E.g. a selection of two meshes and
			// one material, read as meshes, gives both meshes with isExclusive() false.
			if (type.isInstance(obj) && filter.test(type.cast(obj)))
				result.add(type.cast(obj));
			else
				result.d_exclusive = false;
		}
		return result;
	}

	/**
	 * The objects of the given type in the selection and, at any depth, among the members of the
	 * selected objects (each once).
	 */
	public <T> Collection<T> flatten(Class<T> type) {
		// The identity set keeps an object reached twice only once, at its first position.
		return new LinkedIdentityHashSet<>(Hierarchy.flatten(d_sel, type));
	}

	/** As {@link #flatten(Class)}, keeping only the objects that pass filter. */
	public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter) {
		return new LinkedIdentityHashSet<>(Hierarchy.flatten(d_sel, type, filter));
	}
}
