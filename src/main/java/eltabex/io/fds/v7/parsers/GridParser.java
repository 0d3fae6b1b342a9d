/*
 * Collects MESH and TRNX/TRNY/TRNZ records while parsing and builds Grid objects only in done().
 * MESH records become TempGridInfo entries in file order. Transform records become TRNCard entries
 * keyed by mesh index and axis, by TRN ID and axis, or, for MESH_NUMBER 0, placed in a global list
 * per axis. done() first copies global transforms onto every mesh axis that has no TRN ID. It then
 * picks each mesh axis's cards by ID when the mesh names one, otherwise by index, and builds
 * either a uniform grid or one with explicit cell widths from applyTransform. Each grid then goes
 * through MULT_ID expansion and is added to the container's grid list.
 */
package eltabex.io.fds.v7.parsers;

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

public class GridParser extends AFDS7Parser {
    /**
     * MESH_NUMBER 0 becomes -1 after the one-based shift in processTRN, and that index marks a
     * transform that applies to all meshes.
     */
    private static final int TRANSFORM_ALL = -1;

    /**
     * Holds one card list per axis, with index 0 for x, 1 for y and 2 for z. Only the
     * global-transform instance is created, and its id stays null.
     */
    private static class TransformInfo {
        public final String id;
        public final List<TRNCard>[] trn;

        @SuppressWarnings("unchecked")
        public TransformInfo() {
            this(null);
        }

        @SuppressWarnings("unchecked")
        public TransformInfo(String id) {
            this.id = id;
            // Java cannot create an array of a generic type, hence the raw ArrayList array and the
            // unchecked suppression.
            this.trn = new ArrayList[3];
            trn[0] = new ArrayList<>();
            trn[1] = new ArrayList<>();
            trn[2] = new ArrayList<>();
        }

        public boolean containsEntries() {
            for (List<TRNCard> infos : this.trn) {
                if (!infos.isEmpty())
                    return true;
            }

            return false;
        }
    }

    /**
     * One CC/PC point from a TRN record, with the record kept for error messages.
     */
    private static class TRNCard {
        public final FDSParseRecord d_rec;
        public int d_ideriv;
        public UnitDouble cc;
        public UnitDouble pc;

        public TRNCard(FDSParseRecord record) {
            d_rec = record;
        }
    }

    /**
     * Stages one MESH record until done(). Boolean and object fields stay null when a field is
     * absent, so createGrids only overrides grid defaults for values actually given. A single
     * props object is kept whatever record type is passed.
     */
    private static class TempGridInfo implements ICustomFDSPropsContainer {
        public final FDSParseRecord rec;
        public String d_gridName;
        public String d_fyi;
        public Boolean d_sync;
        public Color d_color;
        public UnitPoint3D d_min;
        public UnitPoint3D d_max;
        public int[] d_div;
        public Boolean d_evacuation;
        public Boolean d_evacHumans;
        public UnitDouble d_evacZOffset;
        public String[] d_trnId;
        public CustomFDSProps d_CustomFDSProps;

        public TempGridInfo(FDSParseRecord rec) {
            this.rec = rec;
            this.d_trnId = new String[3];
            this.d_gridName = s_defGridName;
            this.d_CustomFDSProps = CustomFDSProps.EMPTY;
        }

        @Override
        public void getCustomFDSTypes(Collection<String> recTypes) {
            recTypes.add("MESH");
        }

        @Override
        public void setCustomFDSProps(String recType, CustomFDSProps props) {
            this.d_CustomFDSProps = props;
        }

        @Override
        public CustomFDSProps getCustomFDSProps(String recType) {
            return this.d_CustomFDSProps;
        }
    }

