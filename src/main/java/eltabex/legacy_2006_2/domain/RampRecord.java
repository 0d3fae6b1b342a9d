/*
 * Holds one named ramp point, a time value and a function value, each paired with an integer unit
 * code, and renders it as one RAMP input record with both values converted into the FDS SI
 * system's unit for its code.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class RampRecord implements Serializable, Cloneable, IFDSRenderable
{
	static final long serialVersionUID=1;
	
	private String d_name;
	private UnitDouble d_t, d_f;
	private int d_tUnit, d_fUnit;
	
	public RampRecord( String name, UnitDouble t, UnitDouble f, int tUnit, int fUnit )
	{
		d_name = name;
		d_t = t;
		d_f = f;
		d_tUnit = tUnit;
		d_fUnit = fUnit;
	}
	
	/**
	 * Deep-copies both values so edits to the clone's numbers do not reach this record; the name
	 * is an immutable String and the unit codes are primitives, so the shallow copy already covers
	 * them.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		RampRecord rec = (RampRecord) super.clone();
		rec.d_t = (UnitDouble) d_t.clone();
		rec.d_f = (UnitDouble) d_f.clone();
		return rec;
	}
	
	/**
	 * Equality uses name, time and function value only, so two records that differ just in unit
	 * codes compare equal.
	 */
	public boolean equals( Object o )
	{
		if ( ! (o instanceof RampRecord) ) return false;
		RampRecord rec = (RampRecord) o;
		if ( rec.d_name.equals( getName() ) && 
		     rec.d_t.equals(d_t) && rec.d_f.equals(d_f) )
		{
			return true;
		}
		return false;
	}
	
	public String getName()
	{
		return d_name;
	}
	
	public void setName( String name )
	{
		d_name = name;
	}
	
	public int getTUnit()
	{
		return d_tUnit;
	}
	
	public int getFUnit()
	{
		return d_fUnit;
	}
	
	public UnitDouble getT()
	{
		return d_t;
	}
	
	public UnitDouble getF()
	{
		return d_f;
	}
	
	public String getFDSType()
	{
		return "RAMP";
	}
	
	public void getInputRecords( Collection<FDSInputRecord> recs )
	{
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType( "RAMP" );
		
		rec.setValue( "ID", getName() );
		
		UnitSystem si = FdsSISystem.getInstance();
		
		rec.setValue( "T", getT().getValue(si.getUnit(d_tUnit)) );
		rec.setValue( "F", getF().getValue(si.getUnit(d_fUnit)) );
		
		recs.add( rec );
	}
}
