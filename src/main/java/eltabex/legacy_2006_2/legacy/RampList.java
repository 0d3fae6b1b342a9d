package eltabex.legacy_2006_2.legacy;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;

/** Keeps track of the assorted RampRecord objects in the model,
	backed by a Vector. */
public class RampList implements Serializable, Cloneable {

	//============================== CLASS MEMBERS ===============================
	static final long serialVersionUID = 1L;

	//======================== INSTANCE MEMBERS ================================
	private Vector < RampRecord > d_rampList = new Vector < RampRecord > ();

	//	CONSTRUCTORS	CONSTRUCTORS	CONSTRUCTORS	CONSTRUCTORS
	//------------------------------------------------------------------------
	/** Constructor. */
	public RampList()
	{
	}

	//	METHODS		METHODS		METHODS		METHODS		METHODS
	//------------------------------------------------------------------------
	/** Returns a collection of <i>all</i> the RampRecords contained in this
		RampList. */
	public Collection toCollection(){
		// This returns the backing Vector itself, not a copy, so changes to it affect this list.
		return d_rampList;
	}

	/** Get the i-th RampRecord.
		NOTE: list is INDEXED FROM ZERO */
	public RampRecord getRampRecord(int index)
	{
		// An index out of range throws ArrayIndexOutOfBoundsException.
		return d_rampList.elementAt(index);
	}
	
	/** Return a collection of all the ramp records with the given name. */
	public Collection<RampRecord> getRampRecords(String name){
		Vector<RampRecord> ramps = new Vector<RampRecord>();
		for(int i = 0; i < d_rampList.size(); i++) {
			RampRecord r = d_rampList.get(i);
			// A record with a null name throws NullPointerException here.
			if(r.getName().equals(name))
				ramps.add(r);
		}
		return ramps;
	}
	
	/** Return a ramp with the given name, built from the matching ramp records. */
	public Ramp getRamp(String name) {
		Collection<RampRecord> ramps = getRampRecords(name);
		// An unknown name gives a Ramp with an empty record collection, not null.
		return new Ramp(name, ramps);
	}

	//	METHODS		METHODS		METHODS		METHODS		METHODS
	//------------------------------------------------------------------------
	/** Implements cloning. */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		RampList temp = new RampList();

		for(int i=0; i < d_rampList.size(); i++)
		{
			RampRecord tempRec = d_rampList.elementAt(i);
			// This is a deep copy. Each record is cloned, so the new list shares no RampRecord
			// objects with this one.
			temp.d_rampList.add( (RampRecord)tempRec.clone() );
		}

		return temp;
	}	// END: clone

	//	METHODS		METHODS		METHODS		METHODS		METHODS
	//------------------------------------------------------------------------
	/** Returns the RampRecord count. */
	public int getCount()
	{
		return d_rampList.size();
	}

	/** Returns the number of unique ramps in this model. */
	public int getRampCount(){
		return getAllRamps().size();
	}

	/** Returns an array of all the RampRecord objects. */
	public RampRecord[] getAllRampList()
	{
		RampRecord[] list = new RampRecord[ d_rampList.size() ];
		return d_rampList.toArray(list);
	}
	
	/** Returns a collection of all the unique ramps in this container. */
	public Collection<Ramp> getAllRamps(){
		Collection<Ramp> ramps = new LinkedList<Ramp>();
		// The TreeSet removes repeated names and sorts them, so ramps come back in name order.
		Set<String> names = new TreeSet<String>();
		
		for(int m = 0; m < d_rampList.size(); m++) {
			RampRecord r = d_rampList.get(m);
			names.add(r.getName());
		}
		
		Iterator<String> nameIt = names.iterator();
		while(nameIt.hasNext()) {
			Ramp r = getRamp(nameIt.next());
			ramps.add(r);
		}
		
		return ramps;
	}

	/** Puts a RampRecord into the Vector. */
	public void addRampRecord(RampRecord newRampRecord)
	{	
		// No duplicate check is made, and a record with the same name joins that ramp.
		d_rampList.add(newRampRecord);
	}

	/** Adds the records associated with the given ramp to this container. */
	public void addRamp(Ramp newRamp) {
		Collection<RampRecord> rampRecords = newRamp.getRecords();
		// The ramp's own record objects are added directly, without copying.
		d_rampList.addAll(rampRecords);
	}
	
	/** Clears the Vector. */
	public void clearRampList()
	{
		d_rampList.removeAllElements();
	}
	
	/** Determines whether or not this collection contains ramp records
		named by the given name. */
	public boolean containsRampNamed(String name){
		for(int m = 0; m < d_rampList.size(); m++) {
			RampRecord ramp = d_rampList.get(m);
			
			if(ramp.getName().equals(name))
				return true;
		}
		return false;
	}
}
