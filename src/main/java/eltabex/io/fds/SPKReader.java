/*
 * Reads a line-based sprinkler description and builds a sprinkler link model and a spray model,
 * with its particle and jets. Each key line, such as MODEL, RTI or VELOCITY, is followed by its
 * value lines. parse walks the keys and keeps a default for any key that is absent, then builds
 * the models. Every read helper consumes input through readLine, which counts lines in the shared
 * SPKResult so that warnings and exceptions report a line number. Velocity and flux come either as
 * one value with two angles or as latitude-by-longitude tables; tables are resampled onto one
 * grid, merged into regions of similar values, and each region becomes a jet with an angular range
 * and a share of the total flux.
 */
package eltabex.io.fds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.TimeFunction;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AdjacencyMerger;
import thunderheadeng.util.FileWarning;
import thunderheadeng.util.FileWarningReport;
import thunderheadeng.util.MergedCell;

public class SPKReader {

  private static final String MANUFACTURER            = "MANUFACTURER";
  private static final String MODEL                   = "MODEL";
  private static final String RTI                     = "RTI";
  private static final String C_FACTOR                = "C-FACTOR";
  private static final String K_FACTOR                = "K-FACTOR";
  private static final String ACTIVATION_TEMPERATURE  = "ACTIVATION_TEMPERATURE";
  private static final String OPERATING_PRESSURE      = "OPERATING_PRESSURE";
  private static final String OFFSET_DISTANCE         = "OFFSET_DISTANCE";
  private static final String VELOCITY                = "VELOCITY";
  private static final String FLUX                    = "FLUX";
  private static final String SIZE_DISTRIBUTION       = "SIZE_DISTRIBUTION";

  public static class SPKResult {
    public final FileWarningReport d_warnings = new FileWarningReport();
    /**
     * Count of lines consumed so far. readLine increments it after each read, so it is the 1-based
     * number of the last line read, and zero before any read.
     */
    public int d_lineNumber = 0;
    public SprayModel d_sprayModel;
    public SprinklerLinkModel d_linkModel;


    public void addWarning(String problem, String actionTaken) {
      d_warnings.addWarning(new FileWarning(d_lineNumber, problem, actionTaken));
    }
  }

  /**
   * Per-parse state, replaced at the start of each parse and used by the read helpers and
   * newException. One reader must therefore not run two parses at once.
   */
  private SPKResult d_result;

