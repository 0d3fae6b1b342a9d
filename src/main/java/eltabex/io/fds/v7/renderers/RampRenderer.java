/*
 * Writes a ramp as one RAMP record per entry, all sharing the ramp's ID. Time and F are converted
 * to the SI units of the ramp's unit types. A signal-driven ramp puts DEVC_ID on its first record,
 * looked up from the PinConnectionRenderer, so the device's output pin must be registered before
 * ramps render.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.unitsystem.SIUS;

public class RampRenderer {
	public static boolean render(IFDSRecordRenderer props,
			Map<String, Ramp> ramps,
			PinConnectionRenderer pinConns) {
		boolean rendered = false;
		// Returns true if any ramp wrote at least one record.
		for(Map.Entry<String, Ramp> entry : ramps.entrySet()) {
			if(render(props, entry.getKey(), entry.getValue(), pinConns)) {
				rendered = true;
			}
		}
		
		return rendered;
	}
	
	public static boolean render(IFDSRecordRenderer props,
			String name, Ramp obj, 
			PinConnectionRenderer pinConns) {
		Unit tUnit = SIUS.unit(obj.getTUnitType());
		Unit fUnit = SIUS.unit(obj.getFUnitType());
		
		boolean first = true;		
		for(Ramp.Entry entry : obj.getRecords()) {
			FDSRenderRecord rec = FDS7Const.newRenderRecord("RAMP");
			rec.setValue("ID", name);
			// The key for the time-like value comes from the ramp input's TVar.
			rec.setValue(obj.getInput().getTVar(), entry.t.getValue(tUnit));
			rec.setValue("F", entry.f.getValue(fUnit));
			
			if(obj.getInput() instanceof SignalInput && first) {
				// check for the device
				SignalInput si = (SignalInput)obj.getInput();
				String id = pinConns.getID(si.input);
				// The check runs on the first record before it is rendered, so a missing ID leaves
				// the whole ramp unwritten and only prints a message.
				if(id == null) {
					String msg = String.format("Unable to render RAMP(%s). PinConnection not found.", name);
					System.err.println(msg);
					return false;
				}
				
				rec.setValue("DEVC_ID", id, false);
			}
			
			props.render(rec, null);
			first = false;
		}
		
		// A ramp with no entries writes nothing and returns false.
		return !obj.getRecords().isEmpty();
	}
	
	public static String createID(FDSNameMap nameMap, String ownerID, String fieldName) {
		// For example, owner VENT1 and field FLOW give the base name VENT1_FLOW, which the name
		// map makes unique among RAMP names.
		String baseName = ownerID + "_" + fieldName;
		return nameMap.generateName("RAMP", baseName);
	}
}
