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

/**
 * Collects RAMP, TABLE and MULT data while records are read so that parsers can build domain
 * objects afterwards, in whatever order the records arrived.
 */
public class FDS6ParsingInfo extends FDSParsingInfo {
  private final Map<String, RampInfo> d_rampValMap;
  private final Map<String, List<List<Double>>> d_tableValMap;
  private final Map<String, Multiplier> d_multMap;
  private final FDS6QuantityMap d_quantityMap;
  private final List<Pair<Ramp, RampInfo>> d_rampsToFinish;

  public FDS6ParsingInfo(String parsingFile, PyroMod writeMod, PyroMod readMod) {
    super(parsingFile, writeMod, readMod);
    d_rampValMap = new HashMap<>();
    d_tableValMap = new HashMap<>();
    d_multMap = new HashMap<>();
    d_quantityMap = new FDS6QuantityMap();
    d_rampsToFinish = new ArrayList<>();
  }

  public FDS6QuantityMap getQuantityMap() {return d_quantityMap;}

  /**
   * A later multiplier with the same ID replaces the earlier one.
   */
  public void addMultipler(Multiplier mult) {d_multMap.put(mult.getID(), mult);}
  public Multiplier getMultiplier(String id) {return d_multMap.get(id);}

  //----------Ramps----------

  public static class RampInfo {
    public FDSParseRecord rec;
    /**t, f pairs*/
    public List<double[]> entries;
    public String devcID;

    public RampInfo(FDSParseRecord rec) {
      this.rec = rec;
      entries = new ArrayList<>();
      devcID = null;
    }
  }

  /**
   * Call this method to associate t, f pairs with RAMPs and TABLEs.  Option devcID can
   * be used to associate DEVCs with a RAMP to represent a ramp-driven device input.
   * @param rec The FDSParseRecord that contains these values.
   * @param id The RAMP or TABLE id.
   * @param t t-value.
   * @param f f-value.
   * @param devcID The DEVC used as the ramp input, or null.
   */
  public void addRampValue(FDSParseRecord rec, String id, double t, double f, String devcID) {
    // All rows with the same ID go into one RampInfo, in the order they were added, so t, f pairs
    // stay in file order.
    RampInfo ri = d_rampValMap.get(id);
    if (ri == null) {
      ri = new RampInfo(rec);
      d_rampValMap.put(id, ri);
    }
    ri.entries.add(new double[] {t, f});

    //----------Save for later----------

    if (devcID != null && ri.devcID == null) {
      // Only the first row that names a DEVC sets the record and input, so errors point at that
      // row; later DEVC IDs for the same ramp are ignored.
      ri.rec = rec;
      ri.devcID = devcID;
    }
  }

  public RampInfo getRampInfo(String rampId) {
    return d_rampValMap.get(rampId);
  }

  /**
   * Returns null when no rows were added for the ID. A ramp whose rows name a DEVC is queued for
   * finishRamps only when allowDevcInput is true; otherwise it keeps defInput.
   */
  public Ramp getRamp(String id, IRampInput defInput, int fUnitType, boolean allowDevcInput) {
    RampInfo ri = getRampInfo(id);
    if (ri == null) return null;

    Unit tUnit = SIUS.unit(defInput.getUnitType());
    Unit fUnit = SIUS.unit(fUnitType);

    ArrayList<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(ri.entries.size());
    for (double[] val : ri.entries) {
      Ramp.Entry rr = new Ramp.Entry(new UnitDouble(val[0], tUnit), new UnitDouble(val[1], fUnit));
      entries.add(rr);
    }
    Ramp r = new Ramp(entries, defInput, fUnitType);

    if (allowDevcInput && ri.devcID != null) {
      // Calling this twice for the same ID builds two Ramps and queues both.
      d_rampsToFinish.add(new Pair<Ramp, RampInfo>(r, ri));
    }

    return r;
  }

  /**
   * Call this method to finish connecting Ramps that may use devc as inputs.
   * @param pinConns The pin connections used to look up the DEVC outputs.
   * @throws FDSRecordFormatException If a DEVC is missing or cannot be used as a ramp input.
   */
  public void finishRamps(PinConnParser pinConns) throws FDSRecordFormatException {
    // Must run after every DEVC has registered its pins in pinConns, or the lookup below fails.
    for (Pair<Ramp, RampInfo> pair : d_rampsToFinish) {
      Ramp r = pair.v1;
      RampInfo ri = pair.v2;

      assert ri.devcID != null;

      if (!pinConns.outputNameExists(ri.devcID)) {
        throw new FDSRecordFormatException(ri.rec,
          String.format(Intl.intl("Could not find DEVC: %s"), ri.devcID));
      }

      //----------Find out output type----------

      IDoubleOutPin pin = null;
      // The first pin that carries a double is used; other pin types of the same DEVC are skipped.
      for (IOutPin opin : pinConns.getPins(ri.devcID)) {
        if (opin instanceof IDoubleOutPin) {
          pin = (IDoubleOutPin)opin;
          break;
        }
      }
      if (pin == null) {
        throw new FDSRecordFormatException(ri.rec,
          String.format(Intl.intl("Cannot use DEVC, %s, as an input to a RAMP."), ri.devcID));
      }

      //----------Set as input----------

      SignalInput newInput = new SignalInput(pin);
      r.taskSetInput(newInput).run();
    }
  }

  //----------Tables----------

  public void addTableRow(String id, List<Double> row) {
    List<List<Double>> table = d_tableValMap.get(id);
    if (table == null) {
      table = new ArrayList<>();
      d_tableValMap.put(id, table);
    }
    // The row list is stored as given, so later changes to it by the caller show up in the table.
    table.add(row);
  }

  public List<List<Double>> getTable(String id) {
    return d_tableValMap.get(id);
  }
}
