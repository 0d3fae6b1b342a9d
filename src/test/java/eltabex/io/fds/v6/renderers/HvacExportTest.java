package eltabex.io.fds.v6.renderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AddTask;
import eltabex.io.fds.FDSRenderer;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * An HVAC system as the FDS export writes it: nodes and ducts live with the geometry, the fan in
 * the HVAC list, and the duct refers to its nodes and fan.
 */
class HvacExportTest {

	@TempDir Path dir;
	private EltaBex app;
	private PyroMod pyMod;
	private HvacNode n1, n2;
	private HvacDuct duct;

	@BeforeEach
	void twoNodesAndADuctWithAFan() {
		app = new ScriptApi().create(new String[0]);
		pyMod = app.getMediator();
		pyMod.resetModel(true);
		pyMod.getTaskManager().exec(new AddTask<Grid>(pyMod.getGridManager(),
				new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 4, 4, SI.METER), 8, 8, 8)), "Add mesh");

		HvacFan fan = new HvacFan("FAN1");
		fan.setProp(HvacFan.OPT_FAN_MODEL, HvacFan.FAN_MODEL_VOLFLOW);
		fan.setProp("VOLUME_FLOW", new UnitDouble(0.5, SI.METER.pow(3).divide(SI.SECOND)));
		pyMod.getTaskManager().exec(new AddTask<IHvacObject>(pyMod.getHvacList(), fan), "New HVAC Component");

		n1 = new HvacNode("N1");
		n1.setLocation(new Point3d(1, 1, 1));
		n2 = new HvacNode("N2");
		n2.setLocation(new Point3d(1, 3, 1));
		// as Connect with HVAC builds it, with the fan chosen as the duct editor sets it
		duct = new HvacDuct("D1");
		duct.setNodes(n1, n2);
		duct.setProp(HvacDuct.OPT_AIRFLOW, HvacDuct.AirflowObj.FAN);
		duct.setProp("FAN_ID", fan);
		pyMod.getTaskManager().exec(new AddTask<IPyroObject>(pyMod.getObstructions(), n1, n2, duct), "Connect with HVAC");
	}

	@Test
	void nodesDuctAndFanAreWritten() throws Exception {
		String fds = export();
		assertTrue(fds.contains("&HVAC ID='N1', TYPE_ID='NODE', DUCT_ID='D1', AMBIENT=.TRUE., XYZ=1.0,1.0,1.0/"), fds);
		assertTrue(fds.contains("&HVAC ID='N2', TYPE_ID='NODE', DUCT_ID='D1', AMBIENT=.TRUE., XYZ=1.0,3.0,1.0/"), fds);
		// LENGTH comes from the distance of the nodes when none is given
		assertTrue(fds.contains("&HVAC ID='D1', TYPE_ID='DUCT', DIAMETER=0.3048, FAN_ID='FAN1', NODE_ID='N1','N2', ROUGHNESS=0.001, LENGTH=2.0/"), fds);
		assertTrue(fds.contains("&HVAC ID='FAN1', TYPE_ID='FAN', VOLUME_FLOW=0.5/"), fds);
	}

	/**
	 * A duct's node can be replaced through the dependency rules, but never by the node at its
	 * other end; a node joined by two ducts is an inner node, not an ambient one.
	 */
	@Test
	void ductNodeReplacementRewiresTheNetwork() throws Exception {
		HvacNode n3 = new HvacNode("N3");
		n3.setLocation(new Point3d(3, 3, 1));
		HvacDuct duct2 = new HvacDuct("D2");
		duct2.setNodes(n2, n3);
		pyMod.getTaskManager().exec(new AddTask<IPyroObject>(pyMod.getObstructions(), n3, duct2), "Add duct");

		Set<IPyroObject> candidates = new HashSet<>(Arrays.asList(n1, n2, n3, duct2));
		duct.removeInvalidReplacements(n1, candidates);
		assertEquals(Set.of(n1, n3), candidates);

		pyMod.getTaskManager().exec(duct.taskReplaceDep(n1, n3), "Replace node");
		assertEquals(Arrays.asList(n3, n2), duct.getNodes());

		String fds = export();
		assertTrue(fds.contains("NODE_ID='N3','N2'"), fds);
		assertTrue(fds.contains("&HVAC ID='N2', TYPE_ID='NODE', DUCT_ID='D1','D2', XYZ=1.0,3.0,1.0/"), fds);
		assertTrue(fds.contains("&HVAC ID='N3', TYPE_ID='NODE', DUCT_ID='D1','D2', XYZ=3.0,3.0,1.0/"), fds);
		// N1 is left without ducts: no longer an ambient end
		assertTrue(fds.contains("&HVAC ID='N1', TYPE_ID='NODE', XYZ=1.0,1.0,1.0/"), fds);
	}

	/** Vents that share a name get unique IDs, and a leak names the ID written for its own vent. */
	@Test
	void leakReferencesTheUniqueIdOfItsVent() throws Exception {
		Surface inert = pyMod.getSurfaceMgr().get(PredefSurf.INERT);
		Vent west = new Vent("V", inert, new AARectangle((byte) 0, 0.0, 1, 1, 2, 2, false));
		Vent east = new Vent("V", inert, new AARectangle((byte) 0, 4.0, 1, 1, 2, 2, false));
		pyMod.getTaskManager().exec(new AddTask<IPyroObject>(pyMod.getObstructions(), west, east), "Add vents");
		HvacLeak westLeak = new HvacLeak("LW");
		westLeak.setVent1(west);
		HvacLeak eastLeak = new HvacLeak("LE");
		eastLeak.setVent1(east);
		pyMod.getTaskManager().exec(new AddTask<IHvacObject>(pyMod.getHvacList(), westLeak, eastLeak), "New HVAC Component");

		String fds = export();
		String westId = ventId(fds, "0.0"), eastId = ventId(fds, "4.0");
		assertNotEquals(westId, eastId, fds);
		assertTrue(fds.contains("&HVAC ID='LW', TYPE_ID='LEAK', VENT_ID='" + westId + "', VENT2_ID='AMBIENT'"), fds);
		assertTrue(fds.contains("&HVAC ID='LE', TYPE_ID='LEAK', VENT_ID='" + eastId + "', VENT2_ID='AMBIENT'"), fds);
	}

	/** A duct device sits midway along its duct, a node device on its node. */
	@Test
	void hvacDevicesArePlacedByTheirDuctOrNode() {
		DuctDevice inDuct = new DuctDevice("DD", Quantity.HVAC_DUCT_VELOCITY.create(duct));
		NodeDevice atNode = new NodeDevice("ND", Quantity.HVAC_NODE_PRESSURE.create(n2));
		assertEquals(new Point3d(1, 2, 1), inDuct.getGeom().getBoundingBox(new AABox()).getCenter());
		assertEquals(new Point3d(1, 3, 1), atNode.getGeom().getBoundingBox(new AABox()).getCenter());
	}

	/** The ID of the VENT record whose XB starts at x. */
	private static String ventId(String fds, String x) {
		Matcher m = Pattern.compile("&VENT ID='([^']*)'[^/]* XB=" + Pattern.quote(x) + ",").matcher(fds);
		assertTrue(m.find(), fds);
		return m.group(1);
	}

	private String export() throws Exception {
		File file = dir.resolve("hvac.fds").toFile();
		assertTrue(app.writeFDSFile(file, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
		return Files.readString(file.toPath()).replaceAll(",\\s*\\n\\s*", ", ");
	}
}
