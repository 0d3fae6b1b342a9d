/*
 * Holds one particle definition as a domain object, with its physical quantities stored as
 * UnitDouble values and turned into FDS SI units when output is built. Each setter replaces a
 * field and fires an OBJECT_CHANGED event; all but the ID setter also run the dependents task.
 * Bulk changes (imprint, setToDefaults) pause updates and resume with a single event.
 * getInputRecords turns the state into one PART input record and writes the physical properties
 * only for particles that have mass. readObject rebuilds records from older serialized layouts and
 * can reset out-of-range values using a static table of ranges keyed by FDS keyword.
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
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnIDTask;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnTask;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;

/**
 * PartRecord defines the particle input parameters
 * 
 */

public class PartRecord extends ADomainObject<PyroMod> 
                        implements Serializable, 
                                   Cloneable, 
                                   IPyroDependedOn,
                                   IFDSRenderable
{

  /**
   * Kept at 1 because layout changes are absorbed by readObject, which reads fields by name;
   * changing this value would make streams written with 1 fail to load.
   */
  static final long serialVersionUID = 1L;
  /**
   * getInputRecords leaves QUANTITY out when d_quantity equals this string; setToDefaults starts
   * every record with it.
   */
  public static final String NO_QUANTITY = "none";

  // member vars

  // definition
  private String d_ID;      // particle ID

  // specific to evaporating particles
  private double  d_gamma;   // drag coefficient, PartList
  /**
   * Written as SAMPLING_FACTOR whether or not the particle is massless.
   */
  private int     d_sample;  // statistical sampling factor
  /**
   * Written only when greater than 0 and the particle is not massless, together with STATIC and
   * MASS_PER_VOLUME.
   */
  private int     d_initDrop;// number of particles created at IGNITION
  /**
   * Written as DROPLETS_PER_SECOND only for particles with mass; its range has a minimum of 1.
   */
  private int     d_dropSec; // constant particle injection rate after IGNITION
  /**
   * When true, getInputRecords skips every physical property, and getInitDropFDS returns false
   * whatever d_initDrop holds.
   */
  private boolean d_massless;// whether the particules have a mass
  private boolean d_static;  // whether the particles may move
  private boolean d_fuel;    // whether the particle is a fuel that burns
  private boolean d_water;   // whether the particle is water
  /**
   * When true, INITIAL_TEMPERATURE is left out of the output, although d_udInitTemp keeps its
   * value.
   */
  private boolean d_initTempFDS; // whether particle temp is initialized
                                 // by FDS rather than by the user
  private String  d_quantity;
  /**
   * This field and d_quantityColor are copied by imprint and compared by equals, but
   * getInputRecords does not write them.
   */
  private String  d_quantityScalar;
  private String  d_quantityColor;

  // User Doubles
  private UnitDouble d_udDensity;   // particle density
  private UnitDouble d_udVapTemp;   // temperature at which
                                    // particles start to vaporize
  private UnitDouble d_udMeltTemp;  // temperature at which
                                    // particles start to melt
  private UnitDouble d_udSpecHeat;  // specific heat
  private UnitDouble d_udHeatVap;   // heat of vaporization
  private UnitDouble d_udDiameter;  // particle diameter
  private UnitDouble d_udHeatCombust; // if water burns, this defines how 
                                      // much heat it generates
  private UnitDouble d_udMassVol;   // mass per unit volume
  /**
   * Written as AGE for every particle, massless or not, converted to the FDS time unit.
   */
  private UnitDouble d_udAge;       // age of particle
  private UnitDouble d_udInitTemp;  // initial temperature


  /**
   * Keyed by FDS keyword names, not field names; getValueRange reads it, and readObject uses it to
   * reset values from older files.
   */
  private static final Hashtable<String, ValueRange> d_ranges;
    
  static {
		// Units come from the FDS SI system, the same system the stored UnitDoubles default to, so
		// range checks and values share one set of units.
		FdsSISystem si = FdsSISystem.getInstance();
    	d_ranges = new Hashtable<String, ValueRange>(2);
  		d_ranges.put("NUMBER_INITIAL_DROPLETS",
  			IntValueRange.createCheckedMin(0, true));
  		d_ranges.put("DROPLETS_PER_SECOND",
    		IntValueRange.createCheckedMin(1, true));
  		d_ranges.put("AGE",
    		UnitDoubleValueRange.createCheckedMin(0,
    			si.getTimeUnit(), false));
  		d_ranges.put("DENSITY",
    		UnitDoubleValueRange.createCheckedMin(0,
    			si.getDensityUnit(), false));
  		d_ranges.put("DIAMETER",
    		UnitDoubleValueRange.createCheckedMin(0,
    			si.getDiameterUnit(), true));
  		d_ranges.put("HEAT_OF_COMBUSTION",
    		UnitDoubleValueRange.createCheckedMin(0,
    			si.getSpecEnergyUnit(), true));
  		d_ranges.put("HEAT_OF_VAPORIZATION",
    		UnitDoubleValueRange.createCheckedMin(0,
    			si.getSpecEnergyUnit(), true));
  		d_ranges.put("MASS_PER_VOLUME",
    		UnitDoubleValueRange.createCheckedMin(0,
    			si.getDensityUnit(), true));
  		d_ranges.put("SPECIFIC_HEAT",
    		UnitDoubleValueRange.createCheckedMin(0,
    			si.getSpecHeatUnit(), true));
  }

  /**
   * Returns null for any keyword without an entry, for example GAMMA_D or
   * VAPORIZATION_TEMPERATURE, so callers must allow for a null range.
   */
  public static ValueRange getValueRange(String field) {
  	return d_ranges.get(field);
  }


  /**
   * initUDs makes every UnitDouble non-null at zero, then setToDefaults overwrites them with
   * defaults and fires one change event that also runs the dependents task.
   */
  public PartRecord(String name) {
    d_ID = name;
    initUDs();
    setToDefaults();
  }


  /**
   * Create a deep copy of this PartRecord, including
   * all of its attributes.
   */
   @Override
   public Object clone() {
     // imprint then gives the copy its own clones of every UnitDouble, so the two records hold no
     // UnitDouble in common.
     PartRecord clone = (PartRecord) super.clone();
     clone.imprint(this);
     return clone;
   }
   
   /**
    * Imprints this object with the attributes of the given object.
    */
    public void imprint(Object obj) {
      // Any other type, null included, is ignored without firing an event.
      if (!(obj instanceof PartRecord)) {
        return;
      }
      // Pausing here and resuming at the end groups the rename and all the assignments under the
      // single event sent by resumeWithEvent.
      pauseUpdates(false);
      PartRecord p = (PartRecord) obj;

      // The ID goes through the task instead of a direct assignment; the task calls back into the
      // private setID.
      taskSetID(p.d_ID).run();
      d_gamma = p.d_gamma;
      d_sample = p.d_sample;
      d_initDrop = p.d_initDrop;
      d_dropSec = p.d_dropSec;
      d_massless = p.d_massless;
      d_static = p.d_static;
      d_fuel = p.d_fuel;
      d_water = p.d_water;
      d_initTempFDS = p.d_initTempFDS;
      d_quantity = p.d_quantity;
      d_quantityScalar = p.d_quantityScalar;
      d_quantityColor = p.d_quantityColor;

      // clone, so that the other object gets his own copy
      d_udDensity    = (UnitDouble) p.d_udDensity.clone();
      d_udVapTemp    = (UnitDouble) p.d_udVapTemp.clone();
      d_udMeltTemp   = (UnitDouble) p.d_udMeltTemp.clone();
      d_udSpecHeat   = (UnitDouble) p.d_udSpecHeat.clone();
      d_udHeatVap    = (UnitDouble) p.d_udHeatVap.clone();
      d_udDiameter   = (UnitDouble) p.d_udDiameter.clone();
      d_udHeatCombust= (UnitDouble) p.d_udHeatCombust.clone();
      d_udMassVol    = (UnitDouble) p.d_udMassVol.clone();
      d_udAge        = (UnitDouble) p.d_udAge.clone();
      d_udInitTemp   = (UnitDouble) p.d_udInitTemp.clone();

      // Notify GUI and update dependents
      resumeWithEvent(true); 
    }

  /**
   * Fires no event; it only makes sure every UnitDouble field is non-null, in FDS SI units, before
   * setToDefaults or any getter runs.
   */
  public void initUDs() {
    // Values are kept in FDS SI units
    UnitSystem fdsUS = FdsSISystem.getInstance();

    // create user doubles
    d_udDensity     = new UnitDouble(0, fdsUS.getDensityUnit());
    d_udVapTemp     = new UnitDouble(0, fdsUS.getTempUnit());
    d_udMeltTemp    = new UnitDouble(0, fdsUS.getTempUnit());
    d_udSpecHeat    = new UnitDouble(0, fdsUS.getSpecHeatUnit());
    d_udHeatVap     = new UnitDouble(0, fdsUS.getSpecEnergyUnit());
    d_udDiameter    = new UnitDouble(0, fdsUS.getDiameterUnit());
    d_udHeatCombust = new UnitDouble(0, fdsUS.getSpecEnergyUnit());
    d_udMassVol     = new UnitDouble(0, fdsUS.getDensityUnit());
    d_udAge         = new UnitDouble(0, fdsUS.getTimeUnit());
    d_udInitTemp    = new UnitDouble(0, fdsUS.getTempUnit());
  }

  /**
   * Resets every field except d_ID. readObject builds a fresh record to take these values as
   * replacements for out-of-range data.
   */
  public void setToDefaults() {
    // Values are kept in FDS SI units
    UnitSystem fdsUS = FdsSISystem.getInstance();

    pauseUpdates(false);

    // assign default values.

    // thermo
    d_udDensity    = new UnitDouble(1000, fdsUS.getDensityUnit());
    d_udVapTemp    = new UnitDouble(100 , fdsUS.getTempUnit());
    d_udMeltTemp   = new UnitDouble(0   , fdsUS.getTempUnit());
    d_udSpecHeat   = new UnitDouble(4.184, fdsUS.getSpecHeatUnit());
    d_udHeatVap    = new UnitDouble(2.259e3, fdsUS.getSpecEnergyUnit());
    d_udDiameter   = new UnitDouble(100 , fdsUS.getDiameterUnit());
    d_udHeatCombust= new UnitDouble(0   , fdsUS.getSpecEnergyUnit());
    d_udMassVol    = new UnitDouble(1   , fdsUS.getDensityUnit());
    d_udAge        = new UnitDouble(100000, fdsUS.getTimeUnit());
    d_udInitTemp   = new UnitDouble(  20, fdsUS.getTempUnit());
    d_gamma  = 2.4;

    // flags
    d_massless = true;
    d_static   = false;
    d_fuel     = false;
    d_water    = false;

    // miscel
    d_sample   = 1;
    d_quantity = NO_QUANTITY; //"none"
    d_quantityScalar = "TEMPERATURE";
    d_quantityColor = "RED";
    d_initDrop = 0;

    // Default injection rate; readObject also uses it to replace a rate of 0 from older files,
    // since DROPLETS_PER_SECOND has a minimum of 1.
    d_dropSec  = 1000;

    // GUI state variable
    d_initTempFDS = true;

    // Notify GUI
    resumeWithEvent(true);
  }

/**
 * Returns the change without applying it: nothing happens until the caller runs the task. The
 * anonymous subclass routes the task's setID to this record's private setID, passing the domains
 * from getDomains.
 */
public Task taskSetID(String newID) {
  return new AChangePyroDepOnIDTask(this,newID,getDomains()){
    @Override
    public void setID(String newID) {
      PartRecord.this.setID(newID);
    }    
  };
}  

/**
* setID
* 
* @param name    new ID name
*/

  private void setID(String name) {
    // Fires with updateDependents false, so a rename does not run AChangePyroDepOnTask from here.
    d_ID = name;
    fireChangeEvent(false);
  }

  /**
   * Like the other unit setters, it stores the value in the unit it was given, with no conversion
   * or range check; conversion to FDS SI happens in getInputRecords, and getValueRange offers the
   * limits.
   */
  public void setDensity(double density, Unit u) {
    d_udDensity = new UnitDouble(density, u);
    fireChangeEvent(true);
  }

  public void setVapTemp(double vapTemp, Unit u) {
    d_udVapTemp = new UnitDouble(vapTemp, u);
    fireChangeEvent(true);
  }

  public void setMeltTemp(double meltTemp, Unit u) {
    d_udMeltTemp = new UnitDouble(meltTemp, u);
    fireChangeEvent(true);
  }

  public void setSpecificHeat(double specHeat, Unit u) {
    d_udSpecHeat = new UnitDouble(specHeat, u);
    fireChangeEvent(true);
  }

  public void setHeatVap(double heatVap, Unit u) {
    d_udHeatVap = new UnitDouble(heatVap, u);
    fireChangeEvent(true);
  }

  public void setDiameter(double diameter, Unit u) {
    d_udDiameter = new UnitDouble(diameter, u);
    fireChangeEvent(true);
  }

  /**
   * Written as GAMMA_D only for particles with mass; it has no entry in the range table.
   */
  public void setGamma(double gamma) {
    d_gamma = gamma;
    fireChangeEvent(true);
  }

  public void setMassless(boolean massless) {
    d_massless = massless;
    fireChangeEvent(true);
  }

  public void setStatic(boolean isStatic) {
    d_static = isStatic;
    fireChangeEvent(true);
  }

  public void setFuel(boolean fuel) {
    d_fuel = fuel;
    fireChangeEvent(true);
  }

  public void setHeatCombust(double heatCombust, Unit u) {
    d_udHeatCombust = new UnitDouble(heatCombust, u);
    fireChangeEvent(true);
  }

  public void setWater(boolean water) {
    d_water = water;
    fireChangeEvent(true);
  }

  public void setSample(int sample) {
    d_sample = sample;
    fireChangeEvent(true);
  }

  public void setQuantity(String quantity) {
    d_quantity = quantity;
    fireChangeEvent(true);
  }

  public void setQuantityScalar(String quantity) {
    d_quantityScalar = quantity;
    fireChangeEvent(true);
  }

  public void setQuantityColor(String quantity) {
    d_quantityColor = quantity;
    fireChangeEvent(true);
  }

  public void setInitDrop(int initDrop) {
    d_initDrop = initDrop;
    fireChangeEvent(true);
  }

  public void setMassVol(double massVol, Unit u) {
    d_udMassVol = new UnitDouble(massVol, u);
    fireChangeEvent(true);
  }


  public void setDropSec(int dropSec) {
    d_dropSec = dropSec;
    fireChangeEvent(true);
  }

  public void setAge(double age, Unit u) {
    d_udAge = new UnitDouble(age, u);
    fireChangeEvent(true);
  }

  public void setInitTemp(double temp, Unit u) {
    if (d_udInitTemp == null) {
      d_udInitTemp = new UnitDouble(temp, u);
    } else {
      d_udInitTemp = new UnitDouble(temp, u);
    }
    fireChangeEvent(true);
  }


  /**
   * Simple Bean style setter for the init temp
   *
   * @param ud - init temperature
   */
  public void setInitTemp(UnitDouble ud) {
    // Stores the given object itself, unlike the other setters, which build a new UnitDouble from
    // a number and a unit.
    d_udInitTemp = ud;
    fireChangeEvent(true);
  }
  
  /**
   * setInitTempFDS
   * 
   * @param state     temperature flag
   */
  
    public void setInitTempFDS(boolean state) {
      // Only affects output: false makes getInputRecords write INITIAL_TEMPERATURE.
      d_initTempFDS = state;
      fireChangeEvent(true);
    }


  /*************************************************************************
   *                                                                       *
   *  Get Methods => Methods to get information from the PARTS object      *
   *                                                                       *
   *************************************************************************/
  public String getID() {
    return d_ID;
  }

  public UnitDouble getDensity() {
    return d_udDensity;
  }

  public UnitDouble getVapTemp() {
    return d_udVapTemp;
  }

  public UnitDouble getMeltTemp() {
    return d_udMeltTemp;
  }

  public UnitDouble getSpecificHeat(){
    return d_udSpecHeat;
  }

  public UnitDouble getHeatVap(){
    return d_udHeatVap;
  }
      
  public UnitDouble getDiameter() {
    return d_udDiameter;
  }

  public double getGamma(){
    return d_gamma;
  }

  public boolean getMassless(){
    return d_massless;
  }

  public boolean getStatic(){
    return d_static;
  }

  public boolean getFuel(){
    return d_fuel;
  }

  public UnitDouble getHeatCombust(){
    return d_udHeatCombust;
  }

  public boolean getWater(){
    return d_water;
  }

  public int  getSample(){
    return d_sample;
  }

  public String getQuantity() {
    return d_quantity;
  }

  public String getQuantityScalar() {
    return d_quantityScalar;
  }

  public String getQuantityColor() {
    return d_quantityColor;
  }

  /**
   * Returns true if INITIAL_DROPLETS will be printed to FDS input file.
   * Only use after construction of all fields.
   */
  public boolean getInitDropFDS(){
    // Example: initDrop 5 with massless false gives true; with massless true it gives false,
    // matching the nesting in getInputRecords.
    return (getInitDrop() > 0 && !getMassless());
  }

  public int getInitDrop(){
    return d_initDrop;
  }

  public UnitDouble getMassVol(){
    return d_udMassVol;
  }

  public int getDropSec(){
    return d_dropSec;
  }

  public UnitDouble getAge() {
    return d_udAge;
  }

  public UnitDouble getInitTemp() {
    return d_udInitTemp;
  }
  
  public boolean getInitTempFDS(){
    return d_initTempFDS;
  }  

  /*************************************************************************
   *                                                                       *
   *  FDS I/O => Methods to handle the writing of FDS files                *
   *                                                                       *
   *************************************************************************/
  @Override
  public String getFDSType() {
    // Used both as the record type and, through getUniqueTypeKey, as the type key shared by every
    // PartRecord.
    return "PART";
  }

  @Override
  public void getInputRecords(Collection<FDSInputRecord> recs) {
    FDSInputRecord rec = new FDSInputRecord();
    rec.setType("PART");

    // Values are written in FDS SI units
    UnitSystem si = FdsSISystem.getInstance();

    // ID, MASSLESS, SAMPLING_FACTOR and AGE are written for every particle; QUANTITY is added
    // unless it is NO_QUANTITY.
    rec.setValue("ID", getID());
    rec.setValue("MASSLESS", getMassless());
    rec.setValue("SAMPLING_FACTOR", getSample());
    // getValue converts from whatever unit the age was set in, so the record always holds FDS SI
    // values.
    rec.setValue("AGE", getAge().getValue(si.getTimeUnit()));
    if (!getQuantity().equals(NO_QUANTITY))
      rec.setValue("QUANTITY", getQuantity());

    // Example: a massless particle produces only the fields above, and none of the thermal, size,
    // fuel or droplet fields below.
    if (!getMassless()) {
      rec.setValue("DENSITY",
          getDensity().getValue(si.getDensityUnit()));
      rec.setValue("VAPORIZATION_TEMPERATURE",
          getVapTemp().getValue(si.getTempUnit()));
      rec.setValue("MELTING_TEMPERATURE",
          getMeltTemp().getValue(si.getTempUnit()));
      rec.setValue("SPECIFIC_HEAT",
          getSpecificHeat().getValue(si.getSpecHeatUnit()));
      rec.setValue("HEAT_OF_VAPORIZATION",
          getHeatVap().getValue(si.getSpecEnergyUnit()));
      rec.setValue("DIAMETER",
          getDiameter().getValue(si.getDiameterUnit()));
      rec.setValue("GAMMA_D", getGamma());
      rec.setValue("FUEL", getFuel());
      // HEAT_OF_COMBUSTION appears only for fuel particles; otherwise the stored value is kept but
      // not written.
      if (getFuel())
        rec.setValue("HEAT_OF_COMBUSTION",
            getHeatCombust().getValue(si.getSpecEnergyUnit()));
      rec.setValue("WATER", getWater());
      // STATIC, NUMBER_INITIAL_DROPLETS and MASS_PER_VOLUME go together, and only when initial
      // droplets are requested.
      if (getInitDrop() > 0) {
        rec.setValue("STATIC", getStatic());
        rec.setValue("NUMBER_INITIAL_DROPLETS", getInitDrop());
        rec.setValue("MASS_PER_VOLUME",
            getMassVol().getValue(si.getDensityUnit()));
      }
      rec.setValue("DROPLETS_PER_SECOND", getDropSec());
      // The temperature is written only when the user, not FDS, sets it.
      if (!getInitTempFDS())
        rec.setValue("INITIAL_TEMPERATURE",
            getInitTemp().getValue(si.getTempUnit()));
    }
    // Each call adds exactly one record, so recs must be a collection that accepts additions.
    recs.add(rec);
  }

@Override
public boolean equals(Object obj) {
  // Compares all 23 instance fields, the ID included; UnitDoubles and strings use their equals,
  // and gamma uses ==.
  if (obj == this) return true;
  if (obj instanceof PartRecord)
    return (((PartRecord) obj).d_ID.equals(d_ID) &&
            ((PartRecord) obj).d_udInitTemp.equals(d_udInitTemp) &&
            ((PartRecord) obj).d_udDensity.equals(d_udDensity) &&
            ((PartRecord) obj).d_udVapTemp.equals(d_udVapTemp) &&
            ((PartRecord) obj).d_udMeltTemp.equals(d_udMeltTemp) &&
            ((PartRecord) obj).d_udSpecHeat.equals(d_udSpecHeat) &&
            ((PartRecord) obj).d_udHeatVap.equals(d_udHeatVap) &&
            ((PartRecord) obj).d_udDiameter.equals(d_udDiameter) &&
            ((PartRecord) obj).d_gamma == d_gamma &&
            ((PartRecord) obj).d_udHeatCombust.equals(d_udHeatCombust) &&
            ((PartRecord) obj).d_sample == d_sample &&
            ((PartRecord) obj).d_udMassVol.equals(d_udMassVol) &&
            ((PartRecord) obj).d_initDrop == d_initDrop &&
            ((PartRecord) obj).d_dropSec == d_dropSec &&
            ((PartRecord) obj).d_udAge.equals(d_udAge) &&
            ((PartRecord) obj).d_massless == d_massless &&
            ((PartRecord) obj).d_static == d_static &&
            ((PartRecord) obj).d_fuel == d_fuel &&
            ((PartRecord) obj).d_water == d_water &&
            ((PartRecord) obj).d_quantity.equals(d_quantity) &&
            ((PartRecord) obj).d_quantityScalar.equals(d_quantityScalar) &&
            ((PartRecord) obj).d_quantityColor.equals(d_quantityColor) &&
            ((PartRecord) obj).d_initTempFDS == d_initTempFDS
            );
   // Reached for null and for any object that is not a PartRecord.
   return false;
} 

  /**
   * Custom deserialization reads fields by name so that files written by earlier layouts still
   * load. Absent fields fall back to the defaults given here, not to setToDefaults(). So a record
   * from an old file can hold 0 for sample and drop rate and "" for the quantity strings.
   * d_initTempFDS is true when absent from the stream.
   */
  private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
    // Reading the fields by name lets each one be tested with defaulted when an older layout lacks
    // it.
    ObjectInputStream.GetField gf = stream.readFields();
    d_ID = (String) gf.get("d_ID", null);
    d_gamma = gf.get("d_gamma", 0.0);
    // Null when the stream has no d_udAge; the older age fields are then tried in turn.
    d_udAge  = (UnitDouble)gf.get("d_udAge", null);

    // fall back to the older age fields
    if (gf.defaulted("d_udAge")) {
      // The -1 is never used, because defaulted decides the branch. Example: a stream holding only
      // the int d_age of 30 gives an age of 30 in the FDS time unit.
      double secondAge = gf.get("d_ageReal", -1d); // try to get the second age
      if (gf.defaulted("d_ageReal")) {
        // use first age
        int firstAge = gf.get("d_age",0);
        d_udAge = new UnitDouble(firstAge, FdsSISystem.getInstance().getTimeUnit());
      } else {
        d_udAge = new UnitDouble(secondAge, FdsSISystem.getInstance().getTimeUnit());
      }
    }
    
    // Values are kept in FDS SI units
    UnitSystem fdsUS = FdsSISystem.getInstance();

    // check for previous PartRecord versions
    // Use d_udDensity for this (must *be* there)
    d_udDensity  = (UnitDouble)gf.get("d_udDensity", null);
    // The presence of d_udDensity alone chooses the layout; in the new layout the other
    // UnitDoubles are read as stored and may be null, hence the null guards in the range checks
    // below.
    if (!gf.defaulted("d_udDensity")) {
      d_udVapTemp     = (UnitDouble)gf.get("d_udVapTemp", null);
      d_udMeltTemp    = (UnitDouble)gf.get("d_udMeltTemp", null);
      d_udSpecHeat    = (UnitDouble)gf.get("d_udSpecHeat", null);
      d_udHeatVap     = (UnitDouble)gf.get("d_udHeatVap", null);
      d_udDiameter    = (UnitDouble)gf.get("d_udDiameter", null);
      d_udHeatCombust = (UnitDouble)gf.get("d_udHeatCombust", null);
      d_udMassVol     = (UnitDouble)gf.get("d_udMassVol", null);
    } else {
      //create the appropriate UnitDoubles the old way
      d_udDensity     = new UnitDouble(gf.get("d_density", 0.0), fdsUS.getDensityUnit());
      d_udVapTemp     = new UnitDouble(gf.get("d_vapTemp", 0.0), fdsUS.getTempUnit());
      d_udMeltTemp    = new UnitDouble(gf.get("d_meltTemp", 0.0), fdsUS.getTempUnit());
      d_udSpecHeat    = new UnitDouble(gf.get("d_specificHeat", 0.0), fdsUS.getSpecHeatUnit());
      d_udHeatVap     = new UnitDouble(gf.get("d_heatVap", 0.0), fdsUS.getSpecEnergyUnit());
      d_udDiameter    = new UnitDouble(gf.get("d_diameter", 0.0), fdsUS.getDiameterUnit());
      d_udHeatCombust = new UnitDouble(gf.get("d_heatCombust", 0.0), fdsUS.getSpecEnergyUnit());
      d_udMassVol     = new UnitDouble(gf.get("d_massVol", 0.0), fdsUS.getDensityUnit());
    }
    // Absent ints become 0, unlike the constructor defaults; the range checks below can then reset
    // them.
    d_sample   = gf.get("d_sample", 0);
    d_initDrop = gf.get("d_initDrop", 0);
    d_dropSec  = gf.get("d_dropSec", 0);

    d_massless = gf.get("d_massless", false);
    d_static   = gf.get("d_static", false);
    d_fuel     = gf.get("d_fuel", false);
    d_water    = gf.get("d_water", false);
    d_quantity = (String) gf.get("d_quantity", "");
    d_quantityScalar = (String) gf.get("d_quantityScalar", "");
    d_quantityColor = (String) gf.get("d_quantityColor", "");
    // The initial temperature is restored from the stream; it falls back to 0 when absent.
    d_udInitTemp     = (UnitDouble) gf.get("d_udInitTemp", null);
    if (d_udInitTemp == null)
      d_udInitTemp   = new UnitDouble(0, fdsUS.getTempUnit());
    d_initTempFDS = gf.get("d_initTempFDS", true);
    
    // older files may hold out-of-range values; replace them with defaults
    if(!(stream instanceof EltaBexObjectInputStream) ||
         ((stream instanceof EltaBexObjectInputStream)
           && ((EltaBexObjectInputStream)stream).getVersion() < 13)){
      // Checks run for any stream other than EltaBexObjectInputStream, and for one reporting a
      // version below 13; for example, version 12 is checked and 13 is not. The temporary record
      // supplies the values from setToDefaults.
      PartRecord defRec = new PartRecord("default");
      // Example: an old stream without d_dropSec yields 0, which is below the DROPLETS_PER_SECOND
      // minimum of 1, so the rate becomes 1000.
      if (!getValueRange("NUMBER_INITIAL_DROPLETS").checkValue(d_initDrop))
        d_initDrop = defRec.d_initDrop;
      if (!getValueRange("DROPLETS_PER_SECOND").checkValue(d_dropSec))
        d_dropSec = defRec.d_dropSec;
        // Age is checked without a null guard, unlike the UnitDoubles that follow.
        if (!getValueRange("AGE").checkValue(d_udAge))
      d_udAge = defRec.d_udAge;
      // The vaporization, melting and initial temperatures have no range entries and are never
      // reset here.
      if (d_udDensity != null &&
        !getValueRange("DENSITY").checkValue(d_udDensity))
        d_udDensity = defRec.d_udDensity;
      if (d_udDiameter != null &&
          !getValueRange("DIAMETER").checkValue(d_udDiameter))
          d_udDiameter = defRec.d_udDiameter;
      if (d_udHeatCombust != null &&
          !getValueRange("HEAT_OF_COMBUSTION").checkValue(d_udHeatCombust))
          d_udHeatCombust = defRec.d_udHeatCombust;
      if (d_udHeatVap != null &&
          !getValueRange("HEAT_OF_VAPORIZATION").checkValue(d_udHeatVap))
          d_udHeatVap = defRec.d_udHeatVap;
      if (d_udMassVol != null &&
          !getValueRange("MASS_PER_VOLUME").checkValue(d_udMassVol))
          d_udMassVol = defRec.d_udMassVol;
      if (d_udSpecHeat != null &&
          !getValueRange("SPECIFIC_HEAT").checkValue(d_udSpecHeat))
          d_udSpecHeat = defRec.d_udSpecHeat;
    }
  }

