package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * The class is the container for the various isofs that can be custom-defined
 * by the user. The information contained by this object is used to write the
 * ISOF records in the FDS file. Records are keyed by their gas phase quantity;
 * only one record per quantity is kept.
 */
public class IsofList extends APyroDomainManager<Integer, IsofRecord> implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Holds the records in insertion order. The Integer key is the position in this vector, not a
	 * stored id.
	 */
	private Vector<IsofRecord> d_isofList = new Vector<IsofRecord>();

	/*
	 * Returns a PyroCollection view over this IsofList.
	 */
	public Collection<? extends IsofRecord> toCollection() {
		return new PyroCollection<IsofRecord>(this);
	}

	////////////////////////// Object Business ///////////////////////////
	public IsofRecord get(Integer index) {
		// The index must be in range: 0 to size() - 1. Otherwise elementAt throws. Use
		// contains(Integer) to check first.
		return d_isofList.elementAt(index);
	}

	public IsofRecord get(String gasPhaseQuantity) {

		for (IsofRecord rec : d_isofList) {
			// Returns the first match. The add method allows only one record per quantity, so
			// there is at most one.
			if (rec.getGasPhaseQuantity().equals(gasPhaseQuantity))
				return rec;
		}

		return null;
	}

	public int size() {
		return d_isofList.size();
	}

	protected boolean add(IsofRecord newIsofRecord) {
		// A record whose quantity is already present is rejected with false; nothing is added and
		// no event is fired.
		IsofRecord old = get(newIsofRecord.getGasPhaseQuantity());
		if (old != null)
			return false;
		super.add(newIsofRecord);
		// The event fires before the record is appended to the vector.
		fireDomainEvent(new PyroDomainEvent(this, newIsofRecord, IsofRecord.class, PyroDomainEvent.OBJECT_ADDED));
		return d_isofList.add(newIsofRecord);
	}

	private boolean addAll(Collection<? extends IsofRecord> objs) {
		// Pauses updates so that a batch of adds does not notify listeners once per record. The
		// result is false if any single add was rejected.
		pauseUpdates();
		boolean result = true;
		for (IsofRecord obj : objs)
			if (!add(obj))
				result = false;
		resumeUpdates();
		return result;
	}

	/**
	 * Always reports success, even when obj was not in the list.
	 */
	protected boolean remove(IsofRecord obj) {
		super.remove(obj);
		d_isofList.remove(obj);
		fireDomainEvent(new PyroDomainEvent(this, obj, IsofRecord.class, PyroDomainEvent.OBJECT_REMOVED));
		return true;
	}

	private boolean removeAll(Collection<? extends IsofRecord> objs) {
		pauseUpdates();
		boolean result = true;
		for (IsofRecord obj : objs)
			if (!remove(obj))
				result = false;
		resumeUpdates();
		return result;
	}

	public boolean contains(Integer key) {
		// True for any index inside the current list, 0 to size() - 1; negative keys are false.
		return key < d_isofList.size() && key >= 0;
	}

	public boolean contains(String key) {
		return get(key) != null;
	}

	public boolean isEmpty() {
		return d_isofList.isEmpty();
	}

	public IsofRecord[] toArray() {
		return d_isofList.toArray(new IsofRecord[size()]);
	}

	public IsofRecord[] toArray(IsofRecord[] array) {
		return d_isofList.toArray(array);
	}

	public Iterator<IsofRecord> iterator() {
		return d_isofList.iterator();
	}

	public Class<IsofRecord> getVClass() {
		return IsofRecord.class;
	}
	public Class<Integer> getKClass() {
		return Integer.class;
	}

	/**
	 * Records are unique by quantity, so there is no renaming to make them unique.
	 */
	public boolean canMakeUnique(IsofRecord pyroObject) {
		return false;
	}
	public String describeObject(IsofRecord pyroObject) {
		// The quantity is the description, because it is what tells records apart.
		return pyroObject.getGasPhaseQuantity();
	}

	/**
	 * Finds the stored record that has the same quantity, whatever its values are.
	 */
	public IsofRecord get(IsofRecord pyroObject) {
		return get(pyroObject.getGasPhaseQuantity());
	}

	public Task taskMakeUnique(IsofRecord pyroObject) {
		return null;
	}
	/**
	 * Returns a Task which adds the entire collection to the manager.
	 * 
	 * @param pyroObjects
	 *            The objects to add to this manager.
	 * @return The Task that does this.
	 */
	public Task taskAddAll(Collection<? extends IsofRecord> pyroObjects) {
		return new APyroManAddTask<Integer, IsofRecord>(this, pyroObjects) {
			public boolean add(IsofRecord obj) {
				return IsofList.this.add(obj);
			}
			public boolean remove(IsofRecord obj) {
				return IsofList.this.remove(obj);
			}
		};
	}
	/**
	 * Returns a Task which removes <code>pyroObjects</code> from this manager
	 * and adds <code>replacements</code>.
	 * 
	 * @param pyroObjects
	 *            The objects to remove.
	 * @param replacements
	 *            The objects to add.
	 * @return a Task that does this.
	 */
	public Task taskRemoveAll(List<IsofRecord> pyroObjects, List<IsofRecord> replacements) {
		return new APyroManReplaceTask<Integer, IsofRecord>(this, pyroObjects, replacements) {
			public boolean add(IsofRecord obj) {
				return IsofList.this.add(obj);
			}
			public boolean remove(IsofRecord obj) {
				return IsofList.this.remove(obj);
			}
		};
	}

	/**
	 * Returns a Task that removes everything in the manager.
	 * 
	 * @return A Task that clears this manager
	 */
	public Task taskClear() {
		return new APyroManClearTask<Integer, IsofRecord>(this) {
			public void addAll(Collection<IsofRecord> objs) {
				IsofList.this.addAll(objs);
			}

			public void removeAll(Collection<IsofRecord> objs) {
				IsofList.this.removeAll(objs);
			}
		};
	}
}
