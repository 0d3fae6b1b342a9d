/*
 * Collects &ZONE records into zones indexed by arrival order, with index 0 reserved for the
 * container's outer zone, and gathers the LEAK_AREA entries between pairs of zones. process places
 * each zone at the centre of its XB box or at its first XYZ point, and records its leaks keyed by
 * an unordered pair of indices. done runs after all records: it checks every leak index against
 * the final zone count, registers the parsed zones with the zone manager, then adds one Leak per
 * recorded pair to the container's bridges.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.OuterZone;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Parses the &ZONE namelist record.
 */
public class ZoneParser extends AFDS6Parser {
    
    /**
     * Unordered pair of zone indices. The sum hash is symmetric, so (1, 3) and (3, 1) both hash to
     * 4 and compare equal, as the equals contract needs.
     */
    private static class LeakKey {
        
        private final int ix1;
        private final int ix2;
        
        public LeakKey(int ix1, int ix2) {
            this.ix1 = ix1;
            this.ix2 = ix2;
        }
        
        @Override
        public int hashCode() {
            return ix1 + ix2;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LeakKey)) {
                return false;
            }
            LeakKey lk = (LeakKey)obj;
            return (ix1 == lk.ix1 && ix2 == lk.ix2) ||
                   (ix1 == lk.ix2 && ix2 == lk.ix1);
        }
        
    }
    
    /**
     * First record and area seen for each zone pair; later definitions never replace them.
     */
    private final Map<LeakKey, Pair<FDSParseRecord, UnitDouble>>
            d_leaks;
    /**
     * A zone's position here is the index that LEAK_AREA entries refer to; position 0 is the outer
     * zone.
     */
    private final List<Zone> d_zoneList;
    private static final String BASE_NAME = Intl.intl("ZONE");
    
    public Zone get(int index) {
        // Returns null for any index outside the list instead of throwing.
        return index < 0 || index >= d_zoneList.size() ? null : d_zoneList.get(index);
    }
    
    public ZoneParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
        d_leaks = new HashMap<LeakKey, Pair<FDSParseRecord, UnitDouble>>();
        d_zoneList = new ArrayList<Zone>();
        
        // The outer zone takes index 0 before any record is read, so parsed zones start at index
        // 1.
        final OuterZone outerZone = getContainer().getZoneMgr().getOuter();
        d_zoneList.add(outerZone);
    }
    
    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("ZONE");
    }
    
    @Override
    public void getUnsupportedFields(String type,
            Map<String, String> unsupportedFields) {
        unsupportedFields.put("PERIODIC", "UNSUPPORTED");
        
    }
    
    @Override
    public boolean process(FDSParseRecord rec)
            throws FDSRecordFormatException {
        // ID may be absent; done then generates a name for the zone.
        final String baseName = rec.getString("ID");
        Point geom;
        if (rec.contains("XB")) {
            final UnitPoint3D[] xb = parseXB(rec, "ZONE", "XB", true);
            final Point3d min = xb[0].getPoint3dValue(Geometry.LU);
            final Point3d max = xb[1].getPoint3dValue(Geometry.LU);
            // Uses the centre of the box. For example, XB = 0,4, 0,2, 0,3 gives the point (2, 1,
            // 1.5).
            geom = new Point(new Point3d((min.x + max.x) / 2., (min.y + max.y) / 2.,
                    (min.z + max.z) / 2.));
        } else if (rec.contains("XYZ")) {
            FDSArray<UnitDouble> xyzVals = rec.getArray("XYZ", false);
            // A value in a second column means more than one location was given; only the first
            // column is used.
            if (xyzVals.get(0, 1) != null) {
                addWarning(
                        rec,
                        Intl.intl("Extra XYZ locations provided. Redundant as of FDS 6.7.8."),
                        Intl.intl("Ignoring redundant XYZ values."));
            }
            final UnitPoint3D xyzPoint = new UnitPoint3D(xyzVals.get(0, 0), xyzVals.get(1, 0), xyzVals.get(2, 0));
            geom = new Point(xyzPoint.getPoint3dValue(Geometry.LU));
        } else {
            throw new FDSRecordFormatException(
                    rec, Intl.intl("Parameter XYZ must be specified for namelist &ZONE"));
        }
        Zone zone = new Zone(baseName, geom);
        // Entry m is the leak area to the zone at index m. For example, the zone processed when
        // the list holds two zones gets index 2, and its LEAK_AREA(0)=0.5 is a leak to the outer
        // zone.
        final List<UnitDouble> leaks = rec.getList("LEAK_AREA", false);
        if (leaks != null) {
            for (int m = 0; m < leaks.size(); m++) {
                UnitDouble leakArea = leaks.get(m);
                // Missing and zero entries mean no leak.
                if (leakArea == null || leakArea.getValueNoUnit() == 0) {
                    continue;
                }
                // The list size is this zone's own index, so m equal to it would be a leak to
                // itself.
                if (m == d_zoneList.size()) {
                    addWarning(rec,
                            Intl.intl("Leak area specified with own ZONE."),
                            Intl.intl("Ignoring leak area."));
                    continue;
                }
                if (leakArea.getValueNoUnit() < 0) {
                    addWarning(rec,
                            Intl.intl("Negative leak area specified for ZONE record."),
                            Intl.intl("Made leak area positive."));
                    leakArea = leakArea.abs();
                }
                // m may name a zone that is not parsed yet; done checks such indices once all
                // zones are known.
                final LeakKey leakKey = new LeakKey(d_zoneList.size(), m);
                Pair<FDSParseRecord, UnitDouble>
                    existingLeakArea = d_leaks.get(leakKey);
                // The first definition of a pair wins. A repeat with an equal area is ignored
                // silently; a different area only adds a warning.
                if (existingLeakArea != null) {
                    if (!existingLeakArea.v2.equals(leakArea)) {
                        addWarning(
                                rec,
                                String.format(
                                        Intl.intl("Leak area between ZONES %d and %d already specified with a different area."),
                                        m,
                                        d_zoneList.size()),
                                Intl.intl("Ignoring second leak area definition."));
                    }
                } else {
                    d_leaks.put(leakKey, new Pair<FDSParseRecord, UnitDouble>(rec, leakArea));
                }
            }
        }
        d_zoneList.add(zone);
        return true;
    }
    
    private void checkZoneIx(FDSParseRecord rec, int ix)
            throws FDSRecordFormatException {
        // Throws for any index outside the final zone list.
        if (ix < 0 || ix >= d_zoneList.size()) {
            throw new FDSRecordFormatException(
                    rec,
                    String.format(
                            Intl.intl("Leak area specified for an invalid ZONE index: %d."),
                            ix));
        }
    }
    
    @Override
    protected void done() throws FDSRecordFormatException {
        // All indices are validated before any zone is registered, so an invalid index throws
        // before the manager is changed.
        for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>>
                entry : d_leaks.entrySet()) {
            final LeakKey lk = entry.getKey();
            final Pair<FDSParseRecord, UnitDouble>
                pair = entry.getValue();
            checkZoneIx(pair.v1, lk.ix1);
            checkZoneIx(pair.v1, lk.ix2);
        }
        final ZoneMgr mgr = getContainer().getZoneMgr();
        // Starts at 1 because the outer zone at index 0 already comes from the manager.
        for (int m = 1; m < d_zoneList.size(); m++) {
            final Zone zone = d_zoneList.get(m);
            if (zone.getName() == null) {
                zone.setName(getNames(Zone.class).generateName());
            } else {
                autoRename(zone);
            }
            mgr.add(zone);
            flagObjectAdded(zone);
        }
        // Leaks are created in HashMap iteration order, which does not follow record order.
        for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>>
                entry : d_leaks.entrySet()) {
            final LeakKey lk = entry.getKey();
            final Pair<FDSParseRecord, UnitDouble>
                pair = entry.getValue();
            final Zone zone1 = d_zoneList.get(lk.ix1);
            final Zone zone2 = d_zoneList.get(lk.ix2);
            Leak leak = new Leak(zone1, zone2, pair.v2);
            getContainer().getBridges().add(leak);
            flagObjectAdded(leak);
        }
    }
    
}