/**
 * The particle ID serves as the unique ID, so two records with the same ID report the same unique
 * ID.
 */
@Override
public String getUniqueID() {
  return getID();
}

@Override
public String getTypeDescription() {
  return "Particle";
}

@Override
public Object getUniqueTypeKey() {
  return getFDSType();
}
 
/**
 * Shortcut for notifying the GUI.
 * 
 */
 
 private void fireChangeEvent(boolean updateDependents) {
   // Every setter sends its notification through here, with this record as the source and
   // PartRecord as the class.
   fireDomainEvent(new PyroDomainEvent(this, PartRecord.class,
      PyroDomainEvent.OBJECT_CHANGED), updateDependents);
 }
 
/**
 * Used by imprint and setToDefaults to end the pause they began with pauseUpdates(false).
 */
private void resumeWithEvent(boolean updateDependents) {
  resumeUpdates(new PyroDomainEvent(this, PartRecord.class,
                              PyroDomainEvent.OBJECT_CHANGED), updateDependents);
}

/**
 * The pause covers both the event and the dependents task, so changes made while dependents update
 * are grouped until resumeUpdates. The task runs whatever the super call returns.
 */
public boolean fireDomainEvent(IDomainEvent event, boolean updateDependents) {
  pauseUpdates();
  boolean fired = super.fireDomainEvent(event);
  if (updateDependents)
    new AChangePyroDepOnTask(this,getDomains()).run();
  resumeUpdates();
  return fired;
}

/**
 * Unlike fireDomainEvent, the dependents task runs here after updates resume, not inside a pause.
 */
public void resumeUpdates(IDomainEvent event, boolean updateDependents) {
  super.resumeUpdates(event);
  if(updateDependents)
    new AChangePyroDepOnTask(this,getDomains()).run();
}

}// End PartRecord
