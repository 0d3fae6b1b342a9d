/*
 * Groups the RampRecords of one named ramp and writes them out as RAMP input records by asking
 * each record to add its own. setName pushes the ramp's name to every record, and clone copies
 * each record.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import eltabex.legacy_2006_2.io.FDSInputRecord;

public class Ramp implements IFDSRenderable, Cloneable, Serializable
{

	static final long serialVersionUID = 1L;

	private String d_name;
	private Collection<RampRecord> d_rampRecords;

	/**
	 * Copies the records into its own Vector, so later changes to the passed collection do not
	 * affect the ramp. The record objects themselves are shared.
	 */
	public Ramp(String name, Collection<RampRecord> records)
	{
		d_name = name;
		d_rampRecords = new Vector<RampRecord>(records.size());
		d_rampRecords.addAll(records);
	}

	public Object clone() throws CloneNotSupportedException
	{
		Ramp r = (Ramp)super.clone();
		Vector<RampRecord> newRecs = new Vector<RampRecord>(d_rampRecords.size());
		for (RampRecord rec : d_rampRecords)
		{
			newRecs.add((RampRecord)rec.clone());
		}
		r.d_rampRecords = newRecs;
		return r;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Ramp))
			return false;
		Ramp r = (Ramp)o;
		if (!d_name.equals(r.getName()))
			return false;
		if (!d_rampRecords.equals(r.d_rampRecords))
			return false;
		return true;
	}

	public String getName()
	{
		return d_name;
	}

	public void setName(String name)
	{
		d_name = name;
		// Keeps each record's name in step with the ramp's.
		for (RampRecord rec : d_rampRecords)
			rec.setName(d_name);
	}

	/**
	 * Returns the live collection, so changes made through it alter this ramp.
	 */
	public Collection<RampRecord> getRecords()
	{
		return d_rampRecords;
	}

	// IFDSRenderable -----------------------------------------------------------

	public String getFDSType()
	{
		return "RAMP";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs)
	{
		// Each record appends its own input records, in the collection's order.
		Iterator it = getRecords().iterator();
		while (it.hasNext())
		{
			RampRecord rec = (RampRecord)it.next();
			rec.getInputRecords(recs);
		}
	}
}
