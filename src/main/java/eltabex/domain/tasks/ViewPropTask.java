package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import eltabex.domain.view.View;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;

/**
 * Undoable set or removal of one property on a list of views, with a new value computed for each
 * view.
 */
public class ViewPropTask<T> extends AUndoableTask {
	private final List<View> d_views;
	private final IPropertySet.Prop<T> d_prop;
	/**
	 * An empty Optional removes the property, and a Nullable holding null sets it to null.
	 */
	private final BiFunction<View, Integer, Optional<Nullable<T>>> d_newVals;
	// Lazily instantiated
	private List<Nullable<T>> d_oldVals;

	public static <T> ViewPropTask<T> set(List<View> views, IPropertySet.Prop<T> prop,
			BiFunction<View, Integer, T> newVals) {
		return new ViewPropTask<>(views, prop, (v, i) -> Optional
				.of(Nullable.of(newVals.apply(v, i))));
	}

	public static <T> ViewPropTask<T> remove(List<View> views, IPropertySet.Prop<T> prop) {
		return new ViewPropTask<>(views, prop, (v, i) -> Optional.empty());
	}

	/**
	 * 
	 * @param views
	 * @param prop
	 * @param newVals
	 *            <code>BiFunction</code> with the <code>View</code> argument
	 *            representing the view to compute a new value for.
	 *            <code>Integer</code> argument represents index of
	 *            <code>view</code> within the <code>views</code> argument.
	 *            <code>Optional</code> return value is empty to remove the
	 *            property, or has a (possibly null) new value to set the
	 *            property to.
	 */
	public ViewPropTask(List<View> views, IPropertySet.Prop<T> prop,
			BiFunction<View, Integer, Optional<Nullable<T>>> newVals) {
		d_views = views;
		d_prop = prop;
		d_newVals = newVals;
		d_oldVals = null;
	}

	@Override
	public void run() {
		// Old values are captured only on the first run, so a redo after undo keeps the values
		// from before the very first run.
		if (d_oldVals == null) {
			d_oldVals = new ArrayList<>(d_views.size());
			for (View view : d_views) {
				boolean defined = view.isDefined(d_prop);
				// A null entry means the property was undefined, which differs from a Nullable
				// holding null.
				Nullable<T> oldVal = defined ? Nullable.of(view.get(d_prop))
						: null;
				d_oldVals.add(oldVal);
			}
		}

		for (int m = 0; m < d_views.size(); m++) {
			View view = d_views.get(m);
			Optional<Nullable<T>> newVal = d_newVals.apply(view, m);
			if (newVal.isPresent())
				view.set(d_prop, newVal.get().val);
			else
				view.remove(d_prop);
		}
	}

	@Override
	public void undo() {
		// Runs in reverse order so that, if a view appears twice, its value from before the first
		// run is the one left in place.
		for (int m = d_views.size() - 1; m >= 0; m--) {
			View view = d_views.get(m);
			Nullable<T> oldVal = d_oldVals.get(m);
			if (oldVal == null)
				view.remove(d_prop);
			else
				view.set(d_prop, oldVal.val);
		}
	}
}
