package eltabex.io.fds.v6.renderers;

import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

/**
 * Writes ramps: one RAMP record per entry, all with the ID of the ramp.
 */
public class RampRenderer {

	/**
	 * Renders each ramp under its name.
	 *
	 * @return true if any record was written
	 */
	public static boolean render(IFDSRecordRenderer props,
			Map<String, Ramp> ramps,
			PinConnectionRenderer pinConns) {
		boolean rendered = false;
		for (Map.Entry<String, Ramp> entry : ramps.entrySet()) {
			if (render(props, entry.getKey(), entry.getValue(), pinConns))
				rendered = true;
		}
		return rendered;
	}


	/**
	 * Renders a ramp under the given ID, its time and value in the ramp's SI units. A ramp driven
	 * by a device names it (DEVC_ID) in its first record.
	 *
	 * @return true if any record was written
	 */
	public static boolean render(IFDSRecordRenderer props,
			String name, Ramp obj,
			PinConnectionRenderer pinConns) {
		// Values are written in the SI units of the ramp's T and F unit types.
		Unit tUnit = SIUS.unit(obj.getTUnitType());
		Unit fUnit = SIUS.unit(obj.getFUnitType());

		boolean first = true;
		for (Ramp.Entry entry : obj.getRecords()) {
			FDSRenderRecord rec = FDS6Const.newRenderRecord("RAMP");
			rec.setValue("ID", name);
			// The key comes from the ramp's input, so the same writer serves time and other
			// inputs.
			rec.setValue(obj.getInput().getTVar(), entry.t.getValue(tUnit));
			rec.setValue("F", entry.f.getValue(fUnit));

			// DEVC_ID is written only on the first record; later records are tied to the ramp by
			// ID alone.
			if (obj.getInput() instanceof SignalInput && first) {
				SignalInput si = (SignalInput) obj.getInput();
				String id = pinConns.getID(si.input);
				if (id == null) {
					System.err.println(String.format("Unable to render RAMP(%s). PinConnection not found.", name));
					// This can only happen on the first record, so nothing has been written for
					// this ramp when it returns false.
					return false;
				}
				rec.setValue("DEVC_ID", id, false);
			}

			props.render(rec, null);
			first = false;
		}

		// An empty ramp writes no records and reports false.
		return !obj.getRecords().isEmpty();
	}


	/**
	 * Returns a unique RAMP ID made of the owner's ID and the field, e.g. "Fan_RAMP".
	 */
	public static String createID(FDSNameMap nameMap, String ownerID, String fieldName) {
		// The name map may change the joined ID to keep it unique among RAMP names.
		return nameMap.generateName("RAMP", ownerID + "_" + fieldName);
	}
}
