/*
 * Holds a pipe record's delay and pressure and writes them as a PIPE FDSInputRecord in FDS SI
 * units. A static table gives each field a checked minimum of 0. When a stream that is not an
 * EltaBexObjectInputStream, or one below version 13, is deserialised, any value that fails its
 * check is replaced with 0 in the matching SI unit. getInputRecords leaves out a null field and a
 * delay of 0 or below, and it leaves out the whole record if neither value gets written.
 */
package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;

public class PipeRecord
	extends ADomainObject<PyroMod>
	implements Serializable, IFDSRenderable, IPyroObject
{
	private static final long serialVersionUID = 1L;
	/**
	 * Either field may be null. There is no setter, so values come only from the constructor,
	 * deserialisation or clone.
	 */
	private UnitDouble d_delay, d_pressure;

	/**
	 * Value Ranges for properties.
	 */
	private static final Hashtable<String, ValueRange> d_ranges;
	/**
	 * The ranges use the FDS SI time and pipe pressure units, each with a checked minimum of 0.
	 */
	static
	{
		final UnitSystem si = FdsSISystem.getInstance();
		final Unit time = si.getTimeUnit();
		final Unit pressure = si.getPipePressureUnit();

		d_ranges = new Hashtable<String, ValueRange>(2);
		d_ranges.put(
			"DELAY",
			UnitDoubleValueRange.createCheckedMin(new UnitDouble(0, time), true));
		d_ranges.put(
			"PRESSURE",
			UnitDoubleValueRange.createCheckedMin(new UnitDouble(0, pressure), true));
	}

	/**
	 * Stores both arguments as given, without copying, and null is allowed.
	 */
	public PipeRecord(UnitDouble delay, UnitDouble pressure)
	{
		d_delay = delay;
		d_pressure = pressure;
	}

	public static ValueRange getValueRange(String field)
	{
		return d_ranges.get(field);
	}

	public UnitDouble getDelay()
	{
		return d_delay;
	}

	public UnitDouble getPressure()
	{
		return d_pressure;
	}

	// interface IFDSRenderable --------------------------------------------------

	public String getFDSType()
	{
		return "PIPE";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs)
	{

		FDSInputRecord rec = new FDSInputRecord();

		rec.setType("PIPE");

		UnitSystem si = FdsSISystem.getInstance();
		Unit time = si.getTimeUnit();

		// A delay of 0 or below is treated as unset and omitted. For example, a delay of 0 writes
		// nothing, while 1.5 in the SI time unit writes DELAY as 1.5.
		if (d_delay != null && d_delay.getValue(time) > 0)
		{
			rec.setValue("DELAY", d_delay.getValue(FdsSISystem.getInstance().getTimeUnit()));
		}
		if (d_pressure != null)
		{
			rec.setValue(
				"PRESSURE",
				d_pressure.getValue(FdsSISystem.getInstance().getPipePressureUnit()));
		}

		// Adds the record only when at least one key was set. A pipe with no delay above 0 and a
		// null pressure contributes nothing, while any non-null pressure, even 0, is written.
		if (rec.getKeys().length > 0)
		{
			recs.add(rec);
		}
	}

	// Object Interface -----------------------------------------------------------

	public boolean equals(Object obj)
	{
		if (!(obj instanceof PipeRecord))
		{
			return false;
		}
		PipeRecord pr = (PipeRecord)obj;

		// A null field equals only a null field in the other record.
		return (d_delay == null ? pr.d_delay == null : d_delay.equals(pr.d_delay))
			&& (
				d_pressure == null
					? pr.d_pressure == null
					: d_pressure.equals(pr.d_pressure));
	}

	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();

		// Only streams that are not EltaBexObjectInputStream, or that report a version below 13,
		// are repaired. Newer streams are read unchanged.
		if (!(stream instanceof EltaBexObjectInputStream)
			|| (stream instanceof EltaBexObjectInputStream)
				&& (((EltaBexObjectInputStream)stream).getVersion() < 13))
		{
			// fix invalid values
			final UnitSystem si = FdsSISystem.getInstance();
			final Unit time = si.getTimeUnit();
			final Unit pressure = si.getPipePressureUnit();

			// A value that fails its range check becomes 0 in the SI unit rather than null.
			if (!getValueRange("DELAY").checkValue(d_delay))
			{
				d_delay = new UnitDouble(0, time);
			}
			if (!getValueRange("PRESSURE").checkValue(d_pressure))
			{
				d_pressure = new UnitDouble(0, pressure);
			}
		}
	}

	//  IPyroObject Interface ------------------------------------------------------

	public String getTypeDescription()
	{
		return "Pipe Record";
	}

	// Object Interface -----------------------------------------------------------

	public Object clone()
	{
		// Copies each value so the clone shares no UnitDouble objects with this record, and a null
		// stays null.
		UnitDouble delay, pressure;
		if (d_delay != null)
			delay = (UnitDouble)d_delay.clone();
		else
			delay = null;

		if (d_pressure != null)
			pressure = (UnitDouble)d_pressure.clone();
		else
			pressure = null;
		return new PipeRecord(delay, pressure);
	}

}
