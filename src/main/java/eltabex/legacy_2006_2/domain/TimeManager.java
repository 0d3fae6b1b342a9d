/*
 * Presents one time record, built from the mediator at construction, as a one-element domain
 * collection. Adding imprints the incoming record's values onto that held record instead of
 * storing it, and removing changes nothing. Size, lookup, iteration and arrays all report the held
 * record. The add and replace tasks route through these same add and remove methods and refuse
 * undo.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Wraps access to the single global time record that
 * resides in the mediator.
 */
public class TimeManager extends
		APyroDomainManager<PyroMod.TimeRecord, PyroMod.TimeRecord> 
{
	// Da record itself
	private final PyroMod.TimeRecord d_timeRec;
	
	public TimeManager(PyroMod mediator)
	{
		super();
		// Created once. Every later add imprints onto this same object, so the record is never
		// replaced.
		d_timeRec = new PyroMod.TimeRecord(mediator);
		addDomain(mediator);
	}
	
	public PyroMod.TimeRecord getTimeRecord()
	{ return d_timeRec; }
	
	public Collection<? extends PyroMod.TimeRecord> toCollection()
	{ return new PyroCollection<PyroMod.TimeRecord>(this); }
	
	protected boolean add(PyroMod.TimeRecord pyroObject) 
	{
		// imprint rather than actually add
		getTimeRecord().imprint(pyroObject);
		return true;
	}
	/**
	 * Reports success without changing anything, so the held record survives any removal.
	 */
	protected boolean remove(PyroMod.TimeRecord key) 
	{
		// Cannot remove, already exists
		return true;
	}
	/**
	 * True only when the key equals the held record. By contrast, get ignores its key and returns
	 * the held record.
	 */
	public boolean contains(PyroMod.TimeRecord key) 
	{ return getTimeRecord().equals(key); }

	public PyroMod.TimeRecord get(PyroMod.TimeRecord key) 
	{ return getTimeRecord(); }

	/**
	 * Size is fixed at one and the collection is never empty, since the record exists from
	 * construction.
	 */
	public int size() { return 1; }

	public boolean isEmpty() { return false; }

	public PyroMod.TimeRecord[] toArray() 
	{ return new PyroMod.TimeRecord[] { getTimeRecord() }; }

	public PyroMod.TimeRecord[] toArray(PyroMod.TimeRecord[] array) 
	{ 
		// The caller's array must have at least one slot. Only index 0 is written.
		array[0] = getTimeRecord();
		return array;
	}

	public Iterator<PyroMod.TimeRecord> iterator() 
	{ 
		// Wraps the single record in a fresh one-element collection, so iteration yields exactly
		// that record.
		Collection<PyroMod.TimeRecord> temp = 
			new VectorFromArray<PyroMod.TimeRecord>(getTimeRecord());
		return temp.iterator();
	}

	public Class<PyroMod.TimeRecord> getVClass()
	{ return PyroMod.TimeRecord.class; }
	
	public Class<PyroMod.TimeRecord> getKClass()
	{ return PyroMod.TimeRecord.class; }


	public boolean canMakeUnique(PyroMod.TimeRecord pyroObject) 
	{ return false; }

	public String describeObject(PyroMod.TimeRecord pyroObject) { return null; }

	public Task taskMakeUnique(PyroMod.TimeRecord pyroObject) { return null; }

	public Task taskAddAll(
			final Collection<? extends PyroMod.TimeRecord> timeRecords) 
	{
		// Defer to a standard add task, except we don't
		// delete the objects on undo
		return new APyroManAddTask<PyroMod.TimeRecord,PyroMod.TimeRecord>(
				this, timeRecords)
		{
            // Undo is refused because add only imprints values and leaves no stored object to
            // delete.
            public boolean canUndo()
            {
            	// Cannot delete anything
                return false;
            }

			public boolean add(PyroMod.TimeRecord obj) 
			{ return TimeManager.this.add(obj); }

			public boolean remove(PyroMod.TimeRecord obj) 
			{ return TimeManager.this.remove(obj); }
		};
	}
	
	public Task taskRemoveAll(final List<PyroMod.TimeRecord> timeRecords,
			final List<PyroMod.TimeRecord> replacements) 
	{
		// Removal here is a no-op and any add imprints onto the held record, so undo is refused
		// here too.
		return new APyroManReplaceTask<PyroMod.TimeRecord,PyroMod.TimeRecord>(
				this, timeRecords, replacements)
        {
            public boolean canUndo()
            { return false; }
		
			public boolean add(PyroMod.TimeRecord obj) 
			{ return TimeManager.this.add(obj); }

			public boolean remove(PyroMod.TimeRecord obj) 
			{ return TimeManager.this.remove(obj); }
		};
	}
}
