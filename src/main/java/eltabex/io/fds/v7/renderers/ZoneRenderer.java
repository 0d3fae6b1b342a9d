package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Lists;

public class ZoneRenderer extends AFDS7Renderer {

	// each zone must only receive a single integer index,
	// which corresponds to the order in which zones occur in the object set
	private Map<Zone, Integer> d_zoneIxes = new IdentityHashMap<>();
	
	// each leak segment knows its two zones as well,
	// we need to filter and index segments to generate proper zone leak area values
	private Set<Leak> d_renderedLeaks = Collections.newSetFromMap(new IdentityHashMap<>());
	private Map<Zone, List<Leak>> d_leaks = new IdentityHashMap<>();
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Zone.class);
		types.add(Leak.class);
	}
	
	/**
	 * The outer zone is always 0; a zone that was not indexed gives null.
	 */
	public Integer indexOf(Zone zone) {
		if (zone.isOuter())
			return 0;
		
		return d_zoneIxes.get(zone);
	}
	
	private void mapZoneLeak(Zone zone, Leak leak) {
		List<Leak> zoneLeaks = d_leaks.get(zone);
		if (zoneLeaks == null) {
			zoneLeaks = new ArrayList<>();
			d_leaks.put(zone, zoneLeaks);
		}
		zoneLeaks.add(leak);
	}
	
	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		// the outer zone has index 0,
		// all other zones are indexed in the order they occur in the object set
		for (IPyroObject obj : objs) {
			// Every leak is listed under both of its zones, so the first of the two zones to be
			// rendered claims it.
			if (obj instanceof Leak) {
				Leak leak = (Leak)obj;
				mapZoneLeak(leak.zone1, leak);
				mapZoneLeak(leak.zone2, leak);
			}
			else if (obj instanceof Zone) {
				Zone zone = (Zone)obj;
				if (!zone.isOuter())
					d_zoneIxes.put(zone, d_zoneIxes.size() + 1);
			}
		}
		
		return super.render(props,  objs);
	}
	
	@Override
	protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
		// Leaks produce no record of their own; they only feed LEAK_AREA.
		if (obj instanceof Leak)
			return true;
		
		if (obj instanceof Zone && !((Zone)obj).isOuter()) {
			Zone zone = (Zone)obj;
			FDSRenderRecord rec = FDS7Const.newRenderRecord("ZONE");
			rec.setValue("ID", zone.getName());
			
			UnitPoint3D xyzPoint = new UnitPoint3D(zone.getLocation().loc, Geometry.LU);
			// 3x8 XYZ array; only the first column holds the zone location
			FDSArray<UnitDouble> xyzArray = new FDSArray<>(new int[] {3,8});
			xyzArray.set(xyzPoint.xu(), new int[] {0, 0});
			xyzArray.set(xyzPoint.yu(), new int[] {1, 0});
			xyzArray.set(xyzPoint.zu(), new int[] {2, 0});
			rec.setValue("XYZ", xyzArray);
			
			// One slot per zone plus the outer zone; slots with no leak stay null.
			List<UnitDouble> leakAreas = Lists.filled(d_zoneIxes.size() + 1, null);
			
			// match up all the leaks to their appropriate indices
			List<Leak> leaks = d_leaks.get(zone);
			if (leaks != null) {
				for (Leak leak : leaks) {
					// A leak already used by its other zone is skipped here, so each leak area
					// appears only once.
					if (!d_renderedLeaks.add(leak))
						continue;
					
					Zone otherZone = leak.otherZone(zone);
					Integer otherix = indexOf(otherZone);
					// A zone that was never indexed has no slot, so its leak is dropped.
					if (otherix == null)
						continue;
					
					// Leaks to the same other zone add up in its slot.
					UnitDouble area = leakAreas.get(otherix);
					leakAreas.set(otherix, area == null ? leak.area : area.add(leak.area));
				}
			}
			
			rec.setValue("LEAK_AREA", leakAreas, false);
			
			props.render(rec, obj);
			
			return true;
		}

		return false;
	}

}
