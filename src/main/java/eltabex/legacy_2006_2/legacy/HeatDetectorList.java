package eltabex.legacy_2006_2.legacy;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.HeatDetector;

/** A serializable collection of all the heat detectors in a model. Never
	add the same heat detector object to more than one HeatDetectorList. */
public class HeatDetectorList extends Vector implements Serializable {

	//============================== CLASS MEMBERS ===============================
	static final long serialVersionUID = 1L;

	//============================== INSTANCE METHODS ============================
	/** Adds the given heat detector to the list. If the HeatDetector's
		Label is already in the list, false is returned; otherwise, true
		is returned and the heat detector is added. */
	public boolean addHeatDetector(HeatDetector detector) {
		// Labels are unique within the list. A duplicate label is refused even when the detector
		// object is a different one.
		int index = indexOfHeatDetector(detector.getLabel());
		if(index >= 0) {
			return false;
		} else {
			// This calls the deprecated add, which does no label check, so it is only safe behind
			// the check above.
			return add(detector);
		}
	}
	
	/** Removes the heat detector with the given label from this list and
		returns true if the heat detector was removed. If the heat detector
		is not found, false is returned. */
	public boolean removeHeatDetector(String label) {
		int index = indexOfHeatDetector(label);
		if(index < 0) {
			return false;
		} else {
			remove(index);
			return true;
		}
	}
	
	/** Determines whether or not the given label corresponds with a heat
		detector in this list. */
	public boolean heatDetectorExists(String label) {
		return indexOfHeatDetector(label) >= 0;
	}
	
	/** Returns the index of the HeatDetector with the given label in this
		list. If the specified HeatDetector is not in this list, -1 is
		returned. */
	public int indexOfHeatDetector(String label) {
		int index = -1;
		// This is a linear scan with the first match winning. A detector whose label is null
		// throws NullPointerException here.
		for(int m = 0; m < size(); m++) {
			HeatDetector h = (HeatDetector)get(m);
			if(h.getLabel().equals(label)) {
				index = m;
				break;
			}
		}
		return index;
	}

	/** Returns the heat detector with the given label or null if no such
		heat detector is in this list. */
	public HeatDetector getHeatDetector(String label) {
		int index = indexOfHeatDetector(label);
		if(index < 0)
			return null;
		else
			return (HeatDetector)get(index);
	}
	
	/** Returns the heat detector in the specified index.
		null is returned if the specified index is out of bounds. */
	public HeatDetector getHeatDetector(int index) {
		// An out-of-range index returns null instead of throwing, unlike the inherited get.
		if (index<size() && index>=0)
		{
			return (HeatDetector)get(index);
		}
		else
		{
			return null;
		}
	}
	
	/** Returns an array of all the heat detectors in this collection. */
	public HeatDetector[] getAllHeatDetectors() {
		return (HeatDetector[])toArray(new HeatDetector[size()]);
	}

	//=========================================================================
	// The following are overridden and deprecated to discourage their use.
	//=========================================================================

	@Override
	@Deprecated
	public void add(int index, Object element) {
		// These overrides still work as in Vector and skip the unique-label check. Add through
		// addHeatDetector to keep labels unique.
		super.add(index, element);
	}
	
	@Override
	@Deprecated
	public synchronized boolean add(Object element) {
		return super.add(element);
	}

	@Override
	@Deprecated
	public synchronized boolean addAll(Collection c) {
		return super.addAll(c);
	}
	
	@Override
	@Deprecated
	public synchronized boolean addAll(int index, Collection c) {
		return super.addAll(index, c);
	}

	@Override
	@Deprecated
	public synchronized void addElement(Object obj) {
		super.addElement(obj);
	}
	
	@Override
	@Deprecated
	public synchronized void copyInto(Object[] anArray) {
		super.copyInto(anArray);
	}
	
	@Override
	@Deprecated
	public synchronized void insertElementAt(Object obj, int index) {
		super.insertElementAt(obj, index);
	}
	
	@Override
	@Deprecated
	public synchronized Object set(int index, Object element) {
		return super.set(index, element);
	}
	
	@Override
	@Deprecated
	public synchronized void setElementAt(Object obj, int index) {
		super.setElementAt(obj, index);
	}
	
}
