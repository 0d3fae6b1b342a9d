/*
 * Builds a PartRecord from a PART input record and appends it to the container's particle list.
 * process checks the type, then rejects an explicit ID already present in the list, falling back
 * to the ID "Particle" when none is given. It then walks every key the record contains and
 * dispatches on its name to the matching setter, reading dimensional values in the SI units held
 * in the fields. Keys it does not recognise are passed over. Runtime failures while reading become
 * an FDSRecordFormatException, and a specific one thrown along the way is rethrown unchanged.
 */
package eltabex.legacy_2006_2.io;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;

/**
 * A processor for PART records.
 */
public class PartProcessor extends AFDSRecordProcessor {
  
  /** Construct a PartProcessor */
  public PartProcessor(FDSParsingInfo parsingInfo) {
    super(parsingInfo);
  }
  
  /**
   * Initializers run in textual order after super(parsingInfo), so d_unitSystem must stay above
   * the unit fields that read it.
   */
  private UnitSystem d_unitSystem = FdsSISystem.getInstance();
  
  private Unit d_densityUnit = d_unitSystem.getDensityUnit();
  private Unit d_tempUnit = d_unitSystem.getTempUnit();
  private Unit d_specHeatUnit = d_unitSystem.getSpecHeatUnit();
  private Unit d_specEnergyUnit = d_unitSystem.getSpecEnergyUnit();
  private Unit d_diameterUnit = d_unitSystem.getDiameterUnit();
  private Unit d_timeUnit = d_unitSystem.getTimeUnit();
  
  /**
   * Return "PART"
   * 
   * @see AFDSRecordProcessor#getFDSTypeParsed()
   */
  public String getFDSTypeParsed() {
    return "PART";
  }
  
