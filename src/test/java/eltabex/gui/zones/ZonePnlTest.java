/*
 * Builds a model with a zone Room and two leaks between Room and the outer zone, one in each
 * direction. It loads Room into the zone panel, then has previewLeakTblMdl write the panel's
 * leakage table into an empty BridgeList. The leaks must come back as one leak carrying the total
 * area, 0.1 + 0.2 = 0.3 m², whichever zone each one started from.
 */
package eltabex.gui.zones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;

/** The zone editor's leakage table, as the Edit Zones dialog loads and saves it. */
class ZonePnlTest {

	@Test
	void leaksToTheSameZoneAreEditedAsTheirTotal() {
		PyroMod pyMod = new ScriptApi().create(new String[0]).getMediator();
		pyMod.resetModel(true);
		Zone room = new Zone("Room", new Point(new Point3d(1, 1, 1)));
		pyMod.getTaskManager().exec(new AddTask<>(pyMod.getZoneMgr(), room), "Add");
		Zone outer = pyMod.getZoneMgr().getOuter();
		pyMod.getTaskManager().exec(new AddTask<IBridgeObj>(pyMod.getBridges(),
				new Leak(room, outer, new UnitDouble(0.1, SI.METER.pow(2))),
				new Leak(outer, room, new UnitDouble(0.2, SI.METER.pow(2)))), "Add");

		ZonePnl pnl = new ZonePnl(pyMod);
		pnl.init(room);
		BridgeList saved = new BridgeList();
		// saved starts empty, so every leak found in it came from the panel's table.
		pnl.previewLeakTblMdl(room, saved);

		Collection<Leak> leaks = LeakUtil.getLeaks(saved, room);
		assertEquals(1, leaks.size());
		assertEquals(0.3, leaks.iterator().next().area.getValue(SI.METER.pow(2)), 1e-9);
	}
}
