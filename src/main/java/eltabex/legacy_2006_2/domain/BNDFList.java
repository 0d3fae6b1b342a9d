/*
 * Holds a model's boundary-quantity (BNDF) records, at most one per quantity name, in a Hashtable
 * keyed by quantity, along with a switch for whether BNDF output is enabled. Additions and
 * removals go through Task objects whose add and remove hooks call this list's protected add and
 * remove. Those two methods keep the table in step with the base manager and fire OBJECT_ADDED or
 * OBJECT_REMOVED events. Iteration and toArray follow the Hashtable's order, not insertion order.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public class BNDFList extends APyroDomainManager<String, BNDFRecord> implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Output is enabled by default.
	 */
	public BNDFList() { 
		super();
		d_bOutputEnabled = true;
	}
	
	public BNDFList(boolean outputEnabled) {
		d_bOutputEnabled = outputEnabled;
	}
	

	public Collection<? extends BNDFRecord> toCollection() { return new PyroCollection(this);}

	///
	/// Access
	///

	public boolean isOutputEnabled(){ return d_bOutputEnabled; }

	public void setOutputEnabled(boolean enabled){
		d_bOutputEnabled = enabled;
		// The event's source is a fresh collection view of the whole list rather than a single
		// record.
		fireDomainEvent(new PyroDomainEvent(toCollection(), BNDFRecord.class, PyroDomainEvent.OBJECT_CHANGED));
	}

	protected boolean add(BNDFRecord record){

		// A second record for a quantity already present is refused with false, before the base
		// manager or the table change and without an event.
		if(d_bndfs.containsKey(record.getQuantity())) return false;
		super.add(record);

		d_bndfs.put(record.getQuantity(), record);
		fireDomainEvent(new PyroDomainEvent(this, record, BNDFRecord.class, PyroDomainEvent.OBJECT_ADDED));
		return true;
	}

	
	/**
	 * Return the record for a given quantity.
	 */
	public BNDFRecord get(String quantity){
		// Lookup is by quantity name only; null comes back when no record has that quantity.
		return d_bndfs.get(quantity);
	}

	
	protected boolean remove(BNDFRecord rec){
	    // The stored record with the same quantity, which may be a different object from rec, is
	    // destroyed first, clearing any MiscRecord values it had set.
	    BNDFRecord existingRec = get(rec.getQuantity());
	    if(existingRec != null) existingRec.destroy();
	    super.remove(rec);
	    
		// The removal event fires even when no record was stored; the result tells whether the
		// table held one.
		fireDomainEvent(new PyroDomainEvent(this, rec, BNDFRecord.class, PyroDomainEvent.OBJECT_REMOVED));
	    return (d_bndfs.remove(rec.getQuantity()) != null);
	}

	/**
	 * Return the records in an array.
	 */
	
	public BNDFRecord[] toArray(){
	    return d_bndfs.values().toArray(new BNDFRecord[d_bndfs.size()]);
	}
	
	
	/**
	 * Follows the Collection.toArray contract: the given array is filled if it is large enough,
	 * otherwise a new array of its type is returned.
	 */
	public BNDFRecord[] toArray(BNDFRecord[] array) {
		return d_bndfs.values().toArray(array);
	}
	
    public static BNDFList fromLegacy(eltabex.legacy_2006_2.legacy.BNDFList legacyList) {
    	BNDFList newList = new BNDFList();
    
    	BNDFRecord rec;
    	// Legacy values are cast to the current record type; add drops a duplicate quantity
    	// without notice.
    	for(Iterator valueIt=legacyList.values().iterator(); valueIt.hasNext(); ) {
    		rec = (BNDFRecord)valueIt.next();
    		newList.add(rec);
    	}
    	// Setting the flag last fires one OBJECT_CHANGED event on the new list.
    	newList.setOutputEnabled(legacyList.isOutputEnabled());
    	return newList;
    }

    ///////////////////////
    /////Members//////////
    ///////////////////////
  
    protected boolean d_bOutputEnabled;
    /**
     * Records are keyed by their quantity at insertion; calling setQuantity on a stored record
     * does not move it to a new key.
     */
    private Hashtable<String, BNDFRecord> d_bndfs = new Hashtable<String, BNDFRecord>();

	
	public boolean contains(String key) {
		return d_bndfs.containsKey(key);
	}

	
	public Iterator<BNDFRecord> iterator() {
		return d_bndfs.values().iterator();
	}

	
	public int size() {
		return d_bndfs.size();
	}

	
	public Class<BNDFRecord> getVClass() {
		return BNDFRecord.class;
	}

	
	public Class<String> getKClass() {
		return String.class;
	}

	
	/**
	 * Matching is by quantity, so any record with the same quantity finds the stored one.
	 */
	public BNDFRecord get(BNDFRecord pyroObject) {
		return d_bndfs.get(pyroObject.getQuantity());
	}

	
	public String describeObject(BNDFRecord pyroObject) {
		return pyroObject.getQuantity();
	}

	
	public Task taskAdd(BNDFRecord pyroObject) {
		// A single record is wrapped into a one-element collection and handled as a batch.
		return taskAddAll(new VectorFromArray<BNDFRecord>(pyroObject));
	}
	
	
	public Task taskAddAll(Collection<? extends BNDFRecord> pyroObjects) {
		return new APyroManAddTask<String, BNDFRecord>(this, pyroObjects) {
			public boolean add(BNDFRecord obj) {
				return BNDFList.this.add(obj);
			}

			public boolean remove(BNDFRecord obj) {
				return BNDFList.this.remove(obj);
			}
		};
	}

	
	public Task taskRemove(BNDFRecord pyroObject, BNDFRecord replacement) {
		return taskRemoveAll(new VectorFromArray<BNDFRecord>(pyroObject), 
			 new VectorFromArray<BNDFRecord>(replacement));
	}
	
	
	public Task taskRemoveAll(List<BNDFRecord> pyroObjects, List<BNDFRecord> replacements) {
		// The replace task's hooks go to this list's add and remove, so the duplicate check,
		// destroy and events apply there too.
		return new APyroManReplaceTask<String, BNDFRecord>(this, pyroObjects, replacements) {
			public boolean add(BNDFRecord obj) {
				return BNDFList.this.add(obj);
			}

			public boolean remove(BNDFRecord obj) {
				return BNDFList.this.remove(obj);
			}
		};
	}
	
	/**
	 * Records here cannot be made unique; canMakeUnique reports false and taskMakeUnique returns
	 * no task.
	 */
	public boolean canMakeUnique(BNDFRecord pyroObject) {
		return false;
	}
	
	public Task taskMakeUnique(BNDFRecord pyroObject) {
		return null;
	}

	public boolean isEmpty() {
		return d_bndfs.isEmpty();
	}
}
