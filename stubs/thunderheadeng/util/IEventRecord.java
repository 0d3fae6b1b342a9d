// Stand-in for the maker's thunderheadeng library (not available): read access to the objects added, removed and changed (by change flag) since the last notification.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Record of the events on objects of type ObjT. Implementations supply the added, removed and
 * changed sets; the convenience queries are derived from them.
 *
 * @param <ObjT> type of the objects the events are about
 */
public interface IEventRecord<ObjT> {
	/** Returns the set of added objects. */
	Set<ObjT> getAddedObjs();

	/** Returns the set of removed objects. */
	Set<ObjT> getRemovedObjs();

	/** Returns the set of all change flags. */
	Set<Object> getChanges();

	/** Adds to out the change flags recorded for the given object. */
	void getChanges(Object obj, Collection<Object> out);

	/** Returns the objects changed with any of the given flags (all changed objects if none given). */
	Set<ObjT> getChangedObjs(Object... changes);

	/** Returns true if any change flag was recorded for the given object. */
	boolean isChanged(Object obj);

	/** Returns true if the given change flag was recorded for any object. */
	boolean containsChange(Object change);

	/** Indicates if any changes where recorded */
	default boolean isModified() {
		return hasAddedObjs() || hasRemovedObjs() || hasChangedObjs();
	}

	/** Indicates if any objects were added. */
	default boolean hasAddedObjs() {
		return !getAddedObjs().isEmpty();
	}

	/** Indicates if any objects were removed. */
	default boolean hasRemovedObjs() {
		return !getRemovedObjs().isEmpty();
	}

	/** Indicates if any object has changed */
	default boolean hasChangedObjs() {
		return !getChanges().isEmpty();
	}

	/** Indicates if any object has changed with one of the given flags. */
	default boolean hasChangedObjs(Object... changes) {
		Set<Object> allChanges = getChanges();
		for (Object change : changes) {
			if (allChanges.contains(change))
				return true;
		}
		return false;
	}

	/** Indicates if the given flags are the only changes (across all objects). */
	default boolean areChangesExclusiveTo(Object... changes) {
		// True when every recorded flag is among the given ones (also when nothing changed).
		return Arrays.asList(changes).containsAll(getChanges());
	}

	/** True when the filter accepts every recorded change flag (also when nothing changed). */
	default boolean areChangesExclusiveTo(Predicate<Object> accept) {
		for (Object change : getChanges())
			if (!accept.test(change))
				return false;
		return true;
	}

	/** Returns the objects that have changed with flags other than the given ones. */
	@SuppressWarnings("unchecked")
	default Set<ObjT> getChangedNotOfType(Object... changes) {
		// Copy first, so removing the given types leaves the record's own change set untouched.
		Set<Object> types = new HashSet<Object>(getChanges());
		types.removeAll(Arrays.asList(changes));
		if (types.isEmpty())
			return Collections.EMPTY_SET;
		return getChangedObjs(types.toArray());
	}

	/**
	 * The events of the objects that pass the filter only. The view reads this record at each
	 * call.
	 */
	default IEventRecord<ObjT> filter(Predicate<? super ObjT> filter) {
		final IEventRecord<ObjT> src = this;
		return new IEventRecord<ObjT>() {
			private Set<ObjT> passing(Set<ObjT> objs) {
				Set<ObjT> result = new LinkedIdentityHashSet<ObjT>();
				for (ObjT obj : objs) {
					if (filter.test(obj))
						result.add(obj);
				}
				return result;
			}

			@Override public Set<ObjT> getAddedObjs() { return passing(src.getAddedObjs()); }
			@Override public Set<ObjT> getRemovedObjs() { return passing(src.getRemovedObjs()); }
			@Override public Set<ObjT> getChangedObjs(Object... changes) { return passing(src.getChangedObjs(changes)); }

			@Override public Set<Object> getChanges() {
				Set<Object> changes = new LinkedHashSet<Object>();
				for (Object change : src.getChanges()) {
					if (containsChange(change))
						changes.add(change);
				}
				return changes;
			}

			@Override public void getChanges(Object obj, Collection<Object> out) {
				if (isChanged(obj))
					src.getChanges(obj, out);
			}

			@Override public boolean isChanged(Object obj) {
				return getChangedObjs().contains(obj);
			}

			@Override public boolean containsChange(Object change) {
				return !getChangedObjs(change).isEmpty();
			}
		};
	}

	/** True if the only modifications were changes to existing objects. */
	default boolean areChangesOnly() {
		return !hasAddedObjs() && !hasRemovedObjs() && hasChangedObjs();
	}
}
