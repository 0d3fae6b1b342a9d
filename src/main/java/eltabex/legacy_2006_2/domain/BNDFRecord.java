/*
 * Models one FDS BNDF line: a quantity name, an optional sampling interval DTSAM and a table of
 * named extra parameters, each with a unit type. getInputRecords writes these as one BNDF input
 * record in FDS SI units. The parameters CHARACTERISTIC_VELOCITY and GAUGE_TEMPERATURE are routed
 * to each owning domain's MiscRecord by setExtraParam, read from it by getExtraParam, cleared
 * there by destroy and kept out of the BNDF record. Deserialization converts legacy extra
 * parameters and, for some input streams, range-checks DTSAM.
 */
package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.jscience.physics.units.SI;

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

/**
 * Encapsulation of required model inputs for the FDS BNDF Line
 */
public class BNDFRecord extends ADomainObject<PyroMod> 
						implements Serializable, IFDSRenderable, IPyroObject {

	static final long serialVersionUID = 1L;
	public static final String DEPTH = "DEPTH";
	public static final UnitDouble DEF_DEPTH = new UnitDouble(0, SI.METER);

	
	public String getTypeDescription() { return "Boundary Quantity"; }
	
	public BNDFRecord(UnitDouble dtsam, String quantity) {
		d_quantity = quantity;
		d_dtsam = dtsam;
	}
	
    
	/**
	 * Only DTSAM has a range; any other field name gives null.
	 */
	public static ValueRange getValueRange(String field) { return d_ranges.get(field); } 
	
		
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		// Fields are read first, so the extra-parameter table exists before legacy entries are
		// converted and DTSAM is checked.
		ois.defaultReadObject();
		
		updateExtraParams();
		
		// The DTSAM range is checked only for streams that are not EltaBex streams or whose
		// version is below 13. A value outside the range becomes null, so it is left out of the
		// output.
		if ((!(ois instanceof EltaBexObjectInputStream) || 
				(((ois instanceof EltaBexObjectInputStream) &&
						(((EltaBexObjectInputStream)ois).getVersion() < 13)))) && (d_dtsam != null)) {
			if (!getValueRange("DTSAM").checkValue(d_dtsam)) {
				d_dtsam = null;
			}
		}
		
	}

	public boolean equals(Object o) {
		// Two records are equal when quantity, extra-parameter table and DTSAM all match, and two
		// null DTSAM values count as equal.
		if (!(o instanceof BNDFRecord)) return false;
		BNDFRecord b = (BNDFRecord)o;		
				
		if (!d_quantity.equals(b.d_quantity) ||
			!d_htExtraParams.equals(b.d_htExtraParams) ||
			((d_dtsam == null)?(b.d_dtsam != null):
			 !d_dtsam.equals(b.d_dtsam))) return false;
		
		return true;
	}
	
	public Object clone() {
		// DTSAM and each parameter value are cloned, so the copy shares no UnitDouble with this
		// record.
		UnitDouble dtsam = (d_dtsam != null)?(UnitDouble)d_dtsam.clone():null;
		BNDFRecord clone = new BNDFRecord(dtsam, d_quantity);
		
		// Extra parameters are copied through setExtraParam, which stores them in the clone's own
		// table although a new clone belongs to no domain.
		for (Iterator it = d_htExtraParams.values().iterator(); it.hasNext();) {
			ExtraParam ep = (ExtraParam)it.next();
			clone.setExtraParam(ep.d_sName, (UnitDouble)ep.d_udValue.clone(), ep.d_unitType);
		}
		
		return clone;
	}
	
	private void updateExtraParams() {
		
		Object value;
		UnitDouble udValue;
		
		String sName;
		Iterator keys = d_htExtraParams.keySet().iterator();
		
		// Entries are replaced with put on keys that already exist while the key set is iterated;
		// this adds or removes no key, so the iteration is not disturbed.
		while (keys.hasNext()) {
			sName = (String)keys.next();
			value = d_htExtraParams.get(sName);
			if (value instanceof eltabex.legacy_2006_2.legacy.BNDFRecord.ExtraParam) {
				eltabex.legacy_2006_2.legacy.BNDFRecord.ExtraParam oldParam = 
					(eltabex.legacy_2006_2.legacy.BNDFRecord.ExtraParam)value;
				// For example, a legacy value of 20 becomes 20 degrees Celsius, stored under the
				// same name.
				udValue = new UnitDouble(oldParam.d_dValue, SI.CELSIUS);
				//legacy values are temperatures in Celsius (unit type 1)
				ExtraParam newParam = new ExtraParam(sName, udValue, 1);
				d_htExtraParams.put(sName, newParam);
			}
		}
	}

	///////////////////////////
	////End Builtin Methods////
	///////////////////////////

	
	///Notify the MiscRecord that its characteristic velocity or gauge temperature attributes have been removed
	public boolean destroy(){ 
		// Only parameters present in this record clear the matching MiscRecord field, in every
		// domain that holds the record; the result is always true.
		ExtraParam[] params = getAllExtraParams();
		for (Iterator it = getDomains().iterator(); it.hasNext();) {
			PyroMod mod = (PyroMod)it.next();
		
			for(int i =0; i<params.length; i++){
				if(params[i].d_sName.equals("CHARACTERISTIC_VELOCITY")){
				    mod.getMiscManager().getMiscRecord().setCharVel(null);
				}
				else if (params[i].d_sName.equals("GAUGE_TEMPERATURE")){
				    mod.getMiscManager().getMiscRecord().setGaugeTemp(null);
				}
			}
		}
		return true;
	}
	
		
	///////////
	////API////
	///////////
	
	public UnitDouble getDTSam() { return d_dtsam; }
	
	public void setDTSam(UnitDouble dtsam) { 
		d_dtsam = dtsam;
		fireDomainEvent(new PyroDomainEvent(this, BNDFRecord.class, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	public String getQuantity() { return d_quantity; }
	
	public void setQuantity(String quantity) { 
		d_quantity = quantity;
		fireDomainEvent(new PyroDomainEvent(this, BNDFRecord.class, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	public UnitDouble getExtraParam(String paramName){
		// For the two MiscRecord-backed names the value comes from the first domain's MiscRecord;
		// with no domain, or for any other name, the local table supplies it.
		for (Iterator it = getDomains().iterator(); it.hasNext();) {
			PyroMod mod = (PyroMod)it.next();
			if(paramName.equals("CHARACTERISTIC_VELOCITY")){
			    return mod.getMiscManager().getMiscRecord().getCharVel();
			}
			else if (paramName.equals("GAUGE_TEMPERATURE")){
			    return mod.getMiscManager().getMiscRecord().getGaugeTemp();
			}
		}
	    return ((ExtraParam)d_htExtraParams.get(paramName)).d_udValue;
	}
	
	public int getExtraParamUnitType(String paramName) {
		// The unit type is the index getInputRecords passes to the FDS SI unit system to choose
		// the output unit.
		return ((ExtraParam)d_htExtraParams.get(paramName)).d_unitType;
	}
	
	public ExtraParam[] getAllExtraParams(){
		return (ExtraParam[])d_htExtraParams.values().
			toArray(new ExtraParam[d_htExtraParams.size()]);
	}
	
	public void setExtraParam(String name, UnitDouble value, int unitType){
 		// The value is stored in the local table whether or not the record belongs to a domain;
 		// the two MiscRecord-backed parameters also go to each domain's MiscRecord.
 		for (Iterator it = getDomains().iterator(); it.hasNext();) {
			PyroMod mod = (PyroMod)it.next();
			if(name.equals("CHARACTERISTIC_VELOCITY")){
			    mod.getMiscManager().getMiscRecord().setCharVel(value);
			}
			else if (name.equals("GAUGE_TEMPERATURE")){
			    mod.getMiscManager().getMiscRecord().setGaugeTemp(value);
			}
		}
		// An existing entry keeps the unit type it was created with; only its value is replaced.
		ExtraParam eparam = (ExtraParam)d_htExtraParams.get(name);
		if(eparam == null){
		    eparam = new ExtraParam(name, value, unitType);
		    d_htExtraParams.put(name, eparam);
		}
		else{
		    eparam.d_udValue = value;
		}
		// The change event fires once per call, after the local table is updated.
		fireDomainEvent(new PyroDomainEvent(this, BNDFRecord.class, PyroDomainEvent.OBJECT_CHANGED));
	}

	
	/////////////////////
	///IFDSRenderable////
	/////////////////////
	
	public String getFDSType(){return("BNDF");}
	
	public void getInputRecords(Collection<FDSInputRecord> recs){
		
		FDSInputRecord record = new FDSInputRecord();
		
		record.setType("BNDF");
		
		record.setValue("QUANTITY", d_quantity);
		
		//Dtsam is an optional parameter.  Don't need to output it to the FDS file if
		//it isn't set.
		UnitSystem fdsUS = FdsSISystem.getInstance();
		// DTSAM is written as a plain number in the time unit of the FDS SI system.
		if (d_dtsam != null) {
			record.setValue("DTSAM", d_dtsam.getValue(fdsUS.getTimeUnit()));
		}
		
		ExtraParam[] params = getAllExtraParams();
	
		for(int i =0; i < params.length; i++){
			// The two MiscRecord-backed parameters are left out of the BNDF record; every other
			// parameter is converted to the unit its type selects.
			if(!(params[i].d_sName.equals("CHARACTERISTIC_VELOCITY")
				|| params[i].d_sName.equals("GAUGE_TEMPERATURE"))){
				record.setValue(params[i].d_sName, 
					params[i].d_udValue.getValue(fdsUS.getUnit(params[i].d_unitType)));
			}
		}
		
		recs.add(record);
	}


	/**
	 * As a non-static inner class, each parameter holds a reference to its enclosing record, which
	 * is serialized along with it.
	 */
	public class ExtraParam implements Serializable{	
		static final long serialVersionUID = 1L;
	    public ExtraParam(String name, UnitDouble value, int unitType){ d_udValue = value; d_sName = name; d_unitType = unitType; }
	    public UnitDouble d_udValue;
	    public double d_dValue;
	    public String d_sName;
	    int d_unitType;
	}


	private UnitDouble d_dtsam = null;
	private String d_quantity = null;
    /**
     * Keyed by parameter name; right after a stream is read, values may still be legacy ExtraParam
     * objects until updateExtraParams replaces them.
     */
    private Hashtable d_htExtraParams = new Hashtable(5);
  
    private static final Hashtable<String, ValueRange> d_ranges;
    
	static { 
		// The range table is built once, when the class loads, and gives DTSAM a minimum of zero
		// in the FDS SI time unit.
		UnitSystem si = FdsSISystem.getInstance();
	  	
		d_ranges = new Hashtable<String, ValueRange>(1);
		d_ranges.put("DTSAM", UnitDoubleValueRange.createCheckedMin(0.0d, 
				si.getTimeUnit(), false));
	}

}
