package eltabex.legacy_2006_2.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Event about domain objects of type E, optionally grouped by parent C; consecutive events are
 * merged so listeners see fewer, combined notifications.
 */
public class PyroDomainEvent<C, E> extends ADomainEvent {

	public static final int SELECTION_CHANGED = 0;
	public static final int VISIBILITY_CHANGED = 1;
	public static final int OBJECT_ORDER_CHANGED = 2;
	public static final int OBJECT_ADDED = 3;
	public static final int OBJECT_REMOVED = 4;
	public static final int OBJECT_CHANGED = 5;

	/**
	 * Indexed by the event type constants, so the order must match them 0 to 5.
	 */
	protected static final String[] TYPE_DESC = { "Selection Changed", "Visibility Changed", "Object Order Changed",
			"Added", "Removed", "Modified" };

	/**
	 * Replaced, not cleared, by rebuildAffectedObjects, so callers of getObjects may hold a stale
	 * set.
	 */
	private Set<E> d_objects = new HashSet<E>();
	/**
	 * Null for events built without a parent; only the parent/child constructors create it.
	 */
	private Map<C, Set<E>> d_parentChildMap;
	private final int d_eventType;
	private final Class<E> d_objType;

	public PyroDomainEvent(E obj, final Class<E> objType, final int eventType) {
		this(new VectorFromArray<E>(obj), objType, eventType);
	}

	public PyroDomainEvent(E[] objects, final Class<E> objType, final int eventType) {
		this(new VectorFromArray<E>(objects), objType, eventType);
	}

	public PyroDomainEvent(final Collection<? extends E> objects, final Class<E> objType, final int eventType) {
		// Added and removed events need a parent map for merging, so they must use the
		// parent/child constructors.
		assert eventType != OBJECT_ADDED && eventType != OBJECT_REMOVED;

		d_objects.addAll(objects);
		d_eventType = eventType;
		d_objType = objType;
	}

	public PyroDomainEvent(final C parent, final E child, final Class<E> objType, final int eventType) {
		this(parent, Arrays.asList(child), objType, eventType);
	}

	public PyroDomainEvent(final C parent, final Collection<? extends E> children, final Class<E> objType,
			final int eventType) {
		d_objType = objType;
		d_eventType = eventType;
		d_parentChildMap = new HashMap<C, Set<E>>();
		d_parentChildMap.put(parent, new HashSet<E>(children));
		d_objects.addAll(children);
	}

	private void mergeParentChildMapWithExisting(final Map<C, Set<E>> parentToChildMap) {
		for (Map.Entry<C, Set<E>> entry : parentToChildMap.entrySet()) {
			C parent = entry.getKey();
			Collection<E> addedChildren = entry.getValue();
			Set<E> children = d_parentChildMap.get(parent);
			if (children == null) {
				// Assumes the incoming set is a HashSet, true for maps built by this class;
				// cloning keeps the other event's set unshared.
				children = (HashSet<E>) ((HashSet<E>) addedChildren).clone();
				d_parentChildMap.put(parent, children);
			} else children.addAll(addedChildren);
			d_objects.addAll(addedChildren);
		}
	}

	private void removeParentChildMapWithExisting(final Map<C, Set<E>> parentToChildMap) {
		for (Map.Entry<C, Set<E>> entry : parentToChildMap.entrySet()) {
			C otherParent = entry.getKey();
			Collection<E> otherChildren = entry.getValue();
			// Parents absent here are skipped; only children common to both are dropped.
			Collection<E> thisChildren = d_parentChildMap.get(otherParent);
			if (thisChildren == null) continue;
			thisChildren.removeAll(otherChildren);
			if (thisChildren.isEmpty()) d_parentChildMap.remove(otherParent);
		}

		// The flat object set is derived from the map again, so objects whose parent emptied
		// disappear.
		rebuildAffectedObjects();
	}

	/**
	 * An add followed by a remove of the same child (or the reverse) cancels out: it is taken out
	 * of both events.
	 */
	private void cancelParentChildMapWithExisting(final PyroDomainEvent<C, E> event) {
		boolean clearEmptyParents = false;
		for (Map.Entry<C, Set<E>> entry : event.d_parentChildMap.entrySet()) {
			C otherParent = entry.getKey();
			Collection<E> otherChildren = entry.getValue();
			Collection<E> thisChildren = d_parentChildMap.get(otherParent);
			if (thisChildren == null) continue;
			// remove objects from both maps and the affected objects that have been removed from the map
			List<E> childrenRemovedFromThis = new ArrayList<E>(otherChildren.size());
			for (E otherChild : otherChildren) {
				if (thisChildren.remove(otherChild)) {
					childrenRemovedFromThis.add(otherChild);
					// Only when something cancelled do both events need empty parents pruned and
					// objects rebuilt.
					clearEmptyParents = true;
				}
			}
			// Done after the loop over otherChildren to avoid modifying it while iterating.
			otherChildren.removeAll(childrenRemovedFromThis);
		}
		if (clearEmptyParents) {
			clearEmptyParents();
			event.clearEmptyParents();
		}
	}

	private void clearEmptyParents() {
		Map<C, Set<E>> newParentToChildMapThis = new HashMap<C, Set<E>>(d_parentChildMap.size());
		for (Map.Entry<C, Set<E>> entry : d_parentChildMap.entrySet()) {
			if (!entry.getValue().isEmpty()) newParentToChildMapThis.put(entry.getKey(), entry.getValue());
		}

		d_parentChildMap = newParentToChildMapThis;

		rebuildAffectedObjects();
	}

