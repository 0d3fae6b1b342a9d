/*
 * Applies a TIME record's TWFIN and DT to the model's time record. Each value falls back to the
 * current setting when absent and is checked against the TimeRecord's range.
 */
package eltabex.legacy_2006_2.io;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;

public class TimeProcessor extends AFDSRecordProcessor {

	public TimeProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	@Override
	public String getFDSTypeParsed() {
		return "TIME";
	}

	@Override
	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		
		if (!"TIME".equals(rec.getType())) {
			return false;
		}
		boolean err = false;
		
		try {
			Unit timeUnit = FdsSISystem.getInstance().getTimeUnit();
			PyroMod.TimeRecord tr = getContainer().getTimeManager().getTimeRecord();
			
			// A missing TWFIN reuses the current stop time, leaving it unchanged.
			UnitDouble twfin = rec.extractDouble("TWFIN", timeUnit, tr.getSimulationStopTime(), 
					(UnitDoubleValueRange) PyroMod.TimeRecord.getValueRange("TWFIN"));
			tr.setSimulationStopTime(twfin);
			
			UnitDouble dt = rec.extractDouble("DT", timeUnit, tr.getInitialTimeStep(), 
					(UnitDoubleValueRange) PyroMod.TimeRecord.getValueRange("DT"));
			tr.setInitialTimeStep(dt);
			flagPyroTypeAffected(PyroMod.TimeRecord.class);
		}
		catch (ClassCastException e) {
			err = true;
		}
		
		if (err) {
			throw new FDSRecordFormatException(rec);
		}
		else {
			return true;
		}

	}

	/**
	 * Values are applied while each record is processed, so there is nothing left to finish here.
	 */
	@Override
	public void done() throws FDSRecordFormatException {
		
	}
}
