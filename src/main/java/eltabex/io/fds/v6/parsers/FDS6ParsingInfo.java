/*
 * Holds state shared across an FDS6 parse: ramp points gathered per ramp ID, table rows per table
 * ID, multipliers by ID and a quantity map. Ramp records feed addRampValue, and parsers then call
 * getRamp to build Ramp objects in SI units from those points. A ramp that names a DEVC is queued
 * when built, and finishRamps must run after the pin connections are parsed to attach each queued
 * ramp to that device's output.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class FDS6ParsingInfo extends FDSParsingInfo {
	
	private final Map<String, RampInfo> d_rampValMap = new HashMap<String, RampInfo>();
	private final Map<String, List<List<Double>>> d_tableValMap = new HashMap<String, List<List<Double>>>();
	private final Map<String, Multiplier> d_multMap = new HashMap<String, Multiplier>();
	
	private final FDS6QuantityMap d_quantityMap = new FDS6QuantityMap();
	private final List<Pair<Ramp, RampInfo>> d_rampsToFinish = new ArrayList<Pair<Ramp, RampInfo>>();

	public FDS6ParsingInfo(String parsingFile, PyroMod writeMod, PyroMod readMod) {
		super(parsingFile, writeMod, readMod);
	}
	
	public FDS6QuantityMap getQuantityMap() {
		return d_quantityMap;
	}
	
	/**
	 * A later multiplier with the same ID replaces the earlier one.
	 */
	public void addMultipler(Multiplier mult) {
		d_multMap.put(mult.getID(), mult);
	}
	
	/** Get a {@link Multiplier} by ID.  Does not create the Multiplier.
	 * 
	 * @return null if the ID is not used by a Multiplier, otherwise the Multiplier
	 */
	public Multiplier getMultiplier(String id) {
		return d_multMap.get(id);
	}
	
	/**
	 * Points gathered for one ramp ID, each as {t, f}, with the record used for error reports and
	 * the DEVC named by any of its rows.
	 */
	public static class RampInfo {
		public FDSParseRecord rec;
		public List<double[]> entries;
		public String devcID;
		
		public RampInfo(FDSParseRecord rec) {
			this.rec = rec;
			this.entries = new ArrayList<double[]>();
			this.devcID = null;
		}
	}
	
	/**
	 * Points are appended in call order. Only the first DEVC ID is kept, and the record that gave
	 * it replaces the stored record so a later DEVC error points to that record.
	 */
	public void addRampValue(FDSParseRecord rec, String id, double t, double f, String devcID) {
		RampInfo ri = d_rampValMap.get(id);
		if (ri==null) {
			ri = new RampInfo(rec);
			d_rampValMap.put(id, ri);
		}
		
		ri.entries.add(new double[] { t, f });
		if (devcID!=null && ri.devcID==null) {
			ri.rec = rec;
			ri.devcID = devcID;
		}
	}
	
	public RampInfo getRampInfo(String rampId) {
		return d_rampValMap.get(rampId);
	}
	
	public Ramp getRamp(String id, IRampInput defInput, int fUnitType, boolean allowDevcInput) {
		RampInfo ri = getRampInfo(id);
		if (ri==null) return null;
		// Both columns are read as SI values of the given unit types, with t in the unit of the
		// default input.
		Unit tUnit = SIUS.unit(defInput.getUnitType());
		Unit fUnit = SIUS.unit(fUnitType);
		ArrayList<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(ri.entries.size());
		for (double[] val : ri.entries) {
			Ramp.Entry rr = new Ramp.Entry(new UnitDouble(val[0], tUnit), new UnitDouble(val[1], fUnit));
			entries.add(rr);
		}
		// Each call builds a new Ramp; with DEVC input allowed, each call also queues that new
		// Ramp, so two calls for one ID queue two ramps.
		Ramp r = new Ramp(entries, defInput, fUnitType);
		if (allowDevcInput && ri.devcID!=null) 
			d_rampsToFinish.add(new Pair<Ramp, RampInfo>(r, ri));
		return r;
	}
	
	/**
	 * Fails on the first queued ramp whose DEVC name is unknown to pinConns, or whose DEVC has no
	 * double output pin.
	 */
	public void finishRamps(PinConnParser pinConns) throws FDSRecordFormatException {
		for(Pair<Ramp, RampInfo> pair : d_rampsToFinish) {
			Ramp r = pair.v1;
			RampInfo ri = pair.v2;
			assert ri.devcID!=null;
			if(pinConns.outputNameExists(ri.devcID)==false)
				throw new FDSRecordFormatException(ri.rec, 
					String.format(Intl.intl("Could not find DEVC: %s"), ri.devcID));

			IDoubleOutPin pin = null;
			// Uses the first double output pin the device offers.
			for (IOutPin opin : pinConns.getPins(ri.devcID)) {
				if (opin instanceof IDoubleOutPin) {
					pin = (IDoubleOutPin) opin;
					break;
				}
			}
		
			if(pin==null) 
				throw new FDSRecordFormatException(ri.rec,
					String.format(Intl.intl("Cannot use DEVC, %s, as an input to a RAMP."), ri.devcID));
			SignalInput newInput = new SignalInput(pin);
			// Replaces the ramp's default input with the device signal by running the returned
			// task.
			r.taskSetInput(newInput).run();
		}
	}
	
	public void addTableRow(String id, List<Double> row) {
		List<List<Double>> table = d_tableValMap.get(id);
		if (table==null) {
			table = new ArrayList<List<Double>>();
			d_tableValMap.put(id, table);
		}
		// Rows are appended in call order under the table ID, creating the table on its first row.
		table.add(row); 
	}
	
	public List<List<Double>> getTable(String id) {
		return d_tableValMap.get(id);
	}
}
