/*
 * Collects ZONE records into an index-ordered list whose slot 0 is the container's outer zone, so
 * the nth ZONE record gets index n. Each record's LEAK_AREA list links the new zone to zone
 * indices by list position. Those links are stored in a map keyed by the unordered index pair, and
 * the first definition of a pair wins. Zones are only registered in done, after all records are
 * processed. done checks every leak index against the final zone count, names unnamed zones, adds
 * them to the zone manager, and then creates the Leak objects.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import static eltabex.Intl.intl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.domain.zones.Leak;
import eltabex.legacy_2012_1.domain.zones.OuterZone;
import eltabex.legacy_2012_1.domain.zones.Zone;
import eltabex.legacy_2012_1.domain.zones.ZoneMgr;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class ZoneParser
    extends AFDS5Parser {

	/**
	 * Unordered pair of zone indices, so (1,3) and (3,1) are the same key. The sum hash is
	 * symmetric to match equals; both of those pairs hash to 4.
	 */
	private static class LeakKey {
		private final int ix1;
		private final int ix2;
		
		public LeakKey(int ix1,
		               int ix2) {
			this.ix1 = ix1;
			this.ix2 = ix2;
		}
		
		@Override
        public int hashCode() {
			return this.ix1 + this.ix2;
		}
		
		@Override
        public boolean equals(Object obj) {
			if (!(obj instanceof LeakKey)) {
				return false;
			}
			LeakKey lk = (LeakKey)obj;
			return (this.ix1 == lk.ix1 && this.ix2 == lk.ix2)
			       || (this.ix1 == lk.ix2 && this.ix2 == lk.ix1);
		}
	}
	
	// Pair<FDSParseRecord, UnitDouble>
    private final Map<LeakKey, Pair<FDSParseRecord, UnitDouble>> d_leaks;

    private final List<Zone> d_zoneList;

    private static final String BASE_NAME = intl("ZONE");

    /**
     * Index 0 is the outer zone and index n the nth ZONE record. Out-of-range indices give null.
     */
    public Zone get(int index) {
    	if (index < 0 || index >= this.d_zoneList.size()) {
    		return null;
    	}
    	return this.d_zoneList.get(index);
    }
    
    public ZoneParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
        this.d_leaks = new HashMap<LeakKey, Pair<FDSParseRecord,UnitDouble>>();
        
        this.d_zoneList = new ArrayList<Zone>();
        // The outer zone fills slot 0 before any record is read, so the list size always equals
        // the index the next ZONE record will take.
        OuterZone outerZone = getContainer()
                                  .getZoneMgr()
                                  .getOuter();
        this.d_zoneList.add(outerZone);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("ZONE");
    }

    @Override
    public void getUnsupportedFields(String type,
                                     Set<String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec)
        throws FDSRecordFormatException {
        // ID may be absent; done later gives such zones a numbered default name.
        String baseName = rec.getString("ID");
        UnitAABox box;
        if (rec.contains("XB")) {
            UnitPoint3D[] xb = parseXB(rec, "ZONE", "XB", true);
            box = new UnitAABox(xb[0], xb[1]);
        }
        else {
            // Without XB, the same AABox is handed to every grid of every source container to
            // build the zone's box.
            AABox bb = new AABox();
            for (PyroMod container : getParsingInfo().getSourceContainers()) {
                for (Grid grid : container.getGridManager().flatten()) {
                    grid.getGeom().getBoundingBox(bb);
                }
            }
            box = new UnitAABox(bb, Geometry.GEOM_LENGTH_UNIT);
        }

        Zone zone = new Zone(baseName, box);

        List<UnitDouble> leaks = rec.getList("LEAK_AREA", false);
        if (leaks != null) {
            for (int m=0; m<leaks.size(); ++m) {
                UnitDouble leakArea = leaks.get(m);
                if (leakArea == null || leakArea.getValueNoUnit() == 0) {
                    continue;
                }
                // Position m equal to the list size is this zone's own index, not yet added. For
                // example, the second ZONE record has index 2, and its LEAK_AREA(2) entry is
                // ignored.
                if (m == this.d_zoneList.size()) {
                    addWarning(rec,
                               intl("Leak area specified with own ZONE."),
                               intl("Ignoring leak area."));
                } else {
                	// Negative areas are kept as their absolute value with a warning.
                	if (leakArea.getValueNoUnit() < 0) {
                		addWarning(rec,
                			       intl("Negative leak area specified for ZONE record."),
                			       intl("Made leak area positive."));
                		leakArea = leakArea.abs();
                	}
                	// m may exceed the current list size and refer to a zone from a later record;
                	// such indices are only validated in done.
                	LeakKey leakKey = new LeakKey(this.d_zoneList.size(), m);
                	Pair<FDSParseRecord, UnitDouble> existingLeakArea = this.d_leaks.get(leakKey);
                	if (existingLeakArea != null) {
                		// A repeated pair with an equal area is ignored silently; a different area
                		// warns and keeps the first.
                		if (!existingLeakArea.v2.equals(leakArea)) {
                			addWarning(rec,
                			           String.format(intl("Leak area between ZONES %d and %d already specified with a different area."), m, this.d_zoneList.size()),
                			           intl("Ignoring second leak area definition."));
                		}
                	}
                	else {
                		this.d_leaks.put(leakKey, new Pair<FDSParseRecord, UnitDouble>(rec, leakArea));
                    }
                }
            }
        }

        this.d_zoneList.add(zone);
        return true;
    }

    private void checkZoneIx(FDSParseRecord rec, int ix)
    	throws FDSRecordFormatException {
    	if (ix < 0 || ix >= this.d_zoneList.size()) {
    		throw new FDSRecordFormatException(rec, String.format(intl("Leak area specified for an invalid ZONE index: %d."), ix));
    	}
    }
    
    @Override
    protected void done()
    	throws FDSRecordFormatException {
    	for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>> entry : this.d_leaks.entrySet()) {
    		LeakKey lk = entry.getKey();
    		Pair<FDSParseRecord, UnitDouble> pair = entry.getValue();
    		
    		// Indices still beyond the final zone list throw, citing the record that defined the
    		// leak.
    		this.checkZoneIx(pair.v1, lk.ix1);
    		this.checkZoneIx(pair.v1, lk.ix2);
    	}
    	
        // Pad width comes from the largest index. With 12 zones besides the outer one, the width
        // is 2 and names run ZONE01 to ZONE12.
        int maxzoneix = this.d_zoneList.size() - 1;
        int numspaces = Integer.toString(maxzoneix).length();

        ZoneMgr mgr = getContainer().getZoneMgr();
        // Starts at 1 because slot 0 is the outer zone obtained from this same manager.
        for (int m=1; m<this.d_zoneList.size(); ++m) {
        	Zone zone = this.d_zoneList.get(m);
            if (zone.getName() == null) {
                String ixformat = String.format("%0" + numspaces + "d", m);
                zone.setName(BASE_NAME + ixformat);
            }
            Util.autoRename(mgr, zone);
            mgr.add(zone);
            flagObjectAdded(zone);
        }

        // Leaks are built after all zones are registered, resolving both indices through the zone
        // list.
        for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>> entry : this.d_leaks.entrySet()) {
            LeakKey lk = entry.getKey();
            Pair<FDSParseRecord, UnitDouble> pair = entry.getValue();
            
            Zone zone1 = this.d_zoneList.get(lk.ix1);
            Zone zone2 = this.d_zoneList.get(lk.ix2);
            Leak leak = new Leak(zone1,
                                 zone2,
                                 pair.v2);
            getContainer().getZoneLeakMgr().add(leak);
            flagObjectAdded(leak);
        }
    }
}
