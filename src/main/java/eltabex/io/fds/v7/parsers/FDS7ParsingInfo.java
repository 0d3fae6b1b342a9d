/*
 * Holds the lookup state that the FDS 7 record parsers share during one parse: multipliers by ID,
 * ramp points grouped by ramp ID, table rows grouped by table ID, a quantity map, and ramps still
 * waiting for a device input. Ramp points are collected with addRampValue as records arrive and
 * become Ramp objects in getRamp. Any ramp whose points named a DEVC is queued there, so
 * finishRamps can wire it to that device's output pin once the pin connections are known.
 * finishRamps must therefore run after every getRamp call whose ramp should be wired, and after
 * the PinConnParser has registered its outputs.
 */
package eltabex.io.fds.v7.parsers;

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
import eltabex.io.fds.v7.FDS7QuantityMap;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class FDS7ParsingInfo extends FDSParsingInfo {
    private final Map<String, RampInfo> d_rampValMap;
    private final Map<String, List<List<Double>>> d_tableValMap;
    private final Map<String, Multiplier> d_multMap;
    private final FDS7QuantityMap d_quantityMap;
    private final List<Pair<Ramp, RampInfo>> d_rampsToFinish;

    public FDS7ParsingInfo(String parsingFile, PyroMod writeMod,
            PyroMod readMod) {
        super(parsingFile, writeMod, readMod);
        d_rampValMap = new HashMap<>();
        d_tableValMap = new HashMap<>();
        d_multMap = new HashMap<>();
        d_quantityMap = new FDS7QuantityMap();
        d_rampsToFinish = new ArrayList<>();
    }

    public FDS7QuantityMap getQuantityMap() {
        return d_quantityMap;
    }

    // MULT.

    public void addMultipler(Multiplier mult) {
        // A later multiplier with the same ID replaces the earlier one, so the last one added
        // wins.
        d_multMap.put(mult.getID(), mult);
    }

    public Multiplier getMultiplier(String id) {
        return d_multMap.get(id);
    }

    // RAMP.

    public static class RampInfo {
        /**
         * This is the record named in errors. It starts as the first record seen for the ramp and
         * switches to the first record that names a DEVC.
         */
        public FDSParseRecord rec;
        public List<double[]> entries;
        public String devcID; // Only the ID of the first DEVC we encounter.

        public RampInfo(FDSParseRecord rec) {
            this.rec = rec;
            entries = new ArrayList<>();
            this.devcID = null;
        }
    }

    public void addRampValue(FDSParseRecord rec, String id, double t, double f,
            String devcID) {
        RampInfo ri = d_rampValMap.get(id);
        if (ri == null) {
            ri = new RampInfo(rec);
            d_rampValMap.put(id, ri);
        }

        // Each call appends one (t, f) pair in call order, with no sorting or duplicate check.
        ri.entries.add(new double[] { t, f });
        // Only the first non-null DEVC ID is kept and later ones on the same ramp are ignored; rec
        // moves with it so that finishRamps errors point at the record that named the device.
        if (devcID != null && ri.devcID == null) {
            ri.rec = rec;
            ri.devcID = devcID;
        }
    }

    public RampInfo getRampInfo(String rampId) {
        return d_rampValMap.get(rampId);
    }

    public Ramp getRamp(String id, IRampInput defInput, int fUnitType,
            boolean allowDevcInput) {
        RampInfo ri = getRampInfo(id);
        // An unknown ramp ID yields null rather than an empty ramp.
        if (ri == null)
            return null;

        // Stored doubles are wrapped as they are, without conversion: times in the unit of the
        // default input's unit type and values in the unit of fUnitType.
        Unit tUnit = SIUS.unit(defInput.getUnitType());
        Unit fUnit = SIUS.unit(fUnitType);

        ArrayList<Ramp.Entry> entries = new ArrayList<>(ri.entries.size());
        for (double[] val : ri.entries) {
            Ramp.Entry rr = new Ramp.Entry(new UnitDouble(val[0], tUnit),
                    new UnitDouble(val[1], fUnit));
            entries.add(rr);
        }

        // Every call builds a fresh Ramp from the stored points, so two calls for one ID give two
        // independent ramps, and each is queued separately when it qualifies.
        Ramp r = new Ramp(entries, defInput, fUnitType);

        // Keep track so we can hook up the DEVC input later.
        if (allowDevcInput && ri.devcID != null)
            d_rampsToFinish.add(new Pair<>(r, ri));

        return r;
    }

    public void finishRamps(PinConnParser pinConns)
            throws FDSRecordFormatException {
        for (Pair<Ramp, RampInfo> pair : d_rampsToFinish) {
            Ramp r = pair.v1;
            RampInfo ri = pair.v2;

            assert ri.devcID != null;

            // Fails against the ramp's recorded record when no output by that DEVC name exists.
            if (!pinConns.outputNameExists(ri.devcID))
                throw new FDSRecordFormatException(ri.rec, String
                        .format(Intl.intl("Could not find DEVC: %s"), ri.devcID));

            IDoubleOutPin pin = null;
            // The first double-valued pin among the device's outputs is used, and pins of other
            // types are skipped.
            for (IOutPin opin : pinConns.getPins(ri.devcID)) {
                if (opin instanceof IDoubleOutPin) {
                    pin = (IDoubleOutPin) opin;
                    break;
                }
            }

            if (pin == null)
                throw new FDSRecordFormatException(ri.rec, String.format(
                        Intl.intl("Cannot use DEVC, %s, as an input to a RAMP."),
                        ri.devcID));

            // Create our signal input.
            SignalInput newInput = new SignalInput(pin);

            // Assign.
            r.taskSetInput(newInput).run();
        }
    }

    // Tables.

    public void addTableRow(String id, List<Double> row) {
        // Rows are appended in call order, and getTable returns this same list, or null for an
        // unknown ID.
        List<List<Double>> table = d_tableValMap.get(id);
        if (table == null) {
            table = new ArrayList<>();
            d_tableValMap.put(id, table);
        }

        table.add(row);
    }

    public List<List<Double>> getTable(String id) {
        return d_tableValMap.get(id);
    }
}