  /**
   * Only the file's base name is passed on as the default model name, e.g. "/data/a.spk" gives
   * "a.spk"; try-with-resources closes the file afterwards.
   */
  public SPKResult parse(String filename, double mergeThreshhold) throws Exception {
    try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
      return parse(new File(filename).getName(), reader, mergeThreshhold);
    }
  }

  public SPKResult parse(String spkName, BufferedReader reader, double mergeThreshhold) throws Exception {
    d_result = new SPKResult();

    // Defaults are used when the matching key is absent. opPress stays null unless the file gives
    // it, and that later selects the explicit flow rate.
    String modelName = spkName;
    UnitDouble rti = SIUS.newud(165.0, UnitSystem.RTI);
    UnitDouble cFactor = SIUS.newud(0.0, UnitSystem.C_FACTOR);
    UnitDouble actTemp = SIUS.newud(74.0, UnitSystem.TEMP);
    UnitDouble offsetDist = SIUS.newud(0.05, UnitSystem.LENGTH);
    UnitDouble opPress = null;
    UnitDouble kFactor = SIUS.newud(166.0, UnitSystem.K_FACTOR);
    ISampleResult vel = null;
    ISampleResult flux = null;
    CustomFDSProps partSizeProps = null;

    // Each pass reads one key line and, for a known key, its value lines. A line that matches no
    // key is dropped, and the next line is read as a key. Keys compare case-sensitively, and a
    // repeated key overwrites the earlier value.
    while (hasMore(reader)) {
      String type = readString(reader);
      // A key on the final line has no value left to read, so it is discarded and reading stops.
      if (!hasMore(reader)) break;
      if (type.equals(MANUFACTURER)) {
        //throw away
        readString(reader);
      } else if (type.equals(MODEL)) {
        modelName = readString(reader);
      } else if (type.equals(RTI)) {
        rti = readUnitDouble(reader, UnitSystem.RTI);
      } else if (type.equals(C_FACTOR)) {
        cFactor = readUnitDouble(reader, UnitSystem.C_FACTOR);
      } else if (type.equals(K_FACTOR)) {
        kFactor = readUnitDouble(reader, UnitSystem.K_FACTOR);
      } else if (type.equals(ACTIVATION_TEMPERATURE)) {
        actTemp = readUnitDouble(reader, UnitSystem.TEMP);
      } else if (type.equals(OPERATING_PRESSURE)) {
        opPress = readUnitDouble(reader, UnitSystem.PIPE_PRESSURE);
      } else if (type.equals(OFFSET_DISTANCE)) {
        offsetDist = readUnitDouble(reader, UnitSystem.LENGTH);
      } else if (type.equals(VELOCITY)) {
        vel = readSampleResult(reader, VELOCITY);
      } else if (type.equals(FLUX)) {
        flux = readSampleResult(reader, FLUX);
      } else if (type.equals(SIZE_DISTRIBUTION)) {
        partSizeProps = readSizeDist(reader);
      }
    }
    // VELOCITY is the only mandatory key; FLUX is needed only when velocity is given as a table,
    // which toJetList checks.
    if (vel == null)
      throw newException(Intl.intl("No VELOCITY was specified."));

    String sprayName = modelName;
    String linkName = modelName;
    // For example, model "QR5" gives "QR5_PARTICLE" with the localized pattern.
    String partName = String.format(Intl.intl("%s_PARTICLE"), modelName);

    d_result.d_linkModel = new SprinklerLinkModel(
        linkName, rti,
        null,
        actTemp, cFactor);

    Output partOutput = new Output(new UnitDouble(60.0, SI.SECOND), 10);
    Particle particle = new Particle(partName, Particle.Type.LIQUID, partOutput, null);
    particle.setSpecies(ExSpecList.Predefined.WATER_VAPOR.spec);
    // The file's size-distribution properties are merged with whatever custom properties the new
    // particle already has.
    if (partSizeProps != null) {
      CustomFDSProps existing = particle.getCustomFDSProps(null);
      CustomFDSProps union = CustomFDSProps.union(existing, partSizeProps);
      particle.setCustomFDSProps(null, union);
    }

    // A given operating pressure yields a pressure and K-factor driven flow rate; otherwise the
    // flow rate is explicit and kFactor goes unused.
    SprayModel.FlowRate flowRate = opPress != null
        ? new SprayModel.PressurizedFlowRate(
            opPress, kFactor,
            new TimeFunction.TanH(new UnitDouble(0d, SI.SECOND)))
        : new SprayModel.ExplicitFlowRate();

    List<SprayModel.Jet> jets = toJetList(vel, flux, mergeThreshhold);

    d_result.d_sprayModel = new SprayModel(sprayName, particle, offsetDist, flowRate, 5000, jets);

    return d_result;
  }

  /**
   * Mean over the inclusive rectangle, e.g. x1=0, x2=1, y1=0, y2=2 divides the sum by 2*3 = 6
   * cells.
   */
  private static double average(double[][] vals, int x1, int x2, int y1, int y2) {
    return sum(vals, x1, x2, y1, y2)/((y2 - y1 + 1)*(x2 - x1 + 1));
  }

  /**
   * vals is indexed [row][col], so y bounds select rows (latitude) and x bounds select columns
   * (longitude), both inclusive.
   */
  private static double sum(double[][] vals, int x1, int x2, int y1, int y2) {
    double tot = 0;
    for (int row = y1; row <= y2; row++) {
      for (int col = x1; col <= x2; col++) {
        tot += vals[row][col];
      }
    }
    return tot;
  }

  /**
   * Grid position stored in each cell given to the merger. A merged cell keeps one as its
   * representative, and that slot later holds the region's combined values.
   */
  private static final class ArrIndex {
    public final int row, col;
    public ArrIndex(int row, int col) {
      this.row = row;
      this.col = col;
    }
  }

  /**
   * Common type for the two forms of VELOCITY or FLUX data; toJetList tells them apart with
   * instanceof.
   */
  private static interface ISampleResult {
  }

  /**
   * Type 1 data: one value plus two angles in degrees.
   */
  private static class SimpleSampleResult implements ISampleResult {
    public final double d_val;
    public final UnitDouble d_angle1, d_angle2;
    public SimpleSampleResult(double val, UnitDouble a1, UnitDouble a2) {
      d_val = val;
      d_angle1 = a1; d_angle2 = a2;
    }
  }

  /**
   * Type 2 data: a table indexed [latitude][longitude].
   */
  private static class TableSampleResult implements ISampleResult {
    public final double[][] d_vals;
    public TableSampleResult(double[][] vals) {
      d_vals = vals;
    }
  }

  private List<SprayModel.Jet> toJetList(ISampleResult vel, ISampleResult flux, final double mergeThreshhold) throws Exception {
    // A single velocity yields one jet that carries the whole flow (fraction 1.0), and any flux
    // data is not used.
    if (vel instanceof SimpleSampleResult) {
      SimpleSampleResult samp = (SimpleSampleResult)vel;
      SprayModel.Jet jet = new SprayModel.Jet(SIUS.newud(samp.d_val, UnitSystem.VELOCITY), null, 1.0, samp.d_angle1, samp.d_angle2);
      return Arrays.asList(jet);
    } else {
      // A velocity table needs a flux table; a missing or single-value flux raises an exception.
      if (!(flux instanceof TableSampleResult)) {
        throw newException(Intl.intl("FLUX must also be specified as a table."));
      }
      final TableSampleResult velTable = (TableSampleResult)vel;
      final TableSampleResult fluxTable = (TableSampleResult)flux;
      // The common grid takes the larger size in each direction, e.g. velocity 2x4 and flux 4x3
      // give a 4x4 grid.
      int numLat = Math.max(velTable.d_vals.length, fluxTable.d_vals.length);
      int numLong = Math.max(velTable.d_vals[0].length, fluxTable.d_vals[0].length);
      // A single row or column gets step 1, so its only sample lands at 0 and its angle span is
      // the full range.
      double invLat = 1d/numLat;
      double invLong = 1d/numLong;
      final double[][] velvals = new double[numLat][numLong];
      final double[][] fluxvals = new double[numLat][numLong];
      final ArrIndex[][] ixes = new ArrIndex[numLat][numLong];
      // Where a table matches the grid size, sampling lands exactly on its entries. A smaller
      // table is interpolated, e.g. 2 rows onto 4: latt 0.25 gives row index 0.5, halfway between
      // rows 0 and 1.
      for (int latix = 0; latix < numLat; latix++) {
        double latt = latix*invLat;
        for (int longix = 0; longix < numLong; longix++) {
          double longt = longix*invLong;
          velvals[latix][longix] = sampleTable(velTable.d_vals, latt, longt);
          fluxvals[latix][longix] = sampleTable(fluxTable.d_vals, latt, longt);
          ixes[latix][longix] = new ArrIndex(latix, longix);
        }
      }
      // Neighbours may join only when both velocity and flux differ by at most the threshold.
      // Returning i1 keeps the first index as the result, and null refuses the merge; with
      // threshold 0 only equal values are accepted.
      Collection<MergedCell<ArrIndex>> cells = AdjacencyMerger.mergeCells(
          ixes,
          new AdjacencyMerger.IMergeQuery<ArrIndex>() {
            @Override
            public ArrIndex merge(ArrIndex i1, ArrIndex i2, AdjacencyMerger.Dir dir) {
              if (Math.abs(velvals[i2.row][i2.col] - velvals[i1.row][i1.col]) <= mergeThreshhold &&
                  Math.abs(fluxvals[i2.row][i2.col] - fluxvals[i1.row][i1.col]) <= mergeThreshhold) {
                return i1;
              } else {
                return null;
              }
            }
          });
      // Cells are ordered by their representative's row, then column, so jets are produced in grid
      // order instead of the merger's collection order.
      SortedSet<MergedCell<ArrIndex>> sortedCells = new TreeSet<MergedCell<ArrIndex>>(
          new Comparator<MergedCell<ArrIndex>>() {
            @Override
            public int compare(MergedCell<ArrIndex> o1, MergedCell<ArrIndex> o2) {
              if (o1.val.row == o2.val.row) return o1.val.col - o2.val.col;
              return o1.val.row - o2.val.row;
            }
          });
      sortedCells.addAll(cells);
      cells = sortedCells;

      List<SprayModel.Jet> jets = new ArrayList<SprayModel.Jet>();
      // combine the values of each merged cell and total the flux
      double totFlux = 0;
      // Velocity is averaged over the region while flux is summed, so a region's flux counts every
      // grid point it covers. The results are written into the representative's slot and read back
      // in the next loop.
      for (MergedCell<ArrIndex> cell : cells) {
        double velval = average(velvals, cell.x1, cell.x2, cell.y1, cell.y2);
        double fluxval = sum(fluxvals, cell.x1, cell.x2, cell.y1, cell.y2);
        velvals[cell.val.row][cell.val.col] = velval;
        fluxvals[cell.val.row][cell.val.col] = fluxval;
        totFlux += fluxval;
      }
      // Degrees per grid step: rows span 0 to 180 degrees of latitude and columns 0 to 360 of
      // longitude, e.g. 4 rows give 45 degrees per row.
      double invLatAngle = invLat*180;
      double invLongAngle = invLong*360;
      for (MergedCell<ArrIndex> cell : cells) {
        double fluxval = fluxvals[cell.val.row][cell.val.col];
        double fluxFrac = fluxval/totFlux;
        // Regions with a negligible share of the total flux produce no jet.
        if (Math.abs(fluxFrac) < 1e-16) continue;
        double velval = velvals[cell.val.row][cell.val.col];
        // Regions whose averaged velocity is effectively zero produce no jet either.
        if (Math.abs(velval) < 1e-16) continue;

        // make a jet from this cell
        double latAngle1 = cell.y1*invLatAngle;
        // Upper edges add one step because a region ending at row y2 reaches the start of row
        // y2+1, e.g. with 45-degree rows, y1=1 and y2=2 give 45 to 135 degrees.
        double latAngle2 = cell.y2*invLatAngle + invLatAngle;
        double longAngle1 = cell.x1*invLongAngle;
        double longAngle2 = cell.x2*invLongAngle + invLongAngle;
        // Arguments are speed, flux fraction, then the longitude range and the latitude range.
        jets.add(new SprayModel.Jet(
            SIUS.newud(velval, UnitSystem.VELOCITY),
            null, fluxFrac,
            new UnitDouble(longAngle1, NonSI.DEGREE_ANGLE),
            new UnitDouble(longAngle2, NonSI.DEGREE_ANGLE),
            new UnitDouble(latAngle1, NonSI.DEGREE_ANGLE),
            new UnitDouble(latAngle2, NonSI.DEGREE_ANGLE)));
      }

      return jets;
    }
  }

  /**
   * Samples over the table: [0-1]x[0-1]
   */
  private static double sampleTable(double[][] table, double row, double col) {
    // Bilinear interpolation in which the high index wraps by modulo, so the last row or column
    // blends toward the first. For example, with 3 rows, row 0.9 gives rowix 2.7, low 2, high 0
    // and t 0.7. With one row the high index is 0 again. Inputs must be below 1 to keep the low
    // index inside the table; toJetList passes index/count.
    int numRows = table.length;
    int numCols = table[0].length;
    double rowix = numRows*row;
    int rowixlow = (int)Math.floor(rowix);
    int rowixhigh = (rowixlow + 1) % numRows;
    double rowt = rowix - rowixlow;
    double colix = numCols*col;
    int colixlow = (int)Math.floor(colix);
    int colixhigh = (colixlow + 1) % numCols;
    double colt = colix - colixlow;
    double val00 = table[rowixlow][colixlow];
    double val01 = table[rowixlow][colixhigh];
    double val10 = table[rowixhigh][colixlow];
    double val11 = table[rowixhigh][colixhigh];
    double row0val = lerp(val00, val01, colt);
    double row1val = lerp(val10, val11, colt);
    return lerp(row0val, row1val, rowt);
  }

  /**
   * t=0 gives v1, t=1 gives v2, and values in between blend linearly.
   */
  private static double lerp(double v1, double v2, double t) {
    return v1 + (v2 - v1)*t;
  }

  /**
   * The type line selects the format: 1 reads a diameter and a gamma value, 2 is rejected with a
   * warning, and anything else raises an exception.
   */
  private CustomFDSProps readSizeDist(BufferedReader reader) throws Exception {
    int type = readInt(reader);
    if (type == 1) {
      String[] vals = readVals(reader, 2);
      Map<String, String> props = new HashMap<String, String>();
      // Values are parsed and then written back as Java double strings, e.g. "0.0005" is stored as
      // "5.0E-4"; any tokens after the first two are ignored.
      String diameter = Double.toString(getDouble(vals, 0));
      props.put("DIAMETER", diameter);
      String gamma = Double.toString(getDouble(vals, 1));
      props.put("GAMMA_D", gamma);
      return CustomFDSProps.get(props);
    } else if (type == 2) {
      d_result.addWarning(
          Intl.intl("The median particle diameter can no longer be a function of position."),
          Intl.intl("Using default size distribution."));
      return null;
    } else {
      throw newException(String.format(Intl.intl("Unrecognized size distribution type: %d"), type));
    }
  }

  /**
   * Type 1 is one line holding a value and two angles. Type 2 is a line holding the row and column
   * counts, followed by one line per row.
   */
  private ISampleResult readSampleResult(BufferedReader reader, String key) throws Exception {
    int type = readInt(reader);
    if (type == 1) {
      String[] vals = readVals(reader, 3);
      return new SimpleSampleResult(
          getDouble(vals, 0),
          getUnitDouble(vals, 1, NonSI.DEGREE_ANGLE),
          getUnitDouble(vals, 2, NonSI.DEGREE_ANGLE));
    } else if (type == 2) {
      String[] vals = readVals(reader, 2);
      // The first count is the number of latitude rows and the second the number of longitude
      // values read from each row line.
      int numLat = getInt(vals, 0);
      int numLong = getInt(vals, 1);
      if (numLat > 0 && numLong > 0) {
        double[][] tableVals = new double[numLat][numLong];
        for (int latix = 0; latix < numLat; latix++) {
          String[] longstrs = readVals(reader, numLong);
          for (int longix = 0; longix < numLong; longix++) {
            tableVals[latix][longix] = getDouble(longstrs, longix);
          }
        }
        return new TableSampleResult(tableVals);
      } else {
        throw newException(Intl.intl("na and nl must be greater than 0."));
      }
    }
    // Any other type, e.g. 3 for VELOCITY, reports "Unknown VELOCITY type: 3" with the line
    // number.
    throw newException(
        String.format(Intl.intl("Unknown %1$s type: %2$d"), key, type));
  }

  /**
   * Every line consumed by the parser passes through here, which keeps d_lineNumber in step with
   * the input.
   */
  private String readLine(BufferedReader reader) throws Exception {
    if (!hasMore(reader)) throw newException(Intl.intl("Unexpected end of file."));
    String propType = reader.readLine();
    d_result.d_lineNumber++;
    return propType;
  }

  /**
   * Peeks one character and rewinds, so nothing is consumed; a blank line still counts as more
   * input and reads as an empty string.
   */
  private static boolean hasMore(BufferedReader reader) throws Exception {
    reader.mark(2); // room for the LF of a CRLF that read() skips
    if (reader.read() < 0) return false;
    reader.reset();
    return true;
  }

  private String readString(BufferedReader reader) throws Exception {
    return readLine(reader);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private UnitDouble readUnitDouble(BufferedReader reader, int unitType) throws Exception {
    Unit u = SIUS.getInstance().getUnit(unitType);
    String strVal = readLine(reader);
    try {
      Double dval = Double.valueOf(strVal);
      return new UnitDouble(dval, u);
    } catch (NumberFormatException e) {
      throw newException(String.format(Intl.intl("Could not read number: %s"), strVal), e.getCause());
    }
  }

  private int readInt(BufferedReader reader) throws Exception {
    String strVal = readLine(reader);
    try {
      return Integer.valueOf(strVal);
    } catch (NumberFormatException e) {
      throw newException(String.format(Intl.intl("Could not read integer: %s"), strVal), e.getCause());
    }
  }

  /**
   * Splits on runs of spaces or commas, e.g. "1, 2,3" gives three tokens. More tokens than the
   * minimum are allowed, and callers read only fixed indices.
   */
  private String[] readVals(BufferedReader reader, int minExpectedCount) throws Exception {
    String line = readLine(reader);
    String[] vals = line.split("[ ,]+");
    if (vals == null) vals = new String[0];
    if (vals.length < minExpectedCount)
      throw newException(String.format(Intl.intl("Expected %d values in list."), minExpectedCount));
    return vals;
  }

  /**
   * The index must exist; callers rely on readVals having checked the minimum count.
   */
  private int getInt(String[] arr, int ix) throws Exception {
    try {
      return Integer.valueOf(arr[ix]);
    } catch (NumberFormatException e) {
      throw newException(String.format(Intl.intl("Could not read integer: %s"), arr[ix]), e.getCause());
    }
  }

  private UnitDouble getUnitDouble(String[] arr, int ix, Unit unit) throws Exception {
    try {
      return new UnitDouble(Double.valueOf(arr[ix]), unit);
    } catch (NumberFormatException e) {
      throw newException(String.format(Intl.intl("Could not read number: %s"), arr[ix]), e.getCause());
    }
  }

  private double getDouble(String[] arr, int ix) throws Exception {
    try {
      return Double.valueOf(arr[ix]);
    } catch (NumberFormatException e) {
      throw newException(String.format(Intl.intl("Could not read number: %s"), arr[ix]), e.getCause());
    }
  }

  private Exception newException(String error) {
    return newException(error, null);
  }

  /**
   * The message is the error, two spaces, a newline and the localized "Line Number: n" for the
   * last line read.
   */
  private Exception newException(String error, Throwable cause) {
    return new Exception(error + "  \n" + String.format(Intl.intl("Line Number: %d"), d_result.d_lineNumber), cause);
  }

}
