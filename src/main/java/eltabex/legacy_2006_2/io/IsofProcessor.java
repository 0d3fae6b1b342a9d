/*
 * Builds an IsofRecord from each ISOF record: QUANTITY picks the unit, every VALUE(...) entry
 * becomes a value in that unit, and an optional DTSAM becomes a sample interval in the time unit.
 * The result is added to the container's isosurface list. A null type, an unsupported quantity, no
 * VALUE entries or a badly typed value all end as an FDSRecordFormatException.
 */
package eltabex.legacy_2006_2.io;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * Parses isof records from FDS input files.
 *
 */
public class IsofProcessor extends AFDSRecordProcessor {

	public IsofProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "ISOF";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		boolean err = false;
		FDSRecordFormatException caughtExc = null;
		try {
			// A null type is turned into the generic format error by the catch-all handler below
			// instead of returning false.
			if (rec.getType() == null) throw new Exception();
			if (!"ISOF".equals(rec.getType()))
				return false;
			
			
			String quantity = (String) rec.getValue("QUANTITY");
			Unit unit;
			UnitDouble dtsam = null;
			Vector values = new Vector();
			
			// Only these four quantities are accepted; a missing QUANTITY makes equals throw a
			// NullPointerException, which is reported as a format error.
			if (quantity.equals("TEMPERATURE")) {
				unit = FdsSISystem.getInstance().getTempUnit();
			}
			else if (quantity.equals("HRRPUV")) {
				unit = FdsSISystem.getInstance().getHRRPUVUnit();
			}
			else if (quantity.equals("DENSITY")) {
				unit = FdsSISystem.getInstance().getDensityUnit();
			}
			else if (quantity.equals("MIXTURE_FRACTION")) {
				unit = FdsSISystem.getInstance().getMixFracUnit();
			}
			else {
				throw new FDSRecordFormatException(rec,
						"Only the following gas phase quantities are allowed for " + 
						"ISOF records in FDS:\n" +
						"DENSITY\n" + 
						"TEMPERATURE\n" +
						"HRRPUV\n" +
						"MIXTURE_FRACTION");
			} // end if (else)

			Vector valueKeys = new Vector();
			String[] allKeys = rec.getKeys();
			int numKeys = allKeys.length;
			// Collects VALUE(...) keys in the order getKeys returns them, which becomes the order
			// of values in the IsofRecord.
			for (int i = 0; i < numKeys; i++) {
			    if ( allKeys[i].startsWith("VALUE(") ) {
			        valueKeys.add(allKeys[i]);
			    }
			    if ( allKeys[i].equals("DTSAM") ) {
			        double value = ((Double)rec.getValue(allKeys[i])).doubleValue();
					Unit timeUnit = FdsSISystem.getInstance().getTimeUnit();
			        dtsam = new UnitDouble(value,timeUnit);
			    }
			}

			UnitDouble value = null;
			
			if ( valueKeys.size() == 0 ) throw new Exception();
			 
		    for ( int i = 0; i < valueKeys.size(); i++ ) {
		        Double tempValue = (Double)rec.getValue(valueKeys.elementAt(i).toString());
			    value = new UnitDouble(tempValue.doubleValue(), unit);
			    values.add(value);
			}
			
			IsofRecord isofRec = new IsofRecord(values, quantity, dtsam);
			getContainer().getIsofList().taskAdd(isofRec).run();
			
			this.flagPyroTypeAffected(IsofRecord.class);
			
		} catch (NullPointerException e1) {
			err = true;
		} catch (ClassCastException e2) {
			err = true;
		} catch (ArrayIndexOutOfBoundsException e3) {
			err = true;
		} catch (FDSRecordFormatException e5) {
			// Kept so that the specific message, such as the list of allowed quantities, reaches
			// the caller instead of the generic one.
			caughtExc = e5;
			err = true;
		} catch (Exception e4) {
			err = true;
		}
		
		if (err) {
			if (caughtExc == null) 
				throw new FDSRecordFormatException(rec);
			else
				throw caughtExc;
		}
			
		return true;
	} // end process()

	public void done() {

	} // end done()

} // end class IsofProcessor
