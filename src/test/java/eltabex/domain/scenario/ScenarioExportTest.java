package eltabex.domain.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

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
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.DeleteTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.io.fds.FDSRenderer;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitPoint3D;

/**
 * Scenarios: an object disabled while one scenario is active stays disabled in that scenario only,
 * and the active scenario decides what the FDS export writes.
 */
class ScenarioExportTest {

	@TempDir Path dir;
	private EltaBex app;
	private PyroMod pyMod;
	private Scenario base;

	@BeforeEach
	void newModel() {
		// Each test gets an app of its own, because export() writes through this app.
		app = new ScriptApi().create(new String[0]);
		pyMod = app.getMediator();
		pyMod.resetModel(true);
		// One mesh 4 m on a side with 8 cells per side, which gives 0.5 m cells.
		pyMod.getTaskManager().exec(new AddTask<Grid>(pyMod.getGridManager(),
				new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 4, 4, SI.METER), 8, 8, 8)), "Add mesh");
		// This is the model's initial scenario, and every other scenario here is derived from it.
		base = pyMod.getScenarios().getActive();
	}

	@Test
	void activeScenarioDecidesWhatIsWritten() throws Exception {
		Obstruction wall = obst("Wall", pyMod.getObstructions());
		obst("Table", pyMod.getObstructions());
		// While only the base scenario exists, no scenario name goes into the CHID.
		assertNull(FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios()));

		// New Scenario (a copy of the active one, then activated), then Disable on the wall
		Scenario closed = EditScenariosAction.createNewScenario(pyMod, base, "Closed");
		ActivateAction.run(pyMod, closed);
		setEnabled(false, wall);
		// With another scenario active, the CHID is the file's base name joined to the scenario
		// name by '-'. For example, model.fds with Closed gives model-Closed.
		assertEquals("model-Closed", FDSRenderer.generateChid("model.fds", FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios())));

		String fds = export();
		// The disabled wall's name is checked against the whole file, not only the OBST lines.
		assertFalse(fds.contains("'Wall'"), fds);
		assertTrue(fds.contains("&OBST ID='Table',"), fds);

		ActivateAction.run(pyMod, base);
		// Activating base enables the wall again, since its disabled state is recorded in Closed
		// only.
		assertTrue(wall.isEnabled());
		fds = export();
		assertTrue(fds.contains("&OBST ID='Wall',"), fds);
		assertTrue(fds.contains("&OBST ID='Table',"), fds);
	}

	/**
	 * Switching scenarios toggles only what differs between them: an object disabled in both stays
	 * disabled; undoing the switch restores the states of the scenario before.
	 */
	@Test
	void switchingTogglesOnlyTheDifference() {
		Obstruction both = obst("Both", pyMod.getObstructions());
		Obstruction onlyA = obst("OnlyA", pyMod.getObstructions());
		Obstruction onlyB = obst("OnlyB", pyMod.getObstructions());
		Scenario a = EditScenariosAction.createNewScenario(pyMod, base, "A");
		ActivateAction.run(pyMod, a);
		setEnabled(false, both, onlyA);
		// B starts as a copy of A, so Both and OnlyA begin disabled in it.
		Scenario b = EditScenariosAction.createNewScenario(pyMod, a, "B");
		ActivateAction.run(pyMod, b);
		setEnabled(true, onlyA);
		setEnabled(false, onlyB);

		// Switching from B to A keeps Both disabled, disables OnlyA and enables OnlyB.
		ActivateAction.run(pyMod, a);
		assertStates(false, false, true, both, onlyA, onlyB);
		ActivateAction.run(pyMod, base);
		assertStates(true, true, true, both, onlyA, onlyB);
		ActivateAction.run(pyMod, b);
		assertStates(false, true, false, both, onlyA, onlyB);
		// The undo reverts only the last switch, from base to B.
		pyMod.getTaskManager().undo();
		assertEquals(base, pyMod.getScenarios().getActive());
		assertStates(true, true, true, both, onlyA, onlyB);
	}

	/** The export leaves out objects inside a disabled group; deleted objects leave every scenario. */
	@Test
	void disabledGroupHidesItsMembersAndDeletedObjectsLeaveScenarios() throws Exception {
		ModelComposite room = new ModelComposite("Room");
		pyMod.getTaskManager().exec(new AddTask<ModelComposite>(pyMod.getObstructions(), room), "Add group");
		// Shelf is added inside the group Room, not directly under the obstructions.
		Obstruction shelf = obst("Shelf", room);
		Obstruction crate = obst("Crate", pyMod.getObstructions());
		Scenario empty = EditScenariosAction.createNewScenario(pyMod, base, "Empty");
		ActivateAction.run(pyMod, empty);
		// Disabling Room leaves Shelf itself enabled. The export still leaves Shelf out because of
		// its group.
		setEnabled(false, room, crate);

		assertTrue(shelf.isEnabled());
		String fds = export();
		assertFalse(fds.contains("'Shelf'"), fds);
		assertFalse(fds.contains("'Crate'"), fds);

		// Deleting Crate takes it out of Empty's disabled set, while Room, which is still in the
		// model, stays in the set.
		pyMod.getTaskManager().exec(new DeleteTask(crate), "Delete");
		assertFalse(empty.getDisabledObjs().contains(crate));
		assertTrue(empty.getDisabledObjs().contains(room));
	}

	private Obstruction obst(String name, IPyroObject parent) {
		Obstruction obst = new Obstruction(name, GeomNodeUtil.newNode(new AABoxGeom(new Point3d(1, 1, 0), new Point3d(2, 2, 1))),
				new Surface[] { pyMod.getDefaultSurface() });
		pyMod.getTaskManager().exec(new AddTask<Obstruction>(parent, obst), "Add obstruction");
		return obst;
	}

	/** As the Enable / Disable actions do. */
	private void setEnabled(boolean enabled, IPyroObject... objs) {
		pyMod.getTaskManager().exec(new SetEnabledSomeObjsTask(pyMod, Arrays.asList(objs), enabled), enabled ? "Enable" : "Disable");
	}

	private static void assertStates(boolean s1, boolean s2, boolean s3, IPyroObject o1, IPyroObject o2, IPyroObject o3) {
		// The states are compared as one list, so a failure shows all three at once.
		assertEquals(Arrays.asList(s1, s2, s3), Arrays.asList(o1.isEnabled(), o2.isEnabled(), o3.isEnabled()));
	}

	private String export() throws Exception {
		// Every export overwrites the same file, so each read sees only the latest export.
		File file = dir.resolve("model.fds").toFile();
		// writeFDSFile must report success before the file is read back.
		assertTrue(app.writeFDSFile(file, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
		return Files.readString(file.toPath());
	}
}
