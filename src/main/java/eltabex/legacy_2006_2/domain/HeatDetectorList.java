package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.dependencies.APyroManReplaceDepOnTask;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * The heat detectors (HEAT records) of the model, keyed by label. FDS refers to a detector by
 * its position in this list.
 */
public class HeatDetectorList extends APyroDomainManager<String, HeatDetector> implements Serializable
{
	/**
	 * Must stay 1L so saved lists still deserialize.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Order matters: FDS refers to a detector by its index. Removing one shifts the index of every
	 * later detector.
	 */
	private Vector<HeatDetector> d_heatDetectorList = new Vector<HeatDetector>();

	/**
	 * A label already present is refused and no event fires.
	 */
	protected boolean add(HeatDetector rec)
	{
		// A refused detector leaves the base, the vector and listeners untouched.
		if (contains(rec.getLabel()))
			return false;
		super.add(rec);
		d_heatDetectorList.add(rec);
		fireDomainEvent(new PyroDomainEvent(this, rec, HeatDetector.class, PyroDomainEvent.OBJECT_ADDED));
		return true;
	}

	protected boolean remove(HeatDetector rec)
	{
		// The base is updated and the event fires even if the vector did not hold the record. Only
		// the return value tells the caller.
		boolean ret = d_heatDetectorList.remove(rec);
		super.remove(rec);
		fireDomainEvent(new PyroDomainEvent(this, rec, HeatDetector.class, PyroDomainEvent.OBJECT_REMOVED));
		return ret;
	}

	/**
	 * @return the index of the record with the given label, or -1
	 */
	public int indexOf(String label)
	{
		for (int i = 0; i < d_heatDetectorList.size(); i++)
		{
			// Exact, case-sensitive label match.
			if (d_heatDetectorList.get(i).getLabel().equals(label))
				return i;
		}
		return -1;
	}

	/**
	 * @return the detector at the given index, or null when the index is out of range
	 */
	public HeatDetector getAt(int index)
	{
		// Out-of-range indices, including -1 from indexOf, return null rather than throwing.
		if (index < 0 || index >= d_heatDetectorList.size())
			return null;
		return d_heatDetectorList.get(index);
	}

	/**
	 * Builds the list from the form saved before version 13, a plain vector of detectors.
	 */
	public static HeatDetectorList fromLegacy(eltabex.legacy_2006_2.legacy.HeatDetectorList old)
	{
		// Goes through add, so only the first detector with a given label is kept, and each
		// detector added fires an event.
		HeatDetectorList list = new HeatDetectorList();
		for (HeatDetector hd : old.getAllHeatDetectors())
			list.add(hd);
		return list;
	}

	public boolean contains(String label)
	{
		return indexOf(label) >= 0;
	}

	/**
	 * Returns null when no record has the label.
	 */
	public HeatDetector get(String label)
	{
		int ix = indexOf(label);
		return ix >= 0 ? d_heatDetectorList.get(ix) : null;
	}

	public HeatDetector get(HeatDetector pyroObj)
	{
		return get(pyroObj.getLabel());
	}

	/**
	 * Always true: a unique label can always be generated.
	 */
	public boolean canMakeUnique(HeatDetector pyroObj)
	{
		return true;
	}

	public Task taskMakeUnique(HeatDetector pyroObj)
	{
		return new AMakeUniqueNameTask<HeatDetector>(getDomains(), pyroObj)
		{
			protected Task taskMakeUnique(HeatDetector obj)
			{
				return obj.taskSetLabel(APyroDomainManager.getUniqueName(HeatDetectorList.this, obj.getLabel()));
			}
		};
	}

	public String describeObject(HeatDetector pyroObj)
	{
		return pyroObj.getLabel();
	}

	public Task taskAddAll(Collection<? extends HeatDetector> recs)
	{
		return new APyroManAddTask<String, HeatDetector>(this, recs)
		{
			public boolean add(HeatDetector obj)
			{
				return HeatDetectorList.this.add(obj);
			}

			public boolean remove(HeatDetector obj)
			{
				return HeatDetectorList.this.remove(obj);
			}
		};
	}

	public Task taskRemoveAll(List<HeatDetector> recs, List<HeatDetector> replacements)
	{
		// Removal uses the dependency-aware replace task with the domains; adding uses the plain
		// add task.
		return new APyroManReplaceDepOnTask<String, HeatDetector>(this, recs, replacements, getDomains())
		{
			public boolean add(HeatDetector obj)
			{
				return HeatDetectorList.this.add(obj);
			}

			public boolean remove(HeatDetector obj)
			{
				return HeatDetectorList.this.remove(obj);
			}
		};
	}

	public int size()
	{
		return d_heatDetectorList.size();
	}

	public boolean isEmpty()
	{
		return d_heatDetectorList.isEmpty();
	}

	public HeatDetector[] toArray()
	{
		return d_heatDetectorList.toArray(new HeatDetector[d_heatDetectorList.size()]);
	}

	public HeatDetector[] toArray(HeatDetector[] array)
	{
		return d_heatDetectorList.toArray(array);
	}

	public Class<HeatDetector> getVClass()
	{
		return HeatDetector.class;
	}

	public Class<String> getKClass()
	{
		return String.class;
	}

	public Collection<? extends HeatDetector> toCollection()
	{
		return new PyroCollection<HeatDetector>(this);
	}

	public Iterator<HeatDetector> iterator()
	{
		// This is the vector's own iterator. Removing through it skips the base bookkeeping and
		// the removed event.
		return d_heatDetectorList.iterator();
	}
}