	private void rebuildAffectedObjects() {
		Set<E> newObjects = new HashSet<E>(d_objects.size());
		for (Map.Entry<C, Set<E>> entry : d_parentChildMap.entrySet()) {
			newObjects.addAll(entry.getValue());
		}

		d_objects = newObjects;
	}

	@Override
	public MergeResult merge(final IDomainEvent nextEvent) {
		// only merge with events of an assignable object type
		if ((nextEvent instanceof PyroDomainEvent<?, ?>) &&
				d_objType.isAssignableFrom(((PyroDomainEvent<?, ?>) nextEvent).getObjectType())) {

			@SuppressWarnings("unchecked")
			PyroDomainEvent<C, E> evt = (PyroDomainEvent<C, E>) nextEvent;

			merge(evt);

			// if these events are now both empty, destroy them both.
			if (d_objects.isEmpty() && evt.d_objects.isEmpty()) return MergeResult.keepNeither();
			// if we are empty, destroy ourselves and keep the next event.
			else if (d_objects.isEmpty()) return MergeResult.keepNext();
			// if next event is empty, destroy it and keep ourselves.
			else if (evt.d_objects.isEmpty()) return MergeResult.keepCurrent();
		}

		// by default, keep both
		return MergeResult.keepBoth();
	}

	@SuppressWarnings("fallthrough")
	private void merge(final PyroDomainEvent<C, E> nextEvent) {
		// Switches on this (earlier) event's type against the next event's type; whichever event
		// ends up empty is dropped by the public merge.
		switch (getEventType()) {
		case OBJECT_CHANGED:
		case SELECTION_CHANGED:
		case VISIBILITY_CHANGED:

			switch (nextEvent.getEventType()) {
			case OBJECT_ADDED:
				// don't care - never mind
				break;
			case OBJECT_REMOVED:
				// don't care about changes in removed objects
				d_objects.removeAll(nextEvent.d_objects);
				break;

			case OBJECT_CHANGED:
			case SELECTION_CHANGED:
			case VISIBILITY_CHANGED:
				// merge changes together - don't care what kind.

				// don't bother if they are different change types
				if (getEventType() != nextEvent.getEventType()) break;

				// one just passes their stuff over to the other...
				// equivalent to nextEvent merging this, but that will happen later.

				if (d_objects.size() > nextEvent.d_objects.size()) {
					d_objects.addAll(nextEvent.d_objects);
					nextEvent.d_objects.clear();
				} else {
					nextEvent.d_objects.addAll(d_objects);
					d_objects.clear();
				}
				break;

			// Order changes are left alone; the empty case falls through to the break below.
			case OBJECT_ORDER_CHANGED:
			}
			break;

		case OBJECT_ADDED:
			switch (nextEvent.getEventType()) {
			case OBJECT_ADDED:
				// merge them together. take the smaller event and do stuff.
				if (nextEvent.d_objects.size() > d_objects.size()) {
					nextEvent.mergeParentChildMapWithExisting(d_parentChildMap);
					d_objects.clear();
					d_parentChildMap.clear();
				} else {
					mergeParentChildMapWithExisting(nextEvent.d_parentChildMap);
					nextEvent.d_objects.clear();
					nextEvent.d_parentChildMap.clear();
				}
				break;
			case OBJECT_ORDER_CHANGED:
				// don't care about saving changed indices to newly added objects.
				break;
			case OBJECT_REMOVED:
				// remove objects from both that have been removed or added
				cancelParentChildMapWithExisting(nextEvent);
				break;
			case OBJECT_CHANGED:
			case SELECTION_CHANGED:
			case VISIBILITY_CHANGED:
				// Objects just added need no separate change notice after the add.
				nextEvent.d_objects.removeAll(d_objects);
			}
			break;

		case OBJECT_REMOVED:
			switch (nextEvent.getEventType()) {
			case OBJECT_ORDER_CHANGED:
			case SELECTION_CHANGED:
			case VISIBILITY_CHANGED:
			case OBJECT_CHANGED:
				// these will be OK as long as we just don't complain about modifying objects that have been removed.
				// this, however, will be handled by the other case block.
				break;
			case OBJECT_ADDED:
				// remove objects from both that have been removed or added
				cancelParentChildMapWithExisting(nextEvent);
				break;
			case OBJECT_REMOVED:
				// combine the removals like additions. take the smaller event and do stuff.
				if (nextEvent.d_objects.size() > d_objects.size()) {
					nextEvent.mergeParentChildMapWithExisting(d_parentChildMap);
					d_objects.clear();
					d_parentChildMap.clear();
				} else {
					mergeParentChildMapWithExisting(nextEvent.d_parentChildMap);
					nextEvent.d_objects.clear();
					nextEvent.d_parentChildMap.clear();
				}
				break;
			}
			break;

		default:
			// Covers OBJECT_ORDER_CHANGED: two order changes collapse into one.
			if (getEventType() == nextEvent.getEventType()) {
				// merge them together. take the smaller event and do stuff.
				if (d_objects.size() > nextEvent.d_objects.size()) {
					d_objects.addAll(nextEvent.d_objects);
					nextEvent.d_objects.clear();
				} else {
					nextEvent.d_objects.addAll(d_objects);
					d_objects.clear();
				}
			}
		}
	}

	public int getEventType() {
		return d_eventType;
	}

	public Class<E> getObjectType() {
		return d_objType;
	}

	public Collection<E> getObjects() {
		return d_objects;
	}

	public Map<C, Set<E>> getParentChildMap() {
		return d_parentChildMap;
	}

	@Override
	public String toString() {
		// Throws if the event type is outside 0 to 5.
		return d_objType.getSimpleName() + "DomainEvent: " + TYPE_DESC[getEventType()] + " (" + d_objects.size() +
		" objects)";
	}
}
