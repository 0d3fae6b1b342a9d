package eltabex.io.fds.v7.parsers;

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
	Loads Zone information.
*/
public class ZoneParser  extends AFDS7Parser {
	/**
	 * This key is unordered, so (1,3) and (3,1) are the same leak.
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
			// The sum is symmetric, which keeps the hash consistent with equals when the indexes
			// are swapped.
			return ix1+ix2;
		}

		// DEV: A leak between A and B is the same as a leak between B and A.
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LeakKey) ) {
				return false;
			}
			LeakKey lk = (LeakKey)obj;

			return (ix1==lk.ix1 && ix2==lk.ix2) || (ix1==lk.ix2 && ix2==lk.ix1);
		}
	}

	// We have to hold the leaks until everything else is loaded just in case there are changes in the zones.
	private final Map<LeakKey, Pair<FDSParseRecord, UnitDouble> > d_leaks;
	private final List<Zone> d_zoneList;

	public Zone get(int index) {
		if (index >= 0 && index < d_zoneList.size()) {
			return d_zoneList.get(index);
		}
		return null;
	}

	private static final String BASE_NAME = Intl.intl("ZONE");

	public ZoneParser(FDS7ParsingInfo parsingInfo) {
		super(parsingInfo);

		d_zoneList = new ArrayList<Zone>();
		d_leaks = new HashMap<LeakKey, Pair<FDSParseRecord, UnitDouble> > ();

		// Container takes care of constructing outer zone.
		OuterZone outerZone = getContainer().getZoneMgr().getOuter();
		// The outer zone sits at index 0, so the first ZONE record becomes index 1. This keeps
		// list positions equal to FDS zone numbers.
		d_zoneList.add(outerZone);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("ZONE");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		unsupportedFields.put("PERIODIC", "UNSUPPORTED");
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String baseName = rec.getString("ID");

		Point geom;
		if (rec.contains("XB")) {
			UnitPoint3D[] xb = parseXB(rec, "ZONE", "XB", true);

			Point3d min = xb[0].getPoint3dValue(Geometry.LU);
			Point3d max = xb[1].getPoint3dValue(Geometry.LU);

			// XB is reduced to its centre point. For example, (0,0,0)-(2,4,6) gives (1,2,3).
			geom = new Point(new Point3d((min.x+max.x)/2,(min.y+max.y)/2,(min.z+max.z)/2));
		} else if (rec.contains("XYZ")) {
			@SuppressWarnings("unchecked") // We know what we're doing with the FDSArrays!
			FDSArray<UnitDouble> xyzVals = rec.getArray("XYZ", false);

			// Only the first XYZ triple is used. Any second column only produces a warning.
			if (xyzVals.get(0,1) != null) {
				addWarning(rec, Intl.intl("Extra XYZ locations provided. Redundant as of FDS 6.7.8."), Intl.intl("Ignoring redundant XYZ values."));
			}

			UnitPoint3D xyzPoint = new UnitPoint3D(xyzVals.get(0,0), xyzVals.get(1,0), xyzVals.get(2,0));

			geom = new Point(xyzPoint.getPoint3dValue(Geometry.LU));
		} else {
			throw new FDSRecordFormatException(rec, Intl.intl("Parameter XYZ must be specified for namelist &ZONE"));
		}

		// NB: PERIODIC is not supported.
		Zone zone = new Zone(baseName, geom);

		// Parse any leaks
		List<UnitDouble> leaks = rec.getList("LEAK_AREA", false);
		if (leaks != null) {
			// LEAK_AREA position m is the other zone's number, where 0 is the outer zone.
			for (int m=0; m<leaks.size(); ++m) {
				UnitDouble leakArea = leaks.get(m);

				if (leakArea == null || leakArea.getValueNoUnit() == 0) {
					continue;
				}

				// Check a few degenerate cases ....

				// Note that the index of the outer zone is 0. So we'll have to shift everything manually ....

				// Leaks are given as a list over all conceivable zones (including the outer). A leak area
				// between a zone and itself is ignored.
				if (m == d_zoneList.size()) {
					addWarning(rec, Intl.intl("Leak area specified with own ZONE."), Intl.intl("Ignoring leak area."));
					continue;
				}
				if (leakArea.getValueNoUnit() < 0) {
					addWarning(rec, Intl.intl("Negative leak area specified for ZONE record."), Intl.intl("Made leak area positive."));
					leakArea = leakArea.abs();
				}

				// A leak toward a zone defined later can still be recorded here. Its index is
				// validated only in done().
				LeakKey leakKey = new LeakKey(d_zoneList.size(), m);

				// We do a little checking to make sure the leak area isn't already defined (in a conflicting way).
				Pair<FDSParseRecord, UnitDouble> existingLeakArea = d_leaks.get(leakKey);

				if (existingLeakArea != null) {
					// A repeated pair keeps the first area. A different value produces a warning,
					// and an equal value is silently accepted.
					if (!existingLeakArea.v2.equals(leakArea)) {
						addWarning(rec, String.format(Intl.intl("Leak area between ZONES %d and %d already specified with a different area."), m, d_zoneList.size() ), Intl.intl("Ignoring second leak area definition."));
					}
				} else {
					d_leaks.put(leakKey, new Pair<FDSParseRecord, UnitDouble> (rec, leakArea));
				}
			}
		}

		d_zoneList.add(zone);
		return true;
	}

	private void checkZoneIx(FDSParseRecord rec, int ix) throws FDSRecordFormatException {
		if (ix < 0 || ix >= d_zoneList.size() ) {
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("Leak area specified for an invalid ZONE index: %d."), ix));
		}
	}

	@Override
	protected void done() throws FDSRecordFormatException {
		// Check for bad leak area definitions.
		for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>> entry : d_leaks.entrySet()) {
			LeakKey lk = entry.getKey();
			Pair<FDSParseRecord, UnitDouble> pair = entry.getValue();
			// Both ends are checked only after all records are read. An index past the last zone
			// fails the whole parse.
			checkZoneIx(pair.v1, lk.ix1);
			checkZoneIx(pair.v1, lk.ix2);
		}

		// The zones are named and added first, then the leaks between them.

		ZoneMgr mgr = getContainer().getZoneMgr();
		// This starts at 1 because the outer zone is already owned by the manager.
		for (int m=1; m<d_zoneList.size(); ++m) {
			Zone zone = d_zoneList.get(m);

			if (zone.getName() == null) {
				zone.setName(getNames(Zone.class).generateName() );
			} else {
				autoRename(zone);
			}

			mgr.add(zone);

			flagObjectAdded(zone);
		}

		// Leaks are added after all zones are registered, so both ends exist in the manager.
		// HashMap iteration order makes the order of leaks unspecified.
		for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>> entry : d_leaks.entrySet()) {
			LeakKey lk = entry.getKey();
			Pair<FDSParseRecord, UnitDouble> pair = entry.getValue();

			// We use "real" zone numbers not zone list ids, but since it's serial, it's the same.
			Zone zone1 = d_zoneList.get(lk.ix1);
			Zone zone2 = d_zoneList.get(lk.ix2);

			Leak leak = new Leak(zone1, zone2, pair.v2);
			getContainer().getBridges().add(leak);

			flagObjectAdded(leak);
		}

	}
}
