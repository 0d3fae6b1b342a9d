/*
 * Turns a PL3D input record into a PL3DRecord and hands it to the container's PL3DManager in place
 * of the record the manager currently holds. process first rejects other record types. It then
 * merges the QUANTITIES list with the per-slot QUANTITIES(n) keys into at most five names,
 * checking each against GasPhaseQuantitiesList, and then reads DTSAM and WRITE_XYZ. A specific
 * FDSRecordFormatException raised inside the try is rethrown as is, and any other failure becomes
 * a generic one for the record.
 */
package eltabex.legacy_2006_2.io;

import java.util.Vector;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.GasPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.PL3DManager;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;

public class PL3DProcessor extends AFDSRecordProcessor {

  /** Construct a PL3DProcessor */
  public PL3DProcessor(FDSParsingInfo parsingInfo) {
    super(parsingInfo);
  }

  /**
   * Return "PL3D"
   * 
   * @see AFDSRecordProcessor#getFDSTypeParsed()
   */
  public String getFDSTypeParsed() {
    return "PL3D";
  }

  /**
   * Process the given FDSInputRecord if possible. If the record is PL3D and
   * some data in it is incorrectly formatted an FDSRecordFormatException will
   * be thrown.
   * 
   * @param rec the FDSInputRecord to process
   * @return true if the given input record is type PL3D, false otherwise
   * @throws FDSRecordFormatException if the record is type PL3D and the data is
   *         incorrectly formatted
   */
  public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {

    boolean err = false;
    FDSRecordFormatException caughtExc = null;
    
    if (!"PL3D".equals(rec.getType()))
      return false;
   
    try {

      GasPhaseQuantitiesList phases = new GasPhaseQuantitiesList();
      Vector quantities;
      Object quantitiesObj = rec.getValue("QUANTITIES");
      if (quantitiesObj != null) {
        // QUANTITIES may arrive as a list or as a single name; a single String is wrapped into a
        // one-element Vector so both cases share the loop below.
        if (quantitiesObj instanceof Vector) {
          quantities = (Vector)quantitiesObj;
        } else if (quantitiesObj instanceof String) {
          quantities = new Vector();
          quantities.add(quantitiesObj);
        } else {
          throw new FDSRecordFormatException(rec, "QUANTITIES must be a list containing only Strings.");
        }
      } else
        quantities = new Vector();
      
      // Slot m-1 holds the value of QUANTITIES(m), so keys numbered 1 to 5 map to slots 0 to 4;
      // null means no override for that slot.
      String[] quantitiesOverrides = new String[5];
      for (int m = 0; m < quantitiesOverrides.length; m++)
        quantitiesOverrides[m] = null;
      
      for (int m = 1; m <= 5; m++) {
         String value = (String)rec.getValue("QUANTITIES("+m+")");
         if (value != null) {
           if (!phases.contains(value)) 
             throw new FDSRecordFormatException(rec, value+" is not a valid Gas Phase Quantity.");
           quantitiesOverrides[m-1] = value;
         }
      }
      
      assert quantities != null;
      String[] quantitiesS = new String[5];
      for (int m = 0; m < quantitiesS.length; m++)
        quantitiesS[m] = null;
      
      // More than five listed names overrun quantitiesS, and the resulting exception is caught by
      // the catch-all handler and reported as a generic format error.
      for (int m = 0; m < quantities.size(); m++) {
        String quan = (String)quantities.get(m);
        if (!phases.contains(quan)) 
          throw new FDSRecordFormatException(rec, quan+" is not a valid Gas Phase Quantity.");
        quantitiesS[m] = quan;
      }

      // override with QUANTITIES(n) if given
      for (int m = 0; m < quantitiesOverrides.length; m++) {
        String quantityOverride = quantitiesOverrides[m];
        if (quantityOverride != null) {
          // Example: QUANTITIES of A,B with QUANTITIES(2)=C gives A,C; with QUANTITIES(4)=D
          // instead it gives A,B,null,D, and null slots are skipped when names are added.
          quantitiesS[m] = quantityOverride;
        }
      }
      
      int numQuans = 0;
      for (int m = 0; m < quantitiesS.length; m++) {
        String quan = quantitiesS[m];
        if (quan != null) numQuans += 1;
      }
      
      PL3DRecord pl3dRecord = new PL3DRecord(null);
      pl3dRecord.setEnabled(true);
      
      // With no names at all, the new record keeps the quantities its constructor set;
      // clearQuantities only runs when at least one slot is filled.
      if (numQuans > 0) {
        pl3dRecord.clearQuantities();
        
        for (int m = 0; m < quantitiesS.length; m++) {
          String quan = quantitiesS[m];
          if (quan != null) pl3dRecord.addQuantity(quan);
        }
      }
      
      UnitSystem si = FdsSISystem.getInstance();
      
      // DTSAM is optional (null default) and is checked against the range PL3DRecord declares for
      // it.
      UnitDouble dtsam = rec.extractDouble("DTSAM", si.getTimeUnit(), null, (UnitDoubleValueRange)PL3DRecord.getValueRange("DTSAM"));
      pl3dRecord.setDTSam(dtsam);
      
      Boolean writeXYZ = (Boolean)rec.getValue("WRITE_XYZ");
      if (writeXYZ != null)
        pl3dRecord.setWriteXYZ(writeXYZ.booleanValue());
      
      PL3DManager pm = getContainer().getPL3DManager();
      // The manager's current record and the new one are passed together, so the new record takes
      // the old one's place.
      pm.taskRemove(pm.getPL3DRecord(), pl3dRecord).run();
      flagPyroTypeAffected(PL3DRecord.class);
      
    } catch (ClassCastException e) {
      err = true;
    } catch (FDSRecordFormatException e) {
      caughtExc = e;
      err = true;
    } catch (Exception e) {
      err = true;
    }

    if (err) {
      // A caught specific exception carries a more precise message than the generic one built from
      // the record.
      if (caughtExc != null) throw caughtExc;
      throw new FDSRecordFormatException(rec);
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
