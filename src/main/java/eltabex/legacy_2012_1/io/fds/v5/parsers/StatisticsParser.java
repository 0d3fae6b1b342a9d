/*
 * Turns DEVC records that carry a STATISTICS field into measurement-statistic objects. process()
 * maps the statistic name to a bit value, checks that the measured quantity allows it, builds a
 * geometry, and adds the bit to a set keyed by quantity and geometry, in one map for solid
 * quantities and one for gas. Records with the same quantity and geometry therefore fall into one
 * group. Only done() creates the objects, one per group, so every record must be processed before
 * done() runs. The objects are added to the container's statistic manager.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.domain.output.AMsrStat;
import eltabex.legacy_2012_1.domain.output.GasMsrStat;
import eltabex.legacy_2012_1.domain.output.SolidMsrStat;
import eltabex.legacy_2012_1.domain.output.StatGeom;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.v5.common.StatisticMap;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

/**
 * Parses device statistics.
 */
public class StatisticsParser extends AFDS5Parser {

    /**
     * Each key keeps the record that first created its group, because later records with an equal
     * key only add to the existing set. That record later supplies the group's name.
     */
    private Map<StatHash, Set<Integer>> d_solidStatMap;
    private Map<StatHash, Set<Integer>> d_gasStatMap;

    public StatisticsParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
        d_solidStatMap = new HashMap<StatHash, Set<Integer>>();
        d_gasStatMap = new HashMap<StatHash, Set<Integer>>();
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("DEVC");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) { }

    @Override
    protected boolean process(FDSParseRecord rec)
	throws FDSRecordFormatException {
        // A DEVC record without STATISTICS is not a statistic, so it is left alone. Returning true
        // here, and on each rejection below, marks the record as handled even though nothing is
        // stored.
        String fdsStat = (String) rec.get("STATISTICS", false);
        if(fdsStat == null)
            return true;
        Integer pyroStat = StatisticMap.getPyroVal(fdsStat);
        if(pyroStat == null) {
            addWarning(rec,
                String.format(Intl.intl("Unrecognized statistic: %s"), fdsStat),
                Intl.intl("Ignoring statistic."));
            return true;
        }
        
        IQuantity msr = parseQuantity(rec, "QUANTITY", "PART_ID",
            "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID", pyroStat,
            Intl.intl("Ignoring statistic."), true, false);
        if(msr == null)
            return true;
        
        // The quantity must be gas or solid phase and must have the lowest bit of outputTypes set.
        // Anything else is rejected with a warning.
        if(((msr.get().quantityType != QuantityType.GAS) &&
            (msr.get().quantityType != QuantityType.SOLID)) ||
            ((msr.get().outputTypes & 1) != 1)) {
            addWarning(rec,
                String.format(Intl.intl("Statitistics can only be measured for solid and gas phase quantities.")),
                Intl.intl("Ignoring statistic."));
            return true;
        }
        // Every bit of pyroStat must also be set in outputTypes. For example, pyroStat 4194304
        // passes only if outputTypes contains that bit.
        if((msr.get().outputTypes & pyroStat) != pyroStat) {
            addWarning(rec,
                String.format(Intl.intl("Invalid statistic for quantity %s."),
                    rec.getString("QUANTITY")),
                Intl.intl("Ignoring statistic."));
            return true;
        }
        
        // parse the geometry, which may depend on the type of statistic
        IGeom geom = parseGeom(rec, msr, fdsStat, pyroStat);
        if(geom == null)
            return true;    // parsing the geom failed
        
        // add the statistic; we'll actually create the object later once
        // we've combined all the statistics for a given msr & geometry
        if(msr.get().quantityType == QuantityType.SOLID)
            parseSolidStat(rec, msr, pyroStat, geom);
        else
            parseGasStat(rec, msr, pyroStat, geom);
        
        return true;
    }
    
    /**
     * Parses XB and XYZ whenever they are present, so both may be set. The statistic type then
     * picks the geometry. An area needs XB. A point uses XYZ first and otherwise the XB midpoint;
     * for example, XB 0,2,0,2,0,1 gives (1,1,0.5). Any other statistic uses the XB box, or else
     * the whole grid that contains the XYZ.
     */
    private IGeom parseGeom(FDSParseRecord rec, IQuantity msr, String fdsStat, int pyroStat)
    throws FDSRecordFormatException {
        UnitPoint3D loc = null;
        UnitPoint3D[] bounds = null;
        UnitPoint3D boundsMid = null;
        if(rec.contains("XB")) {
            bounds = parseXB(rec, Intl.intl("Gas-phase statistics"), "XB", true);
            Point3d mid = Util3D.getMidPoint(bounds[0].getPoint3dValue(Geometry.LU),
                bounds[1].getPoint3dValue(Geometry.LU));
            boundsMid = new UnitPoint3D(mid, Geometry.LU);
        }
        if(rec.contains("XYZ")) {
            loc = parseLoc(rec, "DEVC", "XYZ", true);
        }
        if(bounds == null && loc == null) {
            addWarning(rec, Intl.intl("Statistics must define either an XB or XYZ."),
                Intl.intl("Ignoring statistic."));
            return null;
        }
        
        IGeom geom;
        // The record may give only an XYZ here, so bounds can be null. toRect then returns null
        // and the statistic is rejected.
        if(pyroStat == 4194304) {
            // area statistic: requires bounds
            AARectangle rect = toRect(bounds);
            if(rect == null) {
                addWarning(rec,
                    String.format(Intl.intl("%s statistics must specify an area."), fdsStat),
                    Intl.intl("Ignoring statistic."));
                return null;
            }
            geom = rect;
        }
        else if(pyroStat == 16777216) {
            // point statistic: use the XYZ, or else the middle of the XB
            if(loc != null)
                geom = new Point(loc.getPoint3dValue(Geometry.LU));
            else {
                // This cannot be null: loc is null on this path, and the earlier check guarantees
                // that at least one of bounds and loc was parsed.
                assert(boundsMid != null);
                geom = new Point(boundsMid.getPoint3dValue(Geometry.LU));
            }
        }
        else {
            if(bounds != null) {
                // use the bounds directly as the geometry
                geom = new AABoxGeom(toBox(bounds).getValue(Geometry.LU));
            }
            else {
                // loc is non-null on this path, because bounds is null and the earlier check
                // rejected records that had neither.
                Grid grid = getGridForPoint(loc);
                if(grid == null) {
                    addWarning(rec, String.format(Intl.intl("Could not find grid for point %s."),
                        loc.toString()), Intl.intl("Ignoring statistic."));
                    return null;
                }
                // use the entire grid as the geometry
                geom = new StatGeom.GridGeom(grid);
            }
        }
        
        return geom;
    }
    
    private void parseGasStat(FDSParseRecord rec, IQuantity msr, int pyroStat, IGeom geom)
    throws FDSRecordFormatException {
        // try to add the statistic to an existing set of statistics for this MSR
        StatHash hash = new StatHash(rec, geom, msr);
        Set<Integer> stats = d_gasStatMap.get(hash);
        if(stats == null) {
            stats = new HashSet<Integer>();
            d_gasStatMap.put(hash, stats);
        }
        stats.add(pyroStat);
    }
    
    private AARectangle toRect(UnitPoint3D[] bounds) {
        return (bounds != null) ? AARectangle.construct(bounds[0].getPoint3dValue(Geometry.LU),
            bounds[1].getPoint3dValue(Geometry.LU)) : null;
    }
    
    private UnitAABox toBox(UnitPoint3D[] bounds) {
        return (bounds != null) ? new UnitAABox(bounds[0], bounds[1]) : null;
    }
    
    private void parseSolidStat(FDSParseRecord rec, IQuantity msr, int pyroStat, IGeom geom)
    throws FDSRecordFormatException {
        // try to add the statistic to an existing set of statistics for this MSR
        StatHash hash = new StatHash(rec, geom, msr);
        Set<Integer> stats = d_solidStatMap.get(hash);
        if(stats == null) {
            stats = new HashSet<Integer>();
            d_solidStatMap.put(hash, stats);
        }
        stats.add(pyroStat);
    }
    
    /**
     * Both the point and the grid corners are converted to metres before comparing. The bounds are
     * inclusive, so a point on a face shared by two grids matches whichever grid comes first in
     * the iteration over source containers and their flattened grids. Returns null when no grid
     * contains the point.
     */
    private Grid getGridForPoint(UnitPoint3D loc) {
        Point3d loc3d = loc.getValue(SI.METER);
        for(PyroMod mod : getParsingInfo().getSourceContainers()) {
            for(Grid grid : mod.getGridManager().flatten()) {
                Point3d min = grid.getMinPoint().getValue(SI.METER);
                Point3d max = grid.getMaxPoint().getValue(SI.METER);
                if(loc3d.x >= min.x && loc3d.x <= max.x &&
                    loc3d.y >= min.y && loc3d.y <= max.y &&
                    loc3d.z >= min.z && loc3d.z <= max.z)
                    return grid;
            }
        }
        return null;
    }
    
    /**
     * Builds one object per group, taking its name from the key's first record and its statistics
     * from the accumulated bit set. Solid statistics also receive an empty list.
     */
    @Override
    protected void done() throws FDSRecordFormatException {
        // now that we have collected all of the data, create the requested statistics
        for(Map.Entry<StatHash, Set<Integer>> entry : d_solidStatMap.entrySet()) {
            StatHash hash = entry.getKey();
            String name = getName(hash.rec);
            SolidMsrStat stat = new SolidMsrStat(name, hash.msr, hash.geom,
                Collections.EMPTY_LIST, entry.getValue());
            getContainer().getMsrStatMgr().add(stat);
            flagObjectAdded(stat);
        }
        
        for(Map.Entry<StatHash, Set<Integer>> entry : d_gasStatMap.entrySet()) {
            StatHash hash = entry.getKey();
            String name = getName(hash.rec);
            AMsrStat stat = new GasMsrStat(name, hash.msr, hash.geom, entry.getValue());
            getContainer().getMsrStatMgr().add(stat);
            flagObjectAdded(stat);
        }
    }
    
    /**
     * Removes a trailing "_" followed by the statistic name from the ID, then makes the result
     * unique within the statistic manager. For example, ID "T1_MEAN" with STATISTICS "MEAN" gives
     * "T1". The length check keeps IDs such as "_MEAN" unchanged, so the result is never empty.
     */
    private String getName(FDSParseRecord rec) {
        String base = rec.getString("ID", false);
        String fdsStat = rec.getString("STATISTICS");
        assert(fdsStat != null);
        if(base == null) {
            // Uniqueness is checked against the manager as it fills during done(), so each group's
            // name is chosen only after the names of groups added before it.
            String name = Util.getUniqueName(getContainer().getMsrStatMgr(), "STAT");
            addWarning(rec, Intl.intl("Statistic has no name."),
                String.format(Intl.intl("Assigning name to \"%s.\""), name));
            return name;
        }
        if(base.length() > fdsStat.length() + 1 && base.endsWith("_" + fdsStat))
            base = base.substring(0, base.lastIndexOf("_" + fdsStat));
        String name = Util.getUniqueName(getContainer().getMsrStatMgr(), base);
        // Any renaming by getUniqueName is reported as a warning that shows the old and new names.
        if(!name.equals(base))
            addWarning(rec, Intl.intl("Statistic did not have a unique name."),
                String.format(Intl.intl("Changing name from \"%1$s\" to \"%2$s.\""),
                    base, name));
        return name;
    }
    
    /**
     * Map key in which the record is carried along but ignored by equals and hashCode, so grouping
     * depends only on geometry and quantity. equals casts without a type check.
     */
    private static class StatHash {
        public final FDSParseRecord rec;
        public final IGeom geom;
        public final IQuantity msr;
        
        public StatHash(FDSParseRecord rec, IGeom geom, IQuantity msr) {
            this.rec = rec;
            this.geom = geom;
            this.msr = msr;
        }
        
        @Override
        public int hashCode() {
            return geom.hashCode() + msr.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if(obj == null)
                return false;
            StatHash hash = (StatHash) obj;
            return geom.equals(hash.geom) &&
                msr.equals(hash.msr);
        }
    }

}
