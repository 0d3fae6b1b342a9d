package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * SlcfList is a linear list of SlcfRecord. The ordering is given by order of appearance
 * in the list. Indexing the list begins with 0.
 */
public class SlcfList extends APyroDomainManager<Integer, SlcfRecord> implements Serializable {
	
	/**
	 * Serialization version
	 */
	static final long serialVersionUID = 1L;
	
	private Vector<SlcfRecord> d_slcfList = new Vector<SlcfRecord>();

	/**
	 * Gets the SlcfRecord objects as a special Collection
	 */
	public Collection<? extends SlcfRecord> toCollection() {
		return new PyroCollection<SlcfRecord>(this);
	}
	
	/**
	 * Gets the SlcfRecord object based on an index
	 */
	public SlcfRecord get(Integer index) { return d_slcfList.elementAt(index.intValue()); }
	
	/**
	 * Gets the size of this SlcfList
	 */
	public int size() { return d_slcfList.size(); }
	
	/**
	 * Gets an array of SlcfRecord objects
	 */
	public SlcfRecord[] toArray() {
		return d_slcfList.toArray(new SlcfRecord[d_slcfList.size()]);
	}
	
	/**
	 * Adds an SlcfRecord to this list
	 * @return False if the record is already in the list
	 */
	protected boolean add(SlcfRecord newSlcfRecord) {
		// A record is rejected if an equal one is already in the list, so the list never holds
		// duplicates. No event is sent in that case.
		if(d_slcfList.contains(newSlcfRecord)) { return false; }
		// The manager base class and the local vector are updated together so that both stay in
		// step.
		super.add(newSlcfRecord);
		d_slcfList.add(newSlcfRecord);
		fireDomainEvent(new PyroDomainEvent(this, newSlcfRecord, SlcfRecord.class, PyroDomainEvent.OBJECT_ADDED));
		return true;
	}
	
	/**
	 * Disallows a subclass direct access for adding objects to this PyroManager
	 * @return True if all objects were added. Otherwise, only some were added.
	 */
	private boolean addAll(Collection<? extends SlcfRecord> objs) {
		// Events are held back while many records are added, so listeners see a single batch
		// update.
		pauseUpdates();
		boolean result = true;
		for(Iterator<? extends SlcfRecord> objIter = objs.iterator(); objIter.hasNext();) {
			SlcfRecord obj = objIter.next();
			if(!add(obj)) {
				result = false;
			}
		}
		resumeUpdates();
		return result;
	}
	
	/**
	 * Removes an SlcfRecord object
	 */
	protected boolean remove(SlcfRecord obj) {
		// This always returns true, even when the object was not in the list, so removeAll reports
		// true in every case.
		super.remove(obj);
		d_slcfList.remove(obj);
		fireDomainEvent(new PyroDomainEvent(this, obj, SlcfRecord.class, PyroDomainEvent.OBJECT_REMOVED));
		return true;
	}
	
	/**
	 * Disallows a subclass direct access for removing objects from this PyroManager
	 * @return True if all objects were removed. Otherwise, only some were removed.
	 */
	private boolean removeAll(Collection<? extends SlcfRecord> objs) {
		pauseUpdates();
		boolean result = true;
		for(Iterator<? extends SlcfRecord> objIter = objs.iterator(); objIter.hasNext();) {
			SlcfRecord obj = objIter.next();
			if(!remove(obj)) {
				result = false;
			}
		}
		resumeUpdates();
		return result;
	}

	public boolean contains(SlcfRecord rec) {
		return d_slcfList.contains(rec);
	}

	public boolean contains(Integer key) {
		// A key is valid only within 0 to size-1, because the keys are list positions.
		return key.intValue() < d_slcfList.size() && key.intValue() >= 0;
	}
	
	public boolean isEmpty() {
		return d_slcfList.isEmpty();
	}

	public SlcfRecord[] toArray(SlcfRecord[] array) {
		return d_slcfList.toArray(array);
	}

	public Iterator<SlcfRecord> iterator() {
		return d_slcfList.iterator();
	}
	
	public Class<SlcfRecord> getVClass() {
		return SlcfRecord.class;
	}

	public Class<Integer> getKClass() {
		return Integer.class;
	}

	/**
	 * Returns false; an SlcfRecord cannot be made unique.
	 */
	public boolean canMakeUnique(SlcfRecord pyroObject) {
		return false;
	}

	public String describeObject(SlcfRecord pyroObject) {
		// The description uses the record's position, which starts at 0. A record not in the list
		// is described as "1".
		int index = d_slcfList.indexOf(pyroObject);
		if(index == -1) {
			return "1";
		}
		else {
			return "Slice " + index;
		}
	}

	public SlcfRecord get(SlcfRecord pyroObject) {
		for(SlcfRecord obj : d_slcfList) {
			// This returns the stored instance that is equal to the argument, which may not be the
			// same object.
			if(obj.equals(pyroObject)) {
				return obj;
			}
		}
		return null;
	}

	public Task taskMakeUnique(SlcfRecord pyroObject) {
		return null; // making unique is not supported
	}
	
	public Task taskAddAll(Collection<? extends SlcfRecord> pyroObjects) {
		return new APyroManAddTask<Integer, SlcfRecord>(this, pyroObjects) {
			public boolean add(SlcfRecord obj) {
				return SlcfList.this.add(obj);
			}
			public boolean remove(SlcfRecord obj) {
				return SlcfList.this.remove(obj);
			}
		};
	}

	public Task taskRemoveAll(List<SlcfRecord> pyroObjects, List<SlcfRecord> replacements) {
		return new APyroManReplaceTask<Integer, SlcfRecord>(this, pyroObjects, replacements) {
			public boolean add(SlcfRecord obj) {
				return SlcfList.this.add(obj);
			}
			public boolean remove(SlcfRecord obj) {
				return SlcfList.this.remove(obj);
			}
		};
	}
	
	public Task taskClear() {
		return new APyroManClearTask<Integer, SlcfRecord>(this) {
			public void addAll(Collection<SlcfRecord> objs) {
				SlcfList.this.addAll(objs);
			}
			public void removeAll(Collection<SlcfRecord> objs) {
				SlcfList.this.removeAll(objs);
			}
		};
	}
}
