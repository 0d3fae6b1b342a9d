/*
 * Turns FDS MESH records and their TRNX/TRNY/TRNZ coordinate transforms into Grid objects. process
 * stores each MESH in a TempGridInfo list. It files each transform card by mesh index and axis, by
 * transform ID and axis, or in a per-axis global set. No grid is built until done, because
 * transform records may come in any order relative to meshes. done first merges global transforms
 * into meshes that name no transform ID, then builds each grid, uniform or piece-wise linear,
 * applies settings and MULT copies, and adds the results to the grid manager.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class GridParser extends AFDS6Parser {
  /**
   * MESH records in reading order; a position here is the zero-based mesh index that TRN records
   * reach through MESH_NUMBER minus one.
   */
  private final List<TempGridInfo> d_gridInfos;
  private final Map<Pair<Integer, Integer>, List<TRNCard>> d_xformInfos;  //{mesh id mix#, 0->2} -> []
  private final Map<Pair<String, Integer>, List<TRNCard>> d_idXformInfos;  //{id, 0->2} -> []
  private final TransformInfo d_globalxforms;
  private static final String s_defGridName = "Mesh";
  /**
   * Mesh index produced by MESH_NUMBER=0, marking a transform card as applying to every mesh.
   */
  private static final int TRANSFORM_ALL = -1;

  public GridParser(FDS6ParsingInfo parsingInfo) {
    super(parsingInfo);
    d_gridInfos = new ArrayList<>();
    d_xformInfos = new HashMap<>();
    d_idXformInfos = new HashMap<>();
    d_globalxforms = new TransformInfo();
  }

  @Override
  public void getRecordTypes(Set<String> types) {
    types.add("MESH");
    types.add("TRNX");
    types.add("TRNY");
    types.add("TRNZ");
  }

  @Override
  public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
    unsupportedFields.put("LEVEL", "UNSUPPORTED");
    unsupportedFields.put("MPI_PROCESS", "UNSUPPORTED");
    unsupportedFields.put("SYNCHRONIZE", "FDS Version 6.3");
  }

  @Override
  public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
    // Axis index 0, 1, 2 stands for X, Y, Z and picks the slot in each transform map.
    if (rec.getType().equals("MESH")) return processMeshRec(rec);
    else if (rec.getType().equals("TRNX")) return processTRN(rec, 0);
    else if (rec.getType().equals("TRNY")) return processTRN(rec, 1);
    else if (rec.getType().equals("TRNZ")) return processTRN(rec, 2);
    else assert false;
    return false;
  }

  //----------MESH----------

  private boolean processMeshRec(FDSParseRecord rec) throws FDSRecordFormatException {

    // ---------- Cylindrical ----------

    boolean cylindrical = rec.<Boolean>get("CYLINDRICAL", true);
    if (cylindrical) {
      addWarning(rec, Intl.intl("EltaBex does not currently support cylindrical grids."),
        Intl.intl("Adding record to \"Additional Records\" section."));
      // Returning false leaves the record unhandled, which, per the warning, keeps it among the
      // additional records.
      return false;
    }

    TempGridInfo gi = new TempGridInfo(rec);

    // ----------GridName----------

    String name = parseName(rec, "ID", Grid.class);
    // An absent or empty ID keeps the default name that TempGridInfo sets.
    if (name != null && !name.equals("")) gi.d_gridName = name;

    //----------FYI----------

    gi.d_fyi = rec.<String>getString("FYI", false);

    //----------Color----------

    gi.d_color = parseColor(rec, "RGB", "COLOR", null, false);

    //----------XB and IJK----------

    UnitPoint3D[] xb = parseXB(rec, "MESH", "XB", true);
    gi.d_min = xb[0];
    gi.d_max = xb[1];
    FDSArray<Integer> ijk = rec.getArray("IJK", true);
    // IJK is required and read as three cell counts, one per axis; these counts later drive both
    // uniform and transformed divisions.
    gi.d_div = new int[] {ijk.get(0), ijk.get(1), ijk.get(2)};

    //----------Evac----------

    gi.d_evacuation = rec.getBoolean("EVACUATION");
    gi.d_evacHumans = rec.getBoolean("EVAC_HUMANS");
    gi.d_evacZOffset = rec.getUnitDouble("EVAC_Z_OFFSET");

    //----------Transform----------

    gi.d_trnId[0] = rec.<String>getString("TRNX_ID", false);
    gi.d_trnId[1] = rec.<String>getString("TRNY_ID", false);
    gi.d_trnId[2] = rec.<String>getString("TRNZ_ID", false);

    //----------Custom----------

    parseCustomFDSProps(gi, rec);

    //----------Add----------

    d_gridInfos.add(gi);

    // The grid itself is built only in done, once every TRN record is known.
    return true;
  }

  //----------TRN----------

  /**
   * Transforms that apply to every mesh, per axis.  They are collected into the set of each
   * mesh that has no transform ID for that axis.
   */
  private static class TransformInfo {
    public final String id;
    public final List<TRNCard>[] trn;

    public TransformInfo() {this(null);}

    public TransformInfo(String id) {
      this.id = id;
      trn = new ArrayList[3];
      trn[0] = new ArrayList<>();
      trn[1] = new ArrayList<>();
      trn[2] = new ArrayList<>();
    }

    public boolean containsEntries() {
      for (List<TRNCard> infos : trn) if (!infos.isEmpty()) return true;
      return false;
    }
  }

  /**
   * One CC/PC pair from a TRN record: cc sets how many cells lie before a break point, pc sets
   * where that break point lies.
   */
  private static class TRNCard {
    public final FDSParseRecord d_rec;
    public int d_ideriv;
    public UnitDouble cc, pc;

    public TRNCard(FDSParseRecord record) {
      d_rec = record;
    }
  }

  private boolean processTRN(FDSParseRecord rec, int trnix) throws FDSRecordFormatException {

    // ----------IDERIV > 0----------

    if (rec.contains("IDERIV") && rec.getInteger("IDERIV") != 0) {
      addWarning(rec, Intl.intl("EltaBex does not currently support transform records with IDERIV > 0."),
          Intl.intl("Transform record dropped."));
      // Returning true marks the record as handled although nothing is stored, so the record is
      // dropped rather than kept.
      return true;
    }

    TRNCard trn = new TRNCard(rec);

    // ----------Id----------

    int gix;
    // MESH_NUMBER is one-based, so 0 gives TRANSFORM_ALL. Without it, the card is keyed to the
    // index the next MESH record will take; after two meshes, for example, it targets index 2.
    if (rec.contains("MESH_NUMBER")) gix = rec.getInteger("MESH_NUMBER") - 1;
    else gix = d_gridInfos.size();  //d_gridInfos doesn't contain the current mesh record

    // ----------IDERIV----------

    trn.d_ideriv = rec.contains("IDERIV") ? rec.getInteger("IDERIV", false) : 0;

    // ----------CC/PC----------

    if (rec.contains("CC") && rec.contains("PC")) {
      trn.cc = rec.<UnitDouble>get("CC", false);
      trn.pc = rec.<UnitDouble>get("PC", false);
    } else throw new FDSRecordFormatException(rec,
      String.format(Intl.intl("Each Mesh transformation must specify %1$s and %2$s."), "CC", "PC"));

    // ----------Collect----------

    Pair<Integer, Integer> key = new Pair<>(gix, trnix);
    // No list is ever stored under a TRANSFORM_ALL key, so that lookup falls through to the shared
    // global list for this axis.
    List<TRNCard> ti = d_xformInfos.get(key);
    if (ti == null) {
      if (gix == TRANSFORM_ALL) ti = d_globalxforms.trn[trnix];
      else {
        ti = new ArrayList<>();
        d_xformInfos.put(key, ti);
      }
    }
    ti.add(trn);

    // ----------ID----------

    String id = rec.<String>getString("ID", false);
    if (id != null) {
      // A card with an ID is also indexed by ID and axis, so it sits in both maps; meshes that
      // name it through TRNx_ID read it from here.
      ti = d_idXformInfos.computeIfAbsent(new Pair<>(id, trnix), i -> new ArrayList<>());
      ti.add(trn);
    }

    return true;
  }

  //----------Finish----------

  @Override
  public void done() throws FDSRecordFormatException {
    // Must run before createGrids, since getTRN reads the per-mesh lists that this step fills.
    collectGlobalXforms();
    createGrids();
  }

  private void collectGlobalXforms() {
    if (!d_globalxforms.containsEntries()) return;  //nothing to collect

    for (int m = 0; m < d_gridInfos.size(); m++) {
      TempGridInfo tgi = d_gridInfos.get(m);
      for (int i = 0; i < 3; i++) {
        // Axes that name a transform ID skip the global cards; on other axes the global cards are
        // appended after any cards keyed to this mesh index.
        if (tgi.d_trnId[i] == null) {
          List<TRNCard> ti = d_xformInfos.computeIfAbsent(
            new Pair<>(m, i),key -> new ArrayList<>());
          ti.addAll(d_globalxforms.trn[i]);
        }
      }
    }
  }

  private List<TRNCard> getTRN(int gix, int trnix) throws FDSRecordFormatException {
    TempGridInfo gi = d_gridInfos.get(gix);

    String trnid = gi.d_trnId[trnix];
    if (trnid != null && !trnid.isEmpty()) {
      List<TRNCard> cards = d_idXformInfos.get(new Pair<>(trnid, trnix));
      // A transform ID with no matching TRN record on that axis is reported as an error on the
      // MESH record.
      if (cards == null) throw new FDSRecordFormatException(gi.rec,
        String.format(Intl.intl("Could not find %s."), trnid));
      return cards;
    } else {
      return d_xformInfos.getOrDefault(new Pair<>(gix, trnix), Collections.emptyList());
    }
  }

  private void createGrids() throws FDSRecordFormatException {
    GridList gridlist = getContainer().getGridManager();

    for (int gix = 0; gix < d_gridInfos.size(); gix++) {
      TempGridInfo gi = d_gridInfos.get(gix);

      //----------Gather Transforms----------

      //This needs to be done during the creation phase because records are processed in any
      //order.  New global records can be added at any time.

      List<TRNCard>[] trn = new List[] {getTRN(gix, 0), getTRN(gix, 1), getTRN(gix, 2)};

      // ----------Create Grid----------

      Grid grid = null;
      // With no cards on any axis the grid uses uniform IJK divisions; otherwise each axis is
      // handled on its own in createTransformedGrid.
      if (Stream.of(trn).allMatch(List::isEmpty))
        grid = new Grid(gi.d_gridName, gi.d_min, gi.d_max, gi.d_div[0], gi.d_div[1], gi.d_div[2]);
      else grid = createTransformedGrid(gi, trn);

      //----------Settings----------

      grid.setFYI(gi.d_fyi);
      grid.setColor(gi.d_color);
      grid.setCustomFDSProps(gi.d_CustomFDSProps);

      //----------Evac----------

      if (gi.d_evacuation != null) grid.setEvacuation(gi.d_evacuation);
      if (gi.d_evacHumans != null) grid.setEvacHumans(gi.d_evacHumans);
      if (gi.d_evacZOffset != null) grid.setEvacZOffset(gi.d_evacZOffset);

      //----------Mult----------

      //Apply mult now.
      Pair<String, List<Grid>> toAdd = applyMult(gi.rec, "MULT_ID", grid);
      // An empty MULT result adds nothing. A single copy is added directly; several copies are
      // grouped under a GridList named by the pair's first element.
      if (!toAdd.v2.isEmpty()) {
        for (Grid g : toAdd.v2) {
          autoRename(g);
          flagObjectAdded(g);
        }

        if (toAdd.v2.size() == 1) gridlist.add((IPyroObject)toAdd.v2.get(0));
        else {
          GridList gl = new GridList(toAdd.v1);
          gl.addAll(toAdd.v2);
          gridlist.add(gl);
        }
      }
    }
  }

  //----------Transformed Grids----------

  private Grid createTransformedGrid(TempGridInfo gi, List<TRNCard>... trn)
    throws FDSRecordFormatException
  {
    UnitDouble[][] divs = new UnitDouble[3][];
    UnitDouble[] mins = {gi.d_min.xu(), gi.d_min.yu(), gi.d_min.zu()};
    UnitDouble[] maxes = {gi.d_max.xu(), gi.d_max.yu(), gi.d_max.zu()};

    for (int m = 0; m < 3; m++) {
      // Axes without cards still get uniform divisions, so all three arrays hold IJK entries.
      if (!trn[m].isEmpty())
        divs[m] = applyTransform(trn[m], gi.d_div[m], mins[m], maxes[m]);
      else divs[m] = Grid.makeUniformDivisions(gi.d_div[m], mins[m], maxes[m]);
    }

    return new Grid(gi.d_gridName, gi.d_min, gi.d_max, divs[0], divs[1], divs[2]);
  }

  private UnitDouble[] applyTransform(List<TRNCard> xforms, int numDiv, UnitDouble minu,
    UnitDouble maxu)
    throws FDSRecordFormatException
  {
    //----------Pieces----------

    final Unit lu = SI.METER;
    UnitDouble lastcc = null, lastpc = null;
    for (TRNCard tc : xforms) {
      if (tc.d_ideriv != 0) addWarning(tc.d_rec,
        Intl.intl("EltaBex only supports piece-wise linear mesh transformations."),
        Intl.intl("Treating transformation as a piece-wise linear coordinate."));

      // Both coordinates must lie within the mesh extent on this axis, with the bounds inclusive.
      if (tc.cc.compareTo(minu) < 0 || tc.cc.compareTo(maxu) > 0 ||
        tc.pc.compareTo(minu) < 0 || tc.pc.compareTo(maxu) > 0)
      {
        throw new FDSRecordFormatException(tc.d_rec, String.format(Intl.intl(
          "%1$s and %2$s must be between %3$g and %4$g inclusive."), "CC", "PC",
          minu.getValue(lu), maxu.getValue(lu)));
      }

      //Values in FDS are required to be monotonic.
      if ((lastcc != null && tc.cc.compareTo(lastcc) <= 0) ||
        (lastpc != null && tc.pc.compareTo(lastpc) <= 0))
      {
        throw new FDSRecordFormatException(tc.d_rec, String.format(Intl.intl(
          "%1$s and %2$s must be specified in increasing order."), "CC", "PC"));
      }

      lastcc = tc.cc;
      lastpc = tc.pc;
    }

    //----------Convert----------

    UnitDouble[] divs = new UnitDouble[numDiv];
    int numOldCells = 0;
    double min = minu.getValue(lu);
    double max = maxu.getValue(lu);
    double oldPC = min, oldCC = min;
    // Cells per metre of mesh length; rounding (cc - min) * factor gives the cell index at each
    // break point.
    double factor = numDiv / (max - min);
    for (TRNCard xform : xforms) {
      double cc = xform.cc.getValue(lu);
      double pc = xform.pc.getValue(lu);
      // Worked example: min 0, max 10, 10 cells, one card with cc=5 and pc=3. factor is 1, so 5
      // cells of width 3/5 = 0.6 fill indices 0-4. The tail after the loop then gives the last 5
      // cells width (10-3)/5 = 1.4, so the cells span exactly 10.
      int numCells = (int)Math.round((cc - min) * factor) - numOldCells;
      double cellWid = (pc - oldPC) / numCells;
      // A single UnitDouble instance is shared by every cell of one segment.
      Arrays.fill(divs, numOldCells, numOldCells + numCells, new UnitDouble(cellWid, lu));
      oldPC = pc;
      oldCC = cc;
      numOldCells += numCells;
    }
    // The remaining cells stretch from the last pc up to the mesh maximum.
    int numCells = numDiv - numOldCells;
    double cellWid = (max - oldPC) / numCells;
    Arrays.fill(divs, numOldCells, numOldCells + numCells, new UnitDouble(cellWid, lu));

    return divs;
  }

  //----------TempGridInfo----------

  private static class TempGridInfo implements ICustomFDSPropsContainer {
    /**
     * Kept so that errors found in done can point at the MESH record they came from.
     */
    public final FDSParseRecord rec;

    public String d_gridName, d_fyi;
    public Boolean d_sync;
    public Color d_color;
    public UnitPoint3D d_min, d_max;
    public int[] d_div;
    public Boolean d_evacuation, d_evacHumans;
    public UnitDouble d_evacZOffset;
    public String[] d_trnId;
    public CustomFDSProps d_CustomFDSProps;

    //----------Temp----------

    public TempGridInfo(FDSParseRecord rec) {
      this.rec = rec;
      d_gridName = s_defGridName;
      d_trnId = new String[3];
      d_CustomFDSProps = CustomFDSProps.EMPTY;
    }

    // ----------ICustomFDSPropsContainer Methods----------

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {recTypes.add("MESH");}
    /**
     * Every record type shares the single props field, since only MESH is reported by
     * getCustomFDSTypes.
     */
    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props) {d_CustomFDSProps = props;}
    @Override
    public CustomFDSProps getCustomFDSProps(String recType) {return d_CustomFDSProps;}
  }
}
