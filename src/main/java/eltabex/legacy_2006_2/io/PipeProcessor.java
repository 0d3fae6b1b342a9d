/*
 * Reads a PIPE record into a PipeRecord and puts it into the container's PipeManager in place of
 * the current one. At least one of DELAY or PRESSURE must be present. A missing DELAY defaults to
 * zero in the time unit, and a missing PRESSURE stays null.
 */
package eltabex.legacy_2006_2.io;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.PipeManager;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;

public class PipeProcessor extends AFDSRecordProcessor {

  /**
   * Creates a PipeProcessor.
   */
  public PipeProcessor(FDSParsingInfo parsingInfo) {
    super(parsingInfo);
  }

  /**
   * Both units come from the SI system, and DELAY and PRESSURE are read in them.
   */
  private Unit d_timeUnit = FdsSISystem.getInstance().getTimeUnit();
  private Unit d_barUnit = FdsSISystem.getInstance().getPipePressureUnit();

  /**
   * Returns "PIPE".
   * 
   * @see AFDSRecordProcessor#getFDSTypeParsed()
   */
  public String getFDSTypeParsed() {
    return "PIPE";
  }

  public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {

    boolean err = false;
    FDSRecordFormatException caughtExc = null;
    
    // This check sits outside the try, so its exceptions are not converted to a format error.
    if (!rec.getType().equals("PIPE")) return false;
    
    try {
      
      // delay is optional...
      // pressure is optional...
      // but you must have at least one
      
      Object delayO = rec.getValue("DELAY");
      Object pressureO = rec.getValue("PRESSURE");
      // Example: a record with neither key fails here; PRESSURE=2 alone passes, with delay then
      // set to 0.
      if (delayO == null && pressureO == null)
        throw new FDSRecordFormatException("You must enter DELAY and/or PRESSURE for the PIPE record.");
      
      UnitDouble delay = rec.extractDouble("DELAY", d_timeUnit, new UnitDouble(0.0, d_timeUnit), 
          (UnitDoubleValueRange)PipeRecord.getValueRange("DELAY")); // default to 0
      UnitDouble pressure = rec.extractDouble("PRESSURE", d_barUnit, null, (UnitDoubleValueRange)PipeRecord.getValueRange("PRESSURE"));
      
      PipeRecord pipeRec = new PipeRecord(delay, pressure);
      PipeManager pm = getContainer().getPipeManager();
      pm.taskRemove(pm.getPipeRecord(), pipeRec).run(); // replaces the current pipe record
      flagPyroTypeAffected(PipeRecord.class);
      
    } catch (FDSRecordFormatException e) {
      // The specific message is kept so the missing DELAY/PRESSURE error reaches the caller
      // unchanged.
      caughtExc = e;
      err = true;
    } catch (ClassCastException e) {
      err = true;
    }
    
    if (err) {
      if (caughtExc != null) throw caughtExc;
      throw(new FDSRecordFormatException(rec));
    }
    else return true;
  }

  public void done() {
  }

}