    private final List<TempGridInfo> d_gridInfos;
    /**
     * The key is (mesh index, axis). Index -1 is never stored here, because global cards go into
     * d_globalxforms instead.
     */
    private final Map<Pair<Integer, Integer>, List<TRNCard>> d_xformInfos;
    /**
     * The key is (TRN ID, axis). Several records with the same ID and axis accumulate into one
     * list in file order.
     */
    private final Map<Pair<String, Integer>, List<TRNCard>> d_idXformInfos;
    private final TransformInfo d_globalxforms;
    private static final String s_defGridName = "Mesh";

    public GridParser(FDS7ParsingInfo parsingInfo) {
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
    public void getUnsupportedFields(String type,
            Map<String, String> unsupportedFields) {
        unsupportedFields.put("LEVEL", "UNSUPPORTED");
        unsupportedFields.put("MPI_PROCESS", "UNSUPPORTED");
        // The same fields are reported for every record type this parser handles, MESH and TRN
        // alike.
        unsupportedFields.put("SYNCHRONIZE", "FDS Version 6.3");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (rec.getType().equals("MESH"))
            return processMeshRec(rec);
        else if (rec.getType().equals("TRNX"))
            return processTRN(rec, 0);
        else if (rec.getType().equals("TRNY"))
            return processTRN(rec, 1);
        else if (rec.getType().equals("TRNZ"))
            return processTRN(rec, 2);
        else
            assert false;

        // Reached only for a type not listed in getRecordTypes.
        return false;
    }

    private boolean processMeshRec(FDSParseRecord rec)
            throws FDSRecordFormatException {

        // Skip cylindrical grid.
        boolean cylindrical = rec.get("CYLINDRICAL", true);
        // Returning false leaves the record unconsumed, which the warning text says places it
        // among the additional records.
        if (cylindrical) {
            addWarning(rec,
                    Intl.intl("EltaBex does not currently support cylindrical grids."),
                    Intl.intl("Adding record to \"Additional Records\" section."));
            return false;
        }

        // Temporary record.
        TempGridInfo gi = new TempGridInfo(rec);

        // Grid name.
        String name = parseName(rec, "ID", Grid.class);
        // If we weren't given a name, use our default.
        if (name != null && !name.equals(""))
            gi.d_gridName = name;

        // FYI and SYNC.
        gi.d_fyi = rec.getString("FYI", false);
        // Sync not used.

        // COLOR.
        gi.d_color = parseColor(rec, "RGB", "COLOR", null, false);

        // XB.
        UnitPoint3D[] xb = parseXB(rec, "MESH", "XB", true);
        // XB is required; element 0 is the lower corner and element 1 the upper corner.
        gi.d_min = xb[0];
        gi.d_max = xb[1];

        // IJK.
        FDSArray<Integer> ijk = rec.getArray("IJK", true);
        // IJK must hold at least three values, which are the cell counts per axis for both uniform
        // and transformed grids.
        gi.d_div = new int[] { ijk.get(0), ijk.get(1), ijk.get(2) };

        // Evac.
        gi.d_evacuation = rec.getBoolean("EVACUATION");
        gi.d_evacHumans = rec.getBoolean("EVAC_HUMANS");
        gi.d_evacZOffset = rec.getUnitDouble("EVAC_Z_OFFSET");

        // Transformation IDs.
        gi.d_trnId[0] = rec.getString("TRNX_ID", false);
        gi.d_trnId[1] = rec.getString("TRNY_ID", false);
        gi.d_trnId[2] = rec.getString("TRNZ_ID", false);

        // Custom FDS Properties.
        parseCustomFDSProps(gi, rec);

        // Add to our list.
        d_gridInfos.add(gi);

        // The grid itself is built later in done(), once every transform record has been seen.
        return true;
    }

    private boolean processTRN(FDSParseRecord rec, int trnix)
            throws FDSRecordFormatException {

        // Don't handle IDERIV > 0 for the moment.
        if (rec.contains("IDERIV")
                && rec.getInteger("IDERIV").intValue() != 0) {
            // Returning true marks the dropped record as consumed, so it does not resurface
            // elsewhere.
            addWarning(rec,
                    Intl.intl("EltaBex does not currently support transform records with IDERIV > 0."),
                    Intl.intl("Transform record dropped."));

            return true;
        }

        TRNCard trn = new TRNCard(rec);

        // Grab grid index.
        int gix;
        // MESH_NUMBER is one-based. Without it, the card takes the index the next MESH record will
        // get, so a TRN record binds to the mesh that follows it: after two MESH records, an
        // unnumbered TRNX gets index 2, which is the third mesh.
        if (rec.contains("MESH_NUMBER"))
            gix = rec.getInteger("MESH_NUMBER").intValue() - 1;
        else
            gix = d_gridInfos.size();

        // Get IDERIV.
        trn.d_ideriv = rec.contains("IDERIV")
                ? rec.getInteger("IDERIV", false).intValue() : 0;

        // Require CC and PC.
        if (rec.contains("CC") && rec.contains("PC")) {
            trn.cc = rec.get("CC", false);
            trn.pc = rec.get("PC", false);
        } else
            throw new FDSRecordFormatException(rec, String.format(Intl.intl(
                    "Each Mesh transformation must specify %1$s and %2$s."),
                    "CC", "PC"));

        // Place into map.
        Pair<Integer, Integer> key = new Pair<>(gix, trnix);
        // For index -1 nothing is ever stored, so the lookup is null and the global list is used.
        // A card with an ID still goes into the index map too; getTRN decides which map a mesh
        // reads.
        List<TRNCard> ti = d_xformInfos.get(key);
        if (ti == null) {
            if (gix == TRANSFORM_ALL)
                // Global transformation.
                ti = d_globalxforms.trn[trnix];
            else {
                ti = new ArrayList<>();
                d_xformInfos.put(key, ti);
            }
        }
        ti.add(trn);

        // Add ID.
        String id = rec.getString("ID", false);
        // The same card object may sit in both the index map and the ID map.
        if (id != null) {
            ti = d_idXformInfos.computeIfAbsent(new Pair<>(id, trnix),
                    i -> new ArrayList<>());
            ti.add(trn);
        }

        return true;
    }

    @Override
    public void done() throws FDSRecordFormatException {
        // First move over any global transformations (ones that apply to all
        // grids).
        collectGlobalXforms();

        // Create the grids.
        createGrids();
    }

    /**
     * Must run before createGrids, because getTRN reads d_xformInfos. Global cards are appended
     * after any cards already keyed to that mesh axis, so applyTransform's increasing-order check
     * covers the combined list. Axes with a TRN ID get none, since getTRN reads the ID map for
     * them.
     */
    private void collectGlobalXforms() {
        // If we do not have any global transformations then there is nothing to
        // be done.
        if (!d_globalxforms.containsEntries())
            return;

        // For every grid axis without a transformation ID, add any blanket,
        // global transformations.
        for (int m = 0; m < d_gridInfos.size(); ++m) {
            TempGridInfo tgi = d_gridInfos.get(m);

            // For every one of its transform records.
            for (int i = 0; i < 3; ++i)
                if (tgi.d_trnId[i] == null) {
                    // Get our list of xforms, creating it if it doesn't exist.
                    List<TRNCard> ti = d_xformInfos.computeIfAbsent(
                            new Pair<>(m, i),
                            key -> new ArrayList<TRNCard>());

                    // Add from global list.
                    ti.addAll(d_globalxforms.trn[i]);
                }
        }
    }

    /**
     * A non-empty TRN ID takes precedence over index-keyed cards, and an ID with no matching cards
     * throws against the MESH record. A null or empty ID falls back to the index lookup, which
     * yields an empty list when nothing is keyed.
     */
    private List<TRNCard> getTRN(int gix, int trnix)
            throws FDSRecordFormatException {
        // Get the grid.
        TempGridInfo gi = d_gridInfos.get(gix);

        // Grab the ID.
        String trnid = gi.d_trnId[trnix];

        // Determine what kind of xform we have, if any.
        if (trnid != null && !trnid.isEmpty()) {
            // Grab the list.
            List<TRNCard> cards = d_idXformInfos.get(new Pair<>(trnid, trnix));
            if (cards == null)
                throw new FDSRecordFormatException(gi.rec,
                        String.format(Intl.intl("Could not find %s."), trnid));

            return cards;
        }

        return d_xformInfos.getOrDefault(new Pair<>(gix, trnix),
                Collections.emptyList());
    }

    private void createGrids() throws FDSRecordFormatException {
        GridList gridlist = getContainer().getGridManager();

        for (int gix = 0; gix < d_gridInfos.size(); ++gix) {
            TempGridInfo gi = d_gridInfos.get(gix);

            // Create a grid considering transformations.
            @SuppressWarnings("unchecked")
            List<TRNCard>[] trn = new List[] { getTRN(gix, 0), getTRN(gix, 1),
                    getTRN(gix, 2) };

            Grid grid;
            // Only when all three axes lack cards is the division-count constructor used;
            // otherwise every axis gets explicit widths.
            if (Stream.of(trn).allMatch(List::isEmpty))
                // Uniform mesh.
                grid = new Grid(gi.d_gridName, gi.d_min, gi.d_max, gi.d_div[0],
                        gi.d_div[1], gi.d_div[2]);
            else
                // Transformed mesh.
                grid = createTransformedGrid(gi, trn);

            // Other props.
            grid.setFYI(gi.d_fyi);
            grid.setColor(gi.d_color);
            grid.setCustomFDSProps(gi.d_CustomFDSProps);

            // Evacuation settings are applied only when the record gave them, leaving the grid's
            // own defaults otherwise.
            if (gi.d_evacuation != null)
                grid.setEvacuation(gi.d_evacuation);
            if (gi.d_evacHumans != null)
                grid.setEvacHumans(gi.d_evacHumans);
            if (gi.d_evacZOffset != null)
                grid.setEvacZOffset(gi.d_evacZOffset);

            // Apply MULT_ID.
            Pair<String, List<Grid>> toAdd = applyMult(gi.rec, "MULT_ID", grid);
            // An empty result adds nothing. One grid is added directly, while several are wrapped
            // in a sublist named by the first element of the pair.
            if (!toAdd.v2.isEmpty()) {
                // Auto-rename and flag added.
                for (Grid g : toAdd.v2) {
                    autoRename(g);
                    flagObjectAdded(g);
                }

                // Add results.
                if (toAdd.v2.size() == 1)
                    // Single object.
                    gridlist.add((IPyroObject) toAdd.v2.get(0));
                else {
                    // New list containing everything.
                    GridList sublist = new GridList(toAdd.v1);
                    sublist.addAll(toAdd.v2);
                    gridlist.add(sublist);
                }
            }
        }
    }

    // Create a grid with transformations.
    @SafeVarargs
    private final Grid createTransformedGrid(TempGridInfo gi,
            List<TRNCard>... trn) throws FDSRecordFormatException {
        // Builds each axis's width array separately, so transformed and uniform axes can be mixed
        // in one grid.
        UnitDouble[][] divs = new UnitDouble[3][];
        UnitDouble[] mins = new UnitDouble[] { gi.d_min.xu(), gi.d_min.yu(),
                gi.d_min.zu() };
        UnitDouble[] maxes = new UnitDouble[] { gi.d_max.xu(), gi.d_max.yu(),
                gi.d_max.zu() };

        // Construct division arrays.
        for (int m = 0; m < 3; ++m) {
            if (!trn[m].isEmpty())
                // Force a transformation.
                divs[m] = applyTransform(trn[m], gi.d_div[m], mins[m], maxes[m]);
            else
                // Apply a uniform grid, instead. We do supply a list of
                // divisions as these are needed for most of EltaBex's critical
                // operations.
                divs[m] = Grid.makeUniformDivisions(gi.d_div[m], mins[m],
                        maxes[m]);
        }

        return new Grid(gi.d_gridName, gi.d_min, gi.d_max, divs[0], divs[1],
                divs[2]);
    }

    private UnitDouble[] applyTransform(List<TRNCard> xforms, int numDiv,
            UnitDouble minu, UnitDouble maxu) throws FDSRecordFormatException {
        // Make sure we don't have any transforms out of bounds.
        final Unit lu = SI.METER;

        // These hold the previous card's points for the strictly-increasing check; the first card
        // is only range-checked.
        UnitDouble lastcc = null;
        UnitDouble lastpc = null;

        for (TRNCard tc : xforms) {
            // Deal with IDERIV > 0.
            if (tc.d_ideriv != 0)
                addWarning(tc.d_rec,
                        Intl.intl("EltaBex only supports piece-wise linear mesh transformations."),
                        Intl.intl("Treating transformation as a piece-wise linear coordinate."));

            // Every CC and PC must lie within the axis bounds, inclusive; the comparison is done
            // on the unit values themselves.
            if (tc.cc.compareTo(minu) < 0 || tc.cc.compareTo(maxu) > 0
                    || tc.pc.compareTo(minu) < 0
                    || tc.pc.compareTo(maxu) > 0)
                throw new FDSRecordFormatException(tc.d_rec,
                        String.format(Intl.intl(
                                "%1$s and %2$s must be between %3$g and %4$g inclusive."),
                                "CC", "PC", minu.getValue(lu),
                                maxu.getValue(lu)));

            // Entries must be in strictly increasing order.
            if ((lastcc != null && tc.cc.compareTo(lastcc) <= 0)
                    || (lastpc != null && tc.pc.compareTo(lastpc) <= 0))
                throw new FDSRecordFormatException(tc.d_rec, String.format(
                        Intl.intl("%1$s and %2$s must be specified in increasing order."),
                        "CC", "PC"));

            // Save.
            lastcc = tc.cc;
            lastpc = tc.pc;
        }

        // CC positions map to cell indices and PC positions to physical coordinates, in metres.
        // Example: 10 cells on 0 to 1 with one card CC 0.5, PC 0.2 gives factor 10 and 5 cells of
        // width 0.04, then 5 remaining cells of width 0.16, for a total of 1.0.
        UnitDouble[] divs = new UnitDouble[numDiv];
        int numOldCells = 0;
        double min = minu.getValue(lu);
        double max = maxu.getValue(lu);
        double oldPC = min;
        double oldCC = min;
        // This is the number of cells per metre of the computational coordinate.
        final double factor = (double) numDiv / (max - min);
        for (TRNCard xform : xforms) {
            double cc = xform.cc.getValue(lu);
            double pc = xform.pc.getValue(lu);

            // The running total is rounded, not each segment, so the counts never add up to more
            // than numDiv. If numCells is 0, the width becomes infinite, but no cells are filled.
            int numCells = (int) Math.round((cc - min) * factor) - numOldCells;
            double cellWid = (pc - oldPC) / numCells;

            // Every cell in a segment shares the same UnitDouble instance.
            Arrays.fill(divs, numOldCells, numOldCells + numCells,
                    new UnitDouble(cellWid, lu));

            oldPC = pc;
            oldCC = cc;
            numOldCells += numCells;
        }

        // Fill in remaining cells.
        int numCells = numDiv - numOldCells;
        // The remaining cells span from the last PC to max. If the last CC rounds to numDiv, no
        // cells remain and nothing is filled.
        double cellWid = (max - oldPC) / numCells;

        Arrays.fill(divs, numOldCells, numOldCells + numCells,
                new UnitDouble(cellWid, lu));

        // When every segment receives at least one cell, the widths sum to max - min.
        return divs;
    }
}
