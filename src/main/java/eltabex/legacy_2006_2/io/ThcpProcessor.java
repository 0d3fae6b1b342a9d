/*
 * Converts each THCP record into a ThcpRecord and adds it to the container's thermocouple list
 * after making it unique. A record with a known gas-phase quantity and none of DEPTH, DIAMETER,
 * EMISSIVITY, K_HIGH, K_LOW, XB or IOR is a point device and needs XYZ. Any other record with a
 * quantity is accepted only for four integrated flow quantities. A parse failure becomes an
 * FDSRecordFormatException whatever the debug level, and done does nothing.
 */
package eltabex.legacy_2006_2.io;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitBox3D;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.GasPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;

class ThcpProcessor extends AFDSRecordProcessor {
	

	public ThcpProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}
	
	@Override
	public String getFDSTypeParsed() {
		return "THCP";
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {

		boolean err = false;
		FDSRecordFormatException caughtExc = null;
		try {
			// A record without a type ends as a generic format error.
			if (rec.getType() == null) {
				throw new Exception();
			}
			else if (!"THCP".equals(rec.getType())) {
				return false;
			}

			boolean uSup = containsUnsupportedRecords(rec);
			
			Vector<Double> xyz = (Vector<Double>) rec.getValue("XYZ");
			String quantity = (String) rec.getValue("QUANTITY");
			String label = (String) rec.getValue("LABEL");			
			

			UnitSystem system = FdsSISystem.getInstance();
			Unit lengthUnit = system.getLengthUnit();
				
			UnitSystem si = FdsSISystem.getInstance();
			UnitDouble dtsam = rec.extractDouble(
					"DTSAM",
					si.getTimeUnit(),
					null,
					(UnitDoubleValueRange) ThcpRecord.getValueRange("DTSAM"));
			Vector<Double> xb = (Vector<Double>) rec.getValue("XB");
			UnitDouble depth = rec.extractDouble("DEPTH", si.getLengthUnit(), null, null, true);
			UnitDouble diameter = rec.extractDouble("DIAMETER", si.getLengthUnit(), null, null, true);
			UnitDouble emissivity = rec.extractDouble("EMISSIVITY", si.getUnitlessUnit(), null, null, true);
			// Integer.MIN_VALUE marks an absent integer and is turned into null below.
			int ior = rec.extractInt("IOR", Integer.MIN_VALUE, null);
			int k_high = rec.extractInt("K_HIGH", Integer.MIN_VALUE, null);
			int k_low = rec.extractInt("K_LOW", Integer.MIN_VALUE, null);
			
			ThcpRecord thcpRec = new ThcpRecord();
			
			if (xyz != null) {
				// XYZ must hold at least three numbers; fewer throws an index error, which becomes
				// a format error.
				thcpRec.d_location = new UnitPoint3D(xyz.elementAt(0).doubleValue(), 
						xyz.elementAt(1).doubleValue(), xyz.elementAt(2).doubleValue(), lengthUnit);
			}
			
			thcpRec.d_gasPhaseQuantity = quantity;
			thcpRec.d_label = (label == null || label.equals("") ? "Thermocouple" : label);
			thcpRec.d_dtsam = dtsam;
			
			if (xb != null) {
				// Passed indices 0, 2, 4 and then 1, 3, 5, so XB=0,1,2,3,4,5 gives (0,2,4) and
				// (1,3,5).
				thcpRec.d_xb = new UnitBox3D(xb.get(0).doubleValue(), 
						xb.get(2).doubleValue(), xb.get(4).doubleValue(), xb.get(1).doubleValue(), 
						xb.get(3).doubleValue(), xb.get(5).doubleValue(), si.getLengthUnit());
			}
			
			thcpRec.d_depth = depth;
			thcpRec.d_diameter = diameter;
			thcpRec.d_emissivity = emissivity; 
			thcpRec.d_ior = ior != Integer.MIN_VALUE ? ior : null;
			thcpRec.d_kHigh = k_high != Integer.MIN_VALUE ? k_high : null;
			thcpRec.d_kLow = k_low != Integer.MIN_VALUE ? k_low : null;
			
			if (!uSup && xyz != null && quantity != null) {
				// A point device that cannot be made unique is reported as handled but is not
				// added.
				if (!super.getContainer().getThcpList().canMakeUnique(thcpRec)) {
					return true;
				}
				super.getContainer().getThcpList().taskMakeUnique(thcpRec).run();
				super.getContainer().getThcpList().taskAdd(thcpRec).run();
				flagPyroTypeAffected(ThcpRecord.class);
			}
			else if (uSup && quantity != null) {
				// Only these four names are accepted, ignoring case. Any other prints a message
				// and returns false, leaving the record unconsumed.
				if (!quantity.equalsIgnoreCase("VOLUME FLOW") &&
						!quantity.equalsIgnoreCase("MASS FLOW") &&
						!quantity.equalsIgnoreCase("HEAT FLOW") &&
						!quantity.equalsIgnoreCase("HRR")) {
					System.err.println("Unsupported integrated quantity in THCP.");
					return false;
				}
				else {
					super.getContainer().getThcpList().taskMakeUnique(thcpRec).run();
					super.getContainer().getThcpList().taskAdd(thcpRec).run();
					flagPyroTypeAffected(ThcpRecord.class);
				}
			}
			else {
				// Reached when there is no quantity, or a supported quantity comes without XYZ.
				throw new Exception();
			}
		
		}//try
		catch (FDSRecordFormatException e) {
			err = true;
			caughtExc = e;
		}
		catch (NullPointerException e1) {
			err = true;
		}
		catch (ClassCastException e2) {
			err = true;
		}
		catch (ArrayIndexOutOfBoundsException e3) {
			err = true;
		}
		catch (Exception e) {
			err = true;
		}
		
		if (err) {
			// The original format exception is rethrown so its message is kept.
			if (caughtExc != null) {
				throw caughtExc;
			}
			throw new FDSRecordFormatException(rec);
		}
		
		return true;
	}
	
	@Override
	public void done() {
		
	}
	/**
	 * True when the quantity is not in a new GasPhaseQuantitiesList, or when any of the extended
	 * keys is present.
	 */
	private boolean containsUnsupportedRecords(FDSInputRecord record) {
		String quantity = (String) record.getValue("QUANTITY");
		if (quantity != null) {
			GasPhaseQuantitiesList quans = new GasPhaseQuantitiesList();
			if (!quans.contains(quantity)) {
				return true;
			}
		}
		
		
		if (record.getValue("DEPTH") != null ||
				record.getValue("DIAMETER") != null ||
				record.getValue("EMISSIVITY") != null ||
				record.getValue("K_HIGH") != null ||
				record.getValue("K_LOW") != null || 
				record.getValue("XB") != null ||
				record.getValue("IOR") != null) {
			return true;
		}
		else {
			return false;
		}
	}
}
