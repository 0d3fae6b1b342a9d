package eltabex.domain.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Actions;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.CompositeTask;

/** The active scenario in the model's dependencies: a replacement when deleted, no user of what it disables. */
class ScenarioDependenciesTest {

	private PyroMod pyMod;
	private Surface wood;

	@BeforeEach
	void newModel() {
		EltaBex.initSharedTestInstance();
		pyMod = EltaBex.getApp().getMediator();
		// The shared instance keeps its model from one test to the next, so each test starts from
		// a reset model.
		pyMod.resetModel(true);
		wood = new Surface("Wood");
		pyMod.getTaskManager().exec(new AddTask<>(pyMod.getSurfaceMgr(), wood), "Add surface");
	}

	/** Actions.isObjectInUse: disabled users never block, also when the active scenario records them. */
	@Test
	void objectUsedOnlyByDisabledObjectsIsNotInUse() {
		Obstruction a = obst("A");
		Obstruction b = obst("B");
		// While only A is disabled, B still uses Wood, so Wood is still in use.
		setDisabled(a);
		assertTrue(Actions.isObjectInUse(pyMod, List.of(wood), null));
		setDisabled(b);
		// Both users of Wood are now recorded as disabled in the active scenario.
		assertTrue(pyMod.getScenarios().getActive().objsAreDisabled(List.of(a, b)));
		assertFalse(Actions.isObjectInUse(pyMod, List.of(wood), null));
	}

	/** The scenario list requires another scenario in place of the active one, and activates it. */
	@Test
	void deletingTheActiveScenarioActivatesItsReplacement() {
		ScenarioList scenarios = pyMod.getScenarios();
		Scenario base = scenarios.getActive();
		Obstruction wall = obst("Wall");
		Scenario closed = EditScenariosAction.createNewScenario(pyMod, base, "Closed");
		ActivateAction.run(pyMod, closed);
		// The wall is disabled in Closed only, so leaving Closed must enable it again.
		setDisabled(wall);

		// The scenario list is Closed's only dependent, and its REQUIRED link means Closed needs a
		// replacement.
		Set<Dependency> deps = pyMod.getDependencies().getDependents(closed);
		assertEquals(Set.of(new Dependency(DLink.REQUIRED, scenarios)), deps);
		// null, an obstruction and a surface are offered as well, and only the other scenario
		// remains.
		Set<IPyroObject> candidates = new HashSet<>(Arrays.asList(base, wall, wood, null));
		scenarios.removeInvalidReplacements(closed, candidates);
		assertEquals(Set.of(base), candidates);

		// The replacement part of the delete task that the program builds, then the delete.
		CompositeTask<PyroMod> delete = new CompositeTask<>(pyMod);
		// The replacement tasks are added before the delete, the same order the program's delete
		// uses.
		for (thunderheadeng.util.Task t : Actions.getReplaceTasks(pyMod, closed, base))
			delete.addTask(t);
		delete.addTask(Tasks.delete(closed));
		pyMod.getTaskManager().exec(delete, "Delete");
		assertSame(base, scenarios.getActive());
		assertFalse(scenarios.getMembers().contains(closed));
		assertTrue(wall.isEnabled());

		// A single undo reverts the whole composite: Closed is back and active, and the wall is
		// disabled again.
		pyMod.getTaskManager().undo();
		assertSame(closed, scenarios.getActive());
		assertTrue(scenarios.getMembers().contains(closed));
		assertFalse(wall.isEnabled());
	}

	private Obstruction obst(String name) {
		Obstruction obst = new Obstruction(name, GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1))), new Surface[] {wood});
		pyMod.getTaskManager().exec(new AddTask<IPyroObject>(pyMod.getObstructions(), obst), "Add obstruction");
		return obst;
	}

	/** As the Disable action does once the object is not in use. */
	private void setDisabled(IPyroObject obj) {
		pyMod.getTaskManager().exec(new SetEnabledSomeObjsTask(pyMod, List.of(obj), false), "Disable");
	}
}
