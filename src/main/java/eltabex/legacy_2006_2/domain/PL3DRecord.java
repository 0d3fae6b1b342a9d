/*
 * Holds the settings of one PL3D output record, which are a set of quantity names, a sampling
 * interval and two flags, and turns them into an FDSInputRecord. The setters and quantity methods
 * update this state and fire an OBJECT_CHANGED domain event so listeners see each change, and
 * addQuantity and removeQuantity fire only when the set actually changes. When a stream that is
 * not an EltaBexObjectInputStream, or one below version 13, is deserialised, DTSAM goes through
 * the static range check and becomes null if it fails. A null DTSAM is left out of the written
 * record.
 */
package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;

public class PL3DRecord
	extends ADomainObject<PyroMod>
	implements Serializable, IFDSRenderable, IPyroObject
{
	static final long serialVersionUID = 1L;

	/**
	 * In the code shown, this is used only as the initial capacity of d_hQuantities.
	 */
	public static final int MAX_QUANTITIES = 5;
	public static final int MIN_QUANTITIES = 1;

	/** The hashtable stores the quantities; each key/value pair added must contain unique
	Strings, equal in value to that of the quantity */
	protected Hashtable d_hQuantities = new Hashtable(MAX_QUANTITIES);
	/**
	 * The sampling interval may be null, and then DTSAM is omitted from the output record.
	 */
	protected UnitDouble d_udDTSam;
	protected boolean d_bEnabled = true;
	protected boolean d_bWriteXYZ = false;

	/** ValueRanges for properties */
	private static final Hashtable<String, ValueRange> d_ranges;

	/**
	 * Looks up a static range by property name. Only "DTSAM" is registered, so any other name
	 * returns null.
	 */
	public static ValueRange getValueRange(String field)
	{
		return d_ranges.get(field);
	}

	/**
	 * Builds the range table once per class load, giving DTSAM a checked minimum of 0 in the FDS
	 * SI time unit.
	 */
	static
	{
		UnitSystem si = FdsSISystem.getInstance();
		d_ranges = new Hashtable<String, ValueRange>(2);
		d_ranges.put(
			"DTSAM",
			UnitDoubleValueRange.createCheckedMin(0, si.getTimeUnit(), false));
	}

	/**
	 * Every new record starts with five default quantities, each stored as both key and value. The
	 * dtsam argument is stored as given, not copied.
	 */
	public PL3DRecord(UnitDouble dtsam)
	{
		d_hQuantities.put("TEMPERATURE", "TEMPERATURE");
		d_hQuantities.put("U-VELOCITY", "U-VELOCITY");
		d_hQuantities.put("V-VELOCITY", "V-VELOCITY");
		d_hQuantities.put("W-VELOCITY", "W-VELOCITY");
		d_hQuantities.put("HRRPUV", "HRRPUV");
		d_udDTSam = dtsam;
	}

	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		// Restores the fields first so that the range check below sees the stored DTSAM.
		ois.defaultReadObject();
		// older files don't have a version
		if (!(ois instanceof EltaBexObjectInputStream)
			|| (ois instanceof EltaBexObjectInputStream)
				&& (((EltaBexObjectInputStream)ois).getVersion() < 13))
		{
			// A null DTSAM is left alone. Only a present value is checked, and one that fails
			// becomes null, so getInputRecords later omits it.
			if (d_udDTSam != null)
			{
				// drop values outside the valid range
				if (!getValueRange("DTSAM").checkValue(d_udDTSam))
				{
					d_udDTSam = null;
				}
			}
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PL3DRecord))
		{
			return false;
		}
		PL3DRecord p = (PL3DRecord)o;

		// Quantity tables are compared as maps, so the same names in any order count as equal. A
		// null DTSAM equals only another null.
		return (this.d_hQuantities.equals(p.d_hQuantities))
			&& (this.d_bEnabled == p.d_bEnabled) && (this.d_bWriteXYZ == p.d_bWriteXYZ)
			&& (
				d_udDTSam == null
					? p.d_udDTSam == null
					: this.d_udDTSam.equals(p.d_udDTSam));
	}

	public void setDTSam(UnitDouble dtsam)
	{
		d_udDTSam = dtsam;
		// Fires even when the new value equals the old one.
		fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
	}

	public UnitDouble getDTSam()
	{
		return d_udDTSam;
	}

	public void setWriteXYZ(boolean writeXYZ)
	{
		d_bWriteXYZ = writeXYZ;
		fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
	}

	public boolean getWriteXYZ()
	{
		return d_bWriteXYZ;
	}

	public String[] getQuantities()
	{
		// The order follows Hashtable iteration, not the order in which quantities were added.
		return (String[])d_hQuantities.values().toArray(new String[d_hQuantities.size()]);
	}

	public boolean addQuantity(String quantity)
	{
		// Because keys equal values, a non-null lookup means the name is already present. The
		// duplicate is then rejected without an event.
		String existing = (String)d_hQuantities.get(quantity);
		if (existing != null)
		{
			return false;
		}
		else
		{
			d_hQuantities.put(quantity, quantity);
			fireDomainEvent(
				new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
			return true;
		}
	}

	public boolean removeQuantity(String quantity)
	{
		// Hashtable.remove returns null for an absent name, so nothing changes and no event fires.
		if (d_hQuantities.remove(quantity) == null)
		{
			return false;
		}
		else
		{
			fireDomainEvent(
				new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
			return true;
		}
	}

	public void clearQuantities()
	{
		// Leaves zero quantities, after which setEnabled no longer changes d_bEnabled.
		d_hQuantities.clear();
		fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
	}

	// interface IFDSRenderable --------------------------------------------------

	public String getFDSType()
	{
		return "PL3D";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs)
	{
		FDSInputRecord record = new FDSInputRecord();
		record.setType("PL3D");
		String[] quantitiesS = getQuantities();
		// Copies the quantity names, in getQuantities order, into a Vector stored under
		// QUANTITIES. With the five defaults it holds five strings.
		Vector quantities = new Vector(d_hQuantities.size());
		for (int i = 0; i < quantitiesS.length; i++)
			quantities.add(quantitiesS[i]);
		record.setValue("QUANTITIES", quantities);

		// Output time in seconds
		UnitSystem us = FdsSISystem.getInstance();
		if (d_udDTSam != null)
		{
			record.setValue("DTSAM", d_udDTSam.getValue(us.getTimeUnit()));
		}
		// WRITE_XYZ is written every time, including when it is false.
		record.setValue("WRITE_XYZ", d_bWriteXYZ);

		recs.add(record);
	}

	//  IPyroObject Interface ------------------------------------------------------

	public boolean isEnabled()
	{
		return d_bEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		// The flag changes only while at least one quantity exists, but the change event fires
		// either way.
		if (this.d_hQuantities.size() > 0)
		{
			d_bEnabled = enabled;
		}
		fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
	}

	public String getTypeDescription()
	{
		return "Plot3D Record";
	}

	// Object Interface -----------------------------------------------------------

	public Object clone()
	{
		// The constructor fills in the five default quantities, so right afterwards the table is
		// replaced with a copy of this record's own table. Hashtable.clone copies the table but
		// shares the String entries.
		PL3DRecord rec =
			new PL3DRecord(d_udDTSam != null ? (UnitDouble)d_udDTSam.clone() : null);
		rec.d_bEnabled = d_bEnabled;
		rec.d_bWriteXYZ = d_bWriteXYZ;
		rec.d_hQuantities = (Hashtable)d_hQuantities.clone();
		return rec;
	}

}