  /**
   * Process the given FDSInputRecord if possible. If the record is type
   * PART and some data in it is incorrectly formatted an
   * FDSRecordFormatException will be thrown.
   * 
   * @param rec the FDSInputRecord to process
   * @return true if the given input record is type PART, false otherwise
   * @throws FDSRecordFormatException if the record is PART and 
   *    the data is incorrectly formatted
   */
  public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {

    boolean err = false;
    FDSRecordFormatException caughtExc = null;
    
    try {
      // A record with no type throws a plain Exception, which the final handler turns into a
      // generic format error.
      if (rec.getType() == null) throw new Exception();
      if (!"PART".equals(rec.getType()))
        return false;

      //Get ID or set to default
      String id = (String)rec.getValue("ID");
      // Only explicit IDs are checked for duplicates; the fallback "Particle" is never checked, so
      // several unnamed records can share it.
      if (id != null && !id.equals(""))
      {
        if (getContainer().getPartList().contains(id))
        {
          throw new FDSRecordFormatException(rec,"Several particles in the model have the same id, \""+id+
              ".\" Each particle in a model must have a unique id.");
        }
      }
      else id = "Particle";

      //Instantiate object
      PartRecord partRec = new PartRecord(id);
      
      //Get keys
      String[] allKeys = rec.getKeys();

      //Fill in attributes
      for(int i=0; i<allKeys.length; i++)
      {
        // Only keys present in the record are visited, and each branch sets a separate property,
        // so key order has no effect on the result.
        if(allKeys[i].equals("DENSITY"))
        {
          // extractDouble applies PartRecord's range for the key with no default; the value is
          // then read back in the same unit and passed with that unit.
          UnitDouble density = rec.extractDouble("DENSITY", d_densityUnit, null, (UnitDoubleValueRange)PartRecord.getValueRange("DENSITY"));
          partRec.setDensity(density.getValue(d_densityUnit), d_densityUnit);
        }
        else if(allKeys[i].equals("VAPORIZATION_TEMPERATURE"))
        {
          // Temperatures are taken as raw Doubles with no range check; a non-numeric value throws
          // ClassCastException, which is reported as a format error.
          double vapTemp = ((Double)rec.getValue("VAPORIZATION_TEMPERATURE")).doubleValue();
          partRec.setVapTemp(vapTemp, d_tempUnit);
        }
        else if(allKeys[i].equals("MELTING_TEMPERATURE"))
        {
          double meltTemp = ((Double)rec.getValue("MELTING_TEMPERATURE")).doubleValue();
          partRec.setMeltTemp(meltTemp, d_tempUnit);
        }
        else if(allKeys[i].equals("SPECIFIC_HEAT"))
        {
          UnitDouble specificHeat = rec.extractDouble("SPECIFIC_HEAT", d_specHeatUnit, null, (UnitDoubleValueRange)PartRecord.getValueRange("SPECIFIC_HEAT"));
          partRec.setSpecificHeat(specificHeat.getValue(d_specHeatUnit), d_specHeatUnit);
        }
        else if(allKeys[i].equals("HEAT_OF_VAPORIZATION"))
        {
          UnitDouble heatVap = rec.extractDouble("HEAT_OF_VAPORIZATION", d_specEnergyUnit, null, (UnitDoubleValueRange)PartRecord.getValueRange("HEAT_OF_VAPORIZATION"));
          partRec.setHeatVap(heatVap.getValue(d_specEnergyUnit), d_specEnergyUnit);
        }
        else if(allKeys[i].equals("DIAMETER"))
        {
          UnitDouble diameter = rec.extractDouble("DIAMETER", d_diameterUnit, null, (UnitDoubleValueRange)PartRecord.getValueRange("DIAMETER"));
          partRec.setDiameter(diameter.getValue(d_diameterUnit), d_diameterUnit);
        }
        else if(allKeys[i].equals("GAMMA_D"))
        {
          double gammaD = ((Double)rec.getValue("GAMMA_D")).doubleValue();
          partRec.setGamma(gammaD);
        }
        else if(allKeys[i].equals("MASSLESS"))
        {
          boolean massless = ((Boolean)rec.getValue("MASSLESS")).booleanValue();
          partRec.setMassless(massless);
        }
        else if(allKeys[i].equals("STATIC"))
        {
          boolean staticVar = ((Boolean)rec.getValue("STATIC")).booleanValue();
          partRec.setStatic(staticVar);
        }
        else if(allKeys[i].equals("FUEL"))
        {
          boolean fuel = ((Boolean)rec.getValue("FUEL")).booleanValue();
          partRec.setFuel(fuel);
        }
        else if(allKeys[i].equals("HEAT_OF_COMBUSTION"))
        {
          UnitDouble heatCombust = rec.extractDouble("HEAT_OF_COMBUSTION", d_specEnergyUnit, null, (UnitDoubleValueRange)PartRecord.getValueRange("HEAT_OF_COMBUSTION"));
          partRec.setHeatCombust(heatCombust.getValue(d_specEnergyUnit), d_specEnergyUnit);
        }
        else if(allKeys[i].equals("WATER"))
        {
          boolean water = ((Boolean)rec.getValue("WATER")).booleanValue();
          partRec.setWater(water);
        }
        else if(allKeys[i].equals("SAMPLING_FACTOR"))
        {
          // The factor is parsed as a Double and truncated toward zero, so 2.7 becomes 2.
          int sample = ((Double)rec.getValue("SAMPLING_FACTOR")).intValue();
          partRec.setSample(sample);
        }
        else if(allKeys[i].equals("QUANTITY"))
        {
          String quantity = (String)rec.getValue("QUANTITY");
          // Both branches store the given string; a null QUANTITY value throws
          // NullPointerException from equals and is reported as a format error.
          if (!quantity.equals("none")) partRec.setQuantity(quantity);
          else partRec.setQuantity("none");
        }
        else if(allKeys[i].equals("NUMBER_INITIAL_DROPLETS"))
        {
          // Droplet counts go through extractInt with default 0 and PartRecord's integer range.
          int initDropI = rec.extractInt("NUMBER_INITIAL_DROPLETS", 0, (IntValueRange)PartRecord.getValueRange("NUMBER_INITIAL_DROPLETS"));
          partRec.setInitDrop(initDropI);
        }
        else if(allKeys[i].equals("MASS_PER_VOLUME"))
        {
          UnitDouble massVol = rec.extractDouble("MASS_PER_VOLUME", d_densityUnit, null, (UnitDoubleValueRange)PartRecord.getValueRange("MASS_PER_VOLUME"));
          partRec.setMassVol(massVol.getValue(d_densityUnit), d_densityUnit);
        }
        else if(allKeys[i].equals("DROPLETS_PER_SECOND"))
        {
          int dropSec = rec.extractInt("DROPLETS_PER_SECOND", 0, (IntValueRange)PartRecord.getValueRange("DROPLETS_PER_SECOND"));
          partRec.setDropSec(dropSec);
        }
        else if(allKeys[i].equals("AGE"))
        {
          UnitDouble age = rec.extractDouble("AGE", d_timeUnit, null, (UnitDoubleValueRange)PartRecord.getValueRange("AGE"));
          partRec.setAge(age.getValue(d_timeUnit), d_timeUnit);
        }
        else if (allKeys[i].equals("INITIAL_TEMPERATURE")) {
          // The key can be present with a null value; in that case the record is marked through
          // setInitTempFDS(true) rather than given a temperature.
          Double initTemp = (Double)rec.getValue("INITIAL_TEMPERATURE");
          if (initTemp != null) {
            partRec.setInitTemp(initTemp.doubleValue(), d_tempUnit);
            partRec.setInitTempFDS(false);
          } else
            partRec.setInitTempFDS(true);
        }
      }      
      // add it.
      getContainer().getPartList().taskAdd(partRec).run();
      // The type flag is set only after the add, so a record that failed to parse never marks
      // PartRecord as affected.
      flagPyroTypeAffected(PartRecord.class);
      
    } catch (NullPointerException e) {
      err = true;
    } catch (ClassCastException e) {
      err = true;
    } catch (ArrayIndexOutOfBoundsException e) {
      err = true;
    } catch (FDSRecordFormatException e) {
      err = true;
      caughtExc = e;
    } catch (Exception e) {
      err = true;
    }
    
    if (err) {
      // The specific exception is preferred because it carries a clearer message, such as the
      // duplicate-ID text.
      if (caughtExc != null) throw(caughtExc);
      throw(new FDSRecordFormatException(rec));
    }
    else return true;
  }
  
  /**
   * Do nothing.
   * 
   * @see AFDSRecordProcessor#done()
   */
  public void done() {
  }
  
}
