/*
 * Holds lookup tables that are filled while records are parsed and read by later parsers. They
 * cover ramp points by ramp ID, table rows by table ID, multipliers by ID, a quantity map, and
 * ramps waiting for a device input. Ramp data moves in three steps. addRampValue collects raw
 * time/value pairs. getRamp turns them into a Ramp with units and queues it if it names a DEVC and
 * the caller allows that. finishRamps later replaces each queued ramp's input with a signal from
 * that device's output pin, so it needs the PinConnParser to already know the device outputs.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.ramp.SignalInput;
import eltabex.legacy_2012_1.domain.signals.IDoubleOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.v5.QuantityMap;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.unitsystem.SIUS;

/**
 * Information about the parsing process that is only needed during
 * the parsing process.
 */
public class FDS5ParsingInfo extends FDSParsingInfo {
    /**
     * Rows gathered for one ramp ID. rec is the record cited in error messages, entries are {t, f}
     * pairs in the order they were added, and devcID stays null unless some row named a device.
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
    
    private final Map<String, RampInfo> d_rampValMap = new HashMap<String, RampInfo>();
    private final Map<String, List<List<Double>>> d_tableValMap =
        new HashMap<String, List<List<Double>>>();
    /**
     * Keyed by multiplier ID; adding another multiplier with the same ID replaces the earlier one.
     */
    private final Map<String, Multiplier> d_multMap = new HashMap<String, Multiplier>();
    private final QuantityMap d_quantityMap = new QuantityMap();
    /**
     * Ramps built with a device reference, each paired with its row data, awaiting finishRamps.
     */
    private final List<Pair<Ramp, RampInfo>> d_rampsToFinish = new ArrayList<Pair<Ramp, RampInfo>>();
    
    public FDS5ParsingInfo(String parsingFile, PyroMod writeMod, PyroMod readMod) {
        super(parsingFile, writeMod, readMod);
    }
    
    public QuantityMap getQuantityMap() {
        return d_quantityMap;
    }

    public void addMultipler(Multiplier mult) {
        d_multMap.put(mult.getID(), mult);
    }
    
    public Multiplier getMultiplier(String id) {
        return d_multMap.get(id);
    }
    
    public void addRampValue(FDSParseRecord rec, String id, double t, double f, String devcID) {
        // The first row for an ID creates the RampInfo and stores that row's record.
        RampInfo ri = d_rampValMap.get(id);
        if (ri == null) {
            ri = new RampInfo(rec);
            d_rampValMap.put(id, ri);
        }
        ri.entries.add(new double[]{t, f});
        // The first row that names a device wins, and rec switches to that row so errors point at
        // it. Example: rows r1 (no DEVC), r2 (DEVC "A"), r3 (DEVC "B") give three entries, devcID
        // "A" and rec r2.
        if (devcID != null && ri.devcID == null) {
            ri.rec = rec;
            ri.devcID = devcID;
        }
    }
    
    public RampInfo getRampInfo(String rampId) {
        return d_rampValMap.get(rampId);
    }
    
    /**
     * Returns null when no rows exist for the ID. Each call builds a fresh Ramp, and each call
     * with allowDevcInput set on a device-linked ramp queues another ramp for finishRamps.
     */
    public Ramp getRamp(String id, IRampInput defInput, int fUnitType, boolean allowDevcInput) {
        RampInfo ri = this.getRampInfo(id);
        if (ri == null)
            return null;
        
        // Times take the unit of the default input's unit type, and values take the unit of
        // fUnitType. So the stored pair {0.0, 1.0} becomes 0 in the time unit and 1 in the value
        // unit.
        Unit tUnit = SIUS.unit(defInput.getUnitType());
        Unit fUnit = SIUS.unit(fUnitType);
            
        ArrayList<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(ri.entries.size());
        for (double[] val : ri.entries) {
            Ramp.Entry rr = new Ramp.Entry(
                new UnitDouble(val[0], tUnit),
                new UnitDouble(val[1], fUnit)
            );
            entries.add(rr);
        }
        // The ramp starts with the default input; a device input, if any, is only applied later by
        // finishRamps.
        Ramp r = new Ramp(entries, defInput, fUnitType);
        if (allowDevcInput && ri.devcID != null)
            d_rampsToFinish.add(new Pair<Ramp, RampInfo>(r, ri));
        return r;
    }
    
    /**
     * Throws on the first queued ramp whose device name is unknown, or whose device has no
     * double-valued output pin. The error cites the row that named the device.
     */
    public void finishRamps(PinConnParser pinConns) throws FDSRecordFormatException {
        for (Pair<Ramp, RampInfo> pair : d_rampsToFinish) {
            Ramp r = pair.v1;
            RampInfo ri = pair.v2;
            assert ri.devcID != null;
            
            if (!pinConns.outputNameExists(ri.devcID)) {
                throw new FDSRecordFormatException(ri.rec, String.format(Intl.intl("Could not find DEVC: %s"),
                    ri.devcID));
            }

            IDoubleOutPin pin = null;
            // The first double-valued pin found is used, and pins of other kinds are skipped.
            for (IOutPin opin : pinConns.getPins(ri.devcID)) {
                if (opin instanceof IDoubleOutPin) {
                    pin = (IDoubleOutPin)opin;
                    break;
                }
            }
            if (pin == null) {
                throw new FDSRecordFormatException(ri.rec,
                    String.format(Intl.intl("Cannot use DEVC, %s, as an input to a RAMP."),
                        ri.devcID));
            }
            SignalInput newInput = new SignalInput(pin);
            // Builds the input change as a task and runs it at once, so the ramp's input is
            // replaced before the next pair is handled.
            r.taskSetInput(newInput).run();
        }
    }

    public void addTableRow(String id, List<Double> row) {
        // Rows are appended in call order, and the first row for an ID creates that ID's table.
        List<List<Double>> table = d_tableValMap.get(id);
        if (table == null) {
            table = new ArrayList<List<Double>>();
            d_tableValMap.put(id, table);
        }
        table.add(row);
    }
    
    /**
     * Returns null for an ID that never received a row.
     */
    public List<List<Double>> getTable(String id) {
        return d_tableValMap.get(id);
    }
}
