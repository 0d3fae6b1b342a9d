package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * The sprinklers (SPRK records) of the model, keyed by label.
 */
public class SprkList extends APyroDomainManager<String, SprkRecord> implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Keeps insertion order; every label lookup scans it from the start, so each costs time linear
	 * in the number of sprinklers.
	 */
	private Vector<SprkRecord> d_sprkList = new Vector<SprkRecord>();

	/**
	 * A label already present is refused and no event fires.
	 */
	protected boolean add(SprkRecord rec)
	{
		// The match is by label, not identity, so a different record with a taken label is refused
		// too. Checking first leaves the base bookkeeping and the vector unchanged.
		if (contains(rec.getLabel()))
			return false;
		super.add(rec);
		d_sprkList.add(rec);
		fireDomainEvent(new PyroDomainEvent(this, rec, SprkRecord.class, PyroDomainEvent.OBJECT_ADDED));
		return true;
	}

	protected boolean remove(SprkRecord rec)
	{
		// The event fires and the base is updated whether or not the vector held the record; only
		// the return value tells them apart.
		boolean ret = d_sprkList.remove(rec);
		super.remove(rec);
		fireDomainEvent(new PyroDomainEvent(this, rec, SprkRecord.class, PyroDomainEvent.OBJECT_REMOVED));
		return ret;
	}

	/**
	 * @return the index of the record with the given label, or -1
	 */
	public int indexOf(String label)
	{
		for (int i = 0; i < d_sprkList.size(); i++)
		{
			// Case-sensitive match; every stored record must have a non-null label.
			if (d_sprkList.get(i).getLabel().equals(label))
				return i;
		}
		return -1;
	}

	public boolean contains(String label)
	{
		return indexOf(label) >= 0;
	}

	/**
	 * Returns null when no record has the label.
	 */
	public SprkRecord get(String label)
	{
		int ix = indexOf(label);
		return ix >= 0 ? d_sprkList.get(ix) : null;
	}

	public SprkRecord get(SprkRecord pyroObj)
	{
		// Matches by label, so it may return a different stored object that carries the same
		// label.
		return get(pyroObj.getLabel());
	}

	/**
	 * Always true: a unique label can always be generated.
	 */
	public boolean canMakeUnique(SprkRecord pyroObj)
	{
		return true;
	}

	public Task taskMakeUnique(SprkRecord pyroObj)
	{
		return new AMakeUniqueNameTask<SprkRecord>(getDomains(), pyroObj)
		{
			protected Task taskMakeUnique(SprkRecord obj)
			{
				// The new label is derived from the current one and checked against this list.
				return obj.taskSetName(APyroDomainManager.getUniqueName(SprkList.this, obj.getLabel()));
			}
		};
	}

	public String describeObject(SprkRecord pyroObj)
	{
		return pyroObj.getLabel();
	}

	public Task taskAddAll(Collection<? extends SprkRecord> recs)
	{
		return new APyroManAddTask<String, SprkRecord>(this, recs)
		{
			public boolean add(SprkRecord obj)
			{
				return SprkList.this.add(obj);
			}

			public boolean remove(SprkRecord obj)
			{
				return SprkList.this.remove(obj);
			}
		};
	}

	public Task taskRemoveAll(List<SprkRecord> recs, List<SprkRecord> replacements)
	{
		return new APyroManReplaceTask<String, SprkRecord>(this, recs, replacements)
		{
			public boolean add(SprkRecord obj)
			{
				return SprkList.this.add(obj);
			}

			public boolean remove(SprkRecord obj)
			{
				return SprkList.this.remove(obj);
			}
		};
	}

	public int size()
	{
		return d_sprkList.size();
	}

	public boolean isEmpty()
	{
		return d_sprkList.isEmpty();
	}

	public SprkRecord[] toArray()
	{
		return d_sprkList.toArray(new SprkRecord[d_sprkList.size()]);
	}

	public SprkRecord[] toArray(SprkRecord[] array)
	{
		return d_sprkList.toArray(array);
	}

	public Class<SprkRecord> getVClass()
	{
		return SprkRecord.class;
	}

	public Class<String> getKClass()
	{
		return String.class;
	}

	public Collection<? extends SprkRecord> toCollection()
	{
		return new PyroCollection<SprkRecord>(this);
	}

	public Iterator<SprkRecord> iterator()
	{
		// Iterates the vector directly, so removing through the iterator skips the events and the
		// base bookkeeping.
		return d_sprkList.iterator();
	}
}
