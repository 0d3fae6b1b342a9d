// Stand-in for the maker's thunderheadeng library (not available): records the objects of one class added, removed and changed (by change flag) until the events are dispatched.
package thunderheadeng.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of which objects have been added, removed, or changed in a certain context.
 *
 * Change events are named by flags: any object reference can be used as a flag, e.g.
 * <pre>
 * static final public Object EVT_DELETE = new Object();
 * </pre>
 *
 * An object that is added and then removed is dropped from the added set; an object that is
 * removed and then added again is recorded as changed. Changes are only recorded for objects
 * that are neither in the added nor in the removed set, and removing an object drops its
 * recorded changes. If changed() gets no flag, EVT_GENERAL is used.
 *
 * When identityObjHash is set, objects are compared by identity rather than with hashCode() and
 * equals(). After the events have been dispatched, eventDispatched() clears all recorded events.
 *
 * @param <ObjT> the type of object on which the events take place.
 */
public class EventChannel<ObjT> implements IEventRecord<ObjT>
{
	public static final Object EVT_GENERAL = Events.EVT_GENERAL;

	private final Set<ObjT> d_adds;
	private final Set<ObjT> d_removes;
	private final Map<Object, Set<ObjT>> d_changeMap;

	private final Class<ObjT> d_type;
	private final boolean d_identityObjHash;

	public EventChannel(Class<ObjT> objType, boolean identityObjHash) {
		d_type = objType;
		d_identityObjHash = identityObjHash;

		d_adds = identityObjHash ? new LinkedIdentityHashSet<ObjT>() : new LinkedHashSet<ObjT>();
		d_removes = identityObjHash ? new LinkedIdentityHashSet<ObjT>() : new LinkedHashSet<ObjT>();
		d_changeMap = new LinkedHashMap<Object, Set<ObjT>>();
	}

	public Class<ObjT> getObjectType() {
		return d_type;
	}

	protected Set<ObjT> newObjSet() {
		return d_identityObjHash ? new IdentityHashSet<ObjT>() : new HashSet<ObjT>();
	}

	public boolean added(ObjT obj) {
		// Re-adding an object that is pending as removed cancels the removal and records it as
		// changed instead.
		if (!d_removes.remove(obj)) {
			d_adds.add(obj);
			return true;
		}
		return changed(obj);
	}

	private void removeChangesTo(ObjT obj) {
		for (Iterator<Set<ObjT>> it = d_changeMap.values().iterator(); it.hasNext();) {
			Set<ObjT> objs = it.next();
			// A flag that no longer relates to any object is dropped.
			if (objs.remove(obj) && objs.isEmpty())
				it.remove();
		}
	}

	private void addChangeTo(ObjT obj, Object change) {
		Set<ObjT> changedObjs = d_changeMap.get(change);
		if (changedObjs == null) {
			changedObjs = newObjSet();
			d_changeMap.put(change, changedObjs);
		}
		changedObjs.add(obj);
	}

	public boolean removed(ObjT obj) {
		// Removing an object that is pending as added simply cancels it, and no event is recorded.
		if (!d_adds.remove(obj)) {
			removeChangesTo(obj);
			d_removes.add(obj);
			return true;
		}
		return false;
	}

	public boolean changed(ObjT obj, Object... changes) {
		// Objects that are pending as added or removed get no change entries, since those events
		// already cover them.
		if (d_adds.contains(obj) || d_removes.contains(obj))
			return false;
		if (changes.length == 0)
			addChangeTo(obj, EVT_GENERAL);
		else {
			for (Object change : changes)
				addChangeTo(obj, change);
		}
		return true;
	}

	@Override
	public Set<ObjT> getAddedObjs() {
		return Collections.unmodifiableSet(d_adds);
	}

	@Override
	public Set<ObjT> getRemovedObjs() {
		return Collections.unmodifiableSet(d_removes);
	}

	@Override
	public Set<Object> getChanges() {
		return Collections.unmodifiableSet(d_changeMap.keySet());
	}

	@Override
	public void getChanges(Object obj, Collection<Object> out) {
		for (Map.Entry<Object, Set<ObjT>> entry : d_changeMap.entrySet()) {
			if (entry.getValue().contains(obj))
				out.add(entry.getKey());
		}
	}

	@Override
	public Set<ObjT> getChangedObjs(Object... changes) {
		if (d_changeMap.isEmpty())
			return Collections.emptySet();

		if (changes.length == 1) {
			Set<ObjT> changedObjs = d_changeMap.get(changes[0]);
			return changedObjs == null ? Collections.<ObjT>emptySet() : Collections.unmodifiableSet(changedObjs);
		}
		// No flag given means all flags; the union is built in a fresh set.
		Collection<Set<ObjT>> sets;
		if (changes.length == 0)
			sets = d_changeMap.values();
		else {
			sets = new java.util.ArrayList<Set<ObjT>>();
			for (Object change : changes) {
				Set<ObjT> changedObjs = d_changeMap.get(change);
				if (changedObjs != null)
					sets.add(changedObjs);
			}
		}
		Set<ObjT> objs = newObjSet();
		for (Set<ObjT> s : sets)
			objs.addAll(s);
		return objs;
	}

	@Override
	public boolean isChanged(Object obj) {
		for (Set<ObjT> changedObjs : d_changeMap.values()) {
			if (changedObjs.contains(obj))
				return true;
		}
		return false;
	}

	@Override
	public boolean containsChange(Object change) {
		return d_changeMap.containsKey(change);
	}

	@Override
	public boolean isModified() {
		return !d_adds.isEmpty() || !d_removes.isEmpty() || !d_changeMap.isEmpty();
	}

	/** Clears all recorded events, once observers have been notified. */
	protected void eventDispatched() {
		d_adds.clear();
		d_removes.clear();
		d_changeMap.clear();
	}

	@Override
	public String toString() {
		return "EventChannel of " + d_type;
	}
}
