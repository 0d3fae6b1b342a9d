package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * The thermocouples (THCP records) of the model, keyed by label.
 */
public class ThcpList extends APyroDomainManager<String, ThcpRecord> implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Keeps insertion order; every label lookup scans it from the start, so each costs time linear
	 * in the number of thermocouples.
	 */
	private Vector<ThcpRecord> d_thcpList = new Vector<ThcpRecord>();

	/**
	 * A label already present is refused and no event fires.
	 */
	protected boolean add(ThcpRecord rec)
	{
		// The match is by label, not identity, so a different record with a taken label is refused
		// too. Checking first leaves the base bookkeeping and the vector unchanged.
		if (contains(rec.getLabel()))
			return false;
		super.add(rec);
		d_thcpList.add(rec);
		fireDomainEvent(new PyroDomainEvent(this, rec, ThcpRecord.class, PyroDomainEvent.OBJECT_ADDED));
		return true;
	}

	protected boolean remove(ThcpRecord rec)
	{
		// The event fires and the base is updated whether or not the vector held the record; only
		// the return value tells them apart.
		boolean ret = d_thcpList.remove(rec);
		super.remove(rec);
		fireDomainEvent(new PyroDomainEvent(this, rec, ThcpRecord.class, PyroDomainEvent.OBJECT_REMOVED));
		return ret;
	}

	/**
	 * @return the index of the record with the given label, or -1
	 */
	public int indexOf(String label)
	{
		for (int i = 0; i < d_thcpList.size(); i++)
		{
			// Case-sensitive match; every stored record must have a non-null label.
			if (d_thcpList.get(i).getLabel().equals(label))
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
	public ThcpRecord get(String label)
	{
		int ix = indexOf(label);
		return ix >= 0 ? d_thcpList.get(ix) : null;
	}

	public ThcpRecord get(ThcpRecord pyroObj)
	{
		// Matches by label, so it may return a different stored object that carries the same
		// label.
		return get(pyroObj.getLabel());
	}

	/**
	 * Always true: a unique label can always be generated.
	 */
	public boolean canMakeUnique(ThcpRecord pyroObj)
	{
		return true;
	}

	public Task taskMakeUnique(ThcpRecord pyroObj)
	{
		return new AMakeUniqueNameTask<ThcpRecord>(getDomains(), pyroObj)
		{
			protected Task taskMakeUnique(ThcpRecord obj)
			{
				// The new label is derived from the current one and checked against this list.
				return obj.taskSetLabel(APyroDomainManager.getUniqueName(ThcpList.this, obj.getLabel()));
			}
		};
	}

	public String describeObject(ThcpRecord pyroObj)
	{
		return pyroObj.getLabel();
	}

	public Task taskAddAll(Collection<? extends ThcpRecord> recs)
	{
		return new APyroManAddTask<String, ThcpRecord>(this, recs)
		{
			public boolean add(ThcpRecord obj)
			{
				return ThcpList.this.add(obj);
			}

			public boolean remove(ThcpRecord obj)
			{
				return ThcpList.this.remove(obj);
			}
		};
	}

	public Task taskRemoveAll(List<ThcpRecord> recs, List<ThcpRecord> replacements)
	{
		return new APyroManReplaceTask<String, ThcpRecord>(this, recs, replacements)
		{
			public boolean add(ThcpRecord obj)
			{
				return ThcpList.this.add(obj);
			}

			public boolean remove(ThcpRecord obj)
			{
				return ThcpList.this.remove(obj);
			}
		};
	}

	public int size()
	{
		return d_thcpList.size();
	}

	public boolean isEmpty()
	{
		return d_thcpList.isEmpty();
	}

	public ThcpRecord[] toArray()
	{
		return d_thcpList.toArray(new ThcpRecord[d_thcpList.size()]);
	}

	public ThcpRecord[] toArray(ThcpRecord[] array)
	{
		return d_thcpList.toArray(array);
	}

	public Class<ThcpRecord> getVClass()
	{
		return ThcpRecord.class;
	}

	public Class<String> getKClass()
	{
		return String.class;
	}

	public Collection<? extends ThcpRecord> toCollection()
	{
		return new PyroCollection<ThcpRecord>(this);
	}

	public Iterator<ThcpRecord> iterator()
	{
		// Iterates the vector directly, so removing through the iterator skips the events and the
		// base bookkeeping.
		return d_thcpList.iterator();
	}
}
