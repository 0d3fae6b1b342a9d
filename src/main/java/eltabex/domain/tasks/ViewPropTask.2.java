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
 * Undoable change of one property across a list of views; undo restores each view's own earlier
 * value or its undefined state.
 */
public class ViewPropTask<T> extends AUndoableTask {
	public static <T> ViewPropTask<T> set(List<View> views, IPropertySet.Prop<T> prop, BiFunction<View, Integer, T> newVals) {
		// Wraps each new value so a null result still means "set to null" rather than "remove".
		return new ViewPropTask<T>(views, prop, (v,i) -> Optional.of(Nullable.of(newVals.apply(v, i))));
	}
	public static <T> ViewPropTask<T> remove(List<View> views, IPropertySet.Prop<T> prop) {
		// An empty Optional for every view means the property is removed from all of them.
		return new ViewPropTask<>(views, prop, (v,i) -> Optional.empty());
	}
	
	private final List<View> d_views;
	private final IPropertySet.Prop<T> d_prop;
	private final BiFunction<View, Integer, Optional<Nullable<T>>> d_newVals;
	/**
	 * Old values, index-aligned with d_views; null entry means the property was undefined, a
	 * Nullable holding null means it was set to null.
	 */
	private List<Nullable<T>> d_oldVals;
	
	public ViewPropTask(List<View> views, IPropertySet.Prop<T> prop, BiFunction<View, Integer, Optional<Nullable<T>>> newVals) {
		d_views = views;
		d_prop = prop;
		d_newVals = newVals;
		d_oldVals = null;
	}

	@Override
	public void run() {
		// Old values are captured only on the first run, so a redo after undo keeps the state from
		// before the first run.
		if (d_oldVals==null) {
			d_oldVals = new ArrayList<>(d_views.size());
			for (View view : d_views) {
				boolean defined = view.isDefined(d_prop);
				Nullable<T> oldVal = defined? Nullable.of(view.get(d_prop)) : null;
				d_oldVals.add(oldVal);
			}
		}
		for (int i=0; i<d_views.size(); i++) {
			View view = d_views.get(i);
			Optional<Nullable<T>> newVal = d_newVals.apply(view, i);
			if (newVal.isPresent())
				view.set(d_prop, newVal.get().val);
			else
				view.remove(d_prop);
		}
	}

	@Override
	public void undo() {
		// Restores in reverse order of application.
		for (int i=d_views.size()-1; i>=0; i--) {
			View view = d_views.get(i);
			Nullable<T> oldVal = d_oldVals.get(i);
			if (oldVal==null)
				view.remove(d_prop);
			else
				view.set(d_prop, oldVal.val);
		}
	}
}
