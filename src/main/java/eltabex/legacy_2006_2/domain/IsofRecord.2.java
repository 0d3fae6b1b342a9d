package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * The class creates a bridge between the "custom" values, the "custom" quantity,
 * the DTSAM, and an ISOF record in the FDS file. The record is written as
 * <p>
 * QUANTITY= % of this, VALUE= % of this, VALUE= % this, ....
 */

public class IsofRecord extends ADomainObject<PyroMod> implements Serializable, IFDSRenderable, IPyroObject {

	
	///////////////////// Object State //////////////////////////////

	private static final long serialVersionUID = 1L;

	// holds UnitDoubles
	private final Vector d_values;

	// a well-defined string
	private final String d_gasPhaseQuantity;

	// maybe null
	private final UnitDouble d_dtsam;

	/** The time unit used to write the FDS input file line for the file. */
	private final Unit d_timeUnit;

	// the unit of the quantity
	private Unit d_quantityUnit;

	/////////////////////////// Constructor ////////////////////////////
	/**
	 * Creates a record from a list of values, a gas phase quantity and an
	 * optional DTSAM.
	 */
	public IsofRecord(Vector values, String quantity, UnitDouble dtsam) {

		// The vector is kept as given, not copied, so a caller that later changes it also changes
		// this record.
		d_values = values;
		d_gasPhaseQuantity = quantity;
		d_dtsam = dtsam;

		// if you have a DTSAM object, use that to determine the units for the line. if not,
		// use the default system time.
		if (dtsam != null)
			d_timeUnit = d_dtsam.getUnit();
		else
			d_timeUnit = FdsSISystem.getInstance().getTimeUnit();
	}

	//////////////////// Getter Methods ////////////////////

	public Vector getValues() {
		return d_values;
	}

	public String getGasPhaseQuantity() {
		return d_gasPhaseQuantity;
	}
	public UnitDouble getDtsam() {
		return d_dtsam;
	}

	///////////////////// Renderable Business /////////////////////////

	public String getFDSType() {
		return "ISOF";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs) {

		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("ISOF");

		// grab the quantity and pick its unit
		rec.setValue("QUANTITY", getGasPhaseQuantity());
		Unit unit = null;
		// A quantity not listed leaves unit null; the values are then read with a null unit.
		if (d_gasPhaseQuantity.equals("TEMPERATURE"))
			unit = FdsSISystem.getInstance().getTempUnit();
		else if (d_gasPhaseQuantity.equals("HRRPUV"))
			unit = FdsSISystem.getInstance().getHRRPUVUnit();
		else if (d_gasPhaseQuantity.equals("DENSITY"))
			unit = FdsSISystem.getInstance().getDensityUnit();
		else if (d_gasPhaseQuantity.equals("MIXTURE_FRACTION"))
			unit = FdsSISystem.getInstance().getMixFracUnit();

		// write each value in that unit; the VALUE index starts at 1 and counts up
		int num = d_values.size();
		for (int i = 0; i < num; i++) {
			UnitDouble d = (UnitDouble) d_values.get(i);
			// With three values the keys become VALUE(1), VALUE(2), VALUE(3).
			rec.setValue("VALUE(" + (i + 1) + ")", d.getValue(unit));
		}

		// output DTSAM key word if appropriate
		if (getDtsam() != null) {
			UnitDouble dtsam = getDtsam();
			Unit time = FdsSISystem.getInstance().getTimeUnit();

			// convert the user's time units to declared FDS units, if need be
			if (d_timeUnit != time) {
				Double newVal = d_timeUnit.getConverterTo(time).convert(dtsam.getValue(d_timeUnit));
				rec.setValue("DTSAM", newVal);
			}
			// Written on every run, so it replaces any converted value set just above; the value
			// ends up read in the system time unit.
			rec.setValue("DTSAM", dtsam.getValue(time));
		}

		recs.add(rec);
	}

	/////////////// Equality ///////////////////
	/**
	 * Compares the values, quantity and DTSAM of this and obj. If all are
	 * identical >> true, otherwise false
	 */
	public boolean equals(Object obj) {

		if (obj == this)
			return true;

		if (obj instanceof IsofRecord) {

			boolean valsEqual = false;

			IsofRecord rec = (IsofRecord) obj;

			// set true only if EVERY value's data is identical
			Vector vals = rec.d_values;
			// Vectors of different sizes leave valsEqual false. A mismatch at any index stays
			// false for the rest of the loop.
			if (vals.size() == d_values.size()) {
				valsEqual = true;
				for (int i = 0; i < vals.size(); i++) {

					UnitDouble ud1 = (UnitDouble) vals.elementAt(i);
					UnitDouble ud2 = (UnitDouble) d_values.elementAt(i);

					// no nulls allowed here
					if (ud1 == null || ud2 == null) {
						valsEqual = false;
					} else if (ud1.getUnit() != ud2.getUnit() || ud1.getValue(ud1.getUnit()) != ud2.getValue(ud2.getUnit())) {
						valsEqual = false;
					}
				}
			}

			valsEqual = valsEqual
				&& rec.d_gasPhaseQuantity.equals(d_gasPhaseQuantity)
				&& (d_dtsam == null ? rec.d_dtsam == null : d_dtsam.equals(rec.d_dtsam));

			return valsEqual;

		} else {
			return false;
		}

	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();

		// older data stores plain Doubles; wrap them in the quantity's unit
		Unit unit = null;
		// Runs after the default fields are read, so d_gasPhaseQuantity and d_values are already
		// filled in.
		if (d_gasPhaseQuantity.equals("TEMPERATURE"))
			unit = FdsSISystem.getInstance().getTempUnit();
		else if (d_gasPhaseQuantity.equals("HRRPUV"))
			unit = FdsSISystem.getInstance().getHRRPUVUnit();
		else if (d_gasPhaseQuantity.equals("DENSITY"))
			unit = FdsSISystem.getInstance().getDensityUnit();
		else if (d_gasPhaseQuantity.equals("MIXTURE_FRACTION"))
			unit = FdsSISystem.getInstance().getMixFracUnit();
		for (int m = 0; m < d_values.size(); m++) {
			// Values already stored as UnitDouble are left as they are. Only plain Doubles are
			// wrapped.
			if (d_values.get(m) instanceof Double) {
				UnitDouble d = new UnitDouble(((Double) d_values.get(m)).doubleValue(), unit);
				d_values.set(m, d);
			}
		}
	}

	public String getTypeDescription() {
		return "Isosurface";
	}
	public Object clone() {
		// A shallow clone: the new vector holds the same UnitDouble objects. The time unit is
		// derived again from the cloned DTSAM.
		Vector values = (Vector) d_values.clone();
		String quan = d_gasPhaseQuantity;
		UnitDouble dtsam = d_dtsam == null ? null : (UnitDouble) d_dtsam.clone();
		return new IsofRecord(values, quan, dtsam);
	}

}
