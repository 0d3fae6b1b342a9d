/*
 * Turns each HEAT record into a HeatDetector by reading LABEL, XYZ, RTI and
 * ACTIVATION_TEMPERATURE, attaching FDS SI units and adding the detector to the container's heat
 * detector list. A missing label gets a generated HDn name, and each failure inside process()
 * surfaces as an FDSRecordFormatException for the record.
 */
package eltabex.legacy_2006_2.io;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * This class will process the &amp;HEAT record and all of its associated parameters.
 * After processing, a new instance of HeatDetector will be created.
 *
 */
public class HeatProcessor extends AFDSRecordProcessor {

	public HeatProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "HEAT";
	}

	public void done() { }

	/**
	 * Probes HD1, HD2 and so on, and returns the first name not yet in the list; with HD1 and HD2
	 * taken, the result is HD3.
	 */
	private String getAutoName(HeatDetectorList hdList) {
		int i = 1;
		String name = "HD" + i;
		while (hdList.contains(name)) {
			name = "HD" + (++i);
		}
		return name;
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		HeatDetectorList hdList = getContainer().getHeatDetectors();
		FDSRecordFormatException caughtException = null;
		boolean err = false;
		if (!"HEAT".equals(rec.getType())) {
			return false;
		}

		try {

			String label = (String) rec.getValue("LABEL");
			// A null or empty LABEL falls back to an auto name, which still goes through the
			// reserved-name and duplicate checks below.
			if (label == null || label.equals("")) {
				label = getAutoName(hdList);
			}
			if (label.equals("ALL")) {
				throw new FDSRecordFormatException(rec, "A heat detector cannot be named ALL since this name is reserved by FDS.");
			}
			if (getContainer().getHeatDetectors().contains(label)) {
				throw new FDSRecordFormatException(rec, "The heat detector, \"" + label + ",\" already exists in the model.");
			}
			Vector location = (Vector) rec.getValue("XYZ");
			if (location == null) {
				throw new FDSRecordFormatException(rec, "A HEAT record must specify a location (XYZ).");
			}

			Unit length = FdsSISystem.getInstance().getLengthUnit();

			// XYZ needs at least three Double entries. A shorter vector makes Vector.get throw
			// ArrayIndexOutOfBoundsException and a non-Double entry throws ClassCastException;
			// both are caught below and turned into a generic format error.
			double x = ((Double) location.get(0)).doubleValue();
			double y = ((Double) location.get(1)).doubleValue();
			double z = ((Double) location.get(2)).doubleValue();
			UnitPoint3D unitLocation = new UnitPoint3D(x, y, z, length);

			Double rti = (Double) rec.getValue("RTI");
			if (rti == null) {
				throw new FDSRecordFormatException(rec, "A HEAT record must specify a response time index (RTI).");
			}
			UnitDouble unitRTI = new UnitDouble(rti.doubleValue(), FdsSISystem.getInstance().getRtiUnit());

			Double actTemp = (Double) rec.getValue("ACTIVATION_TEMPERATURE");
			if (actTemp == null) {
				throw new FDSRecordFormatException(rec, "A HEAT record must specify an activation temperature (ACTIVATION_TEMPERATURE).");
			}
			UnitDouble unitActTemp = new UnitDouble(actTemp.doubleValue(), FdsSISystem.getInstance().getTempUnit());

			HeatDetector heatDetector = new HeatDetector(unitLocation, unitRTI, unitActTemp, label);

			// The detector is added only after every field has passed, so a rejected record leaves
			// the list unchanged.
			getContainer().getHeatDetectors().taskAdd(heatDetector).run();
			flagPyroTypeAffected(HeatDetector.class);

		} catch (ArrayIndexOutOfBoundsException e0) {
			e0.printStackTrace();
			err = true;
		} catch (NullPointerException e1) {
			e1.printStackTrace();
			err=true;
		} catch (ClassCastException e2) {
			e2.printStackTrace();
			err=true;
		} catch (FDSRecordFormatException e) {
			e.printStackTrace();
			err = true;
			caughtException = e;
		}

		// A specific FDSRecordFormatException raised above is rethrown unchanged to keep its
		// message; any other caught exception becomes a generic one for the record.
		if (err) {
			if (caughtException != null)
				throw caughtException;
			else
				throw new FDSRecordFormatException(rec);
		}

		return true; //Assume the HeatProcessor handled the record
	}
}
