/*
 * Builds and edits a model only through undoable tasks run by the app mediator's task manager, and
 * checks the model after exec, undo and redo. Each test starts from buildModel: a 0.5 m mesh, the
 * surface Wood, and obstructions A (x 0..1) and B (x 4..5), both faced with Wood. Undo always
 * reverses the most recent exec, so the order of tasks in a test decides what each undo removes.
 * The shared fields a, b and wood are the very instances the tasks added, so identity checks
 * (assertSame) compare against them directly.
 */
package eltabex.domain.tasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.actions.Actions;
import eltabex.io.PyroDataContainer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CompositeTask;

/** Building and editing a model through the program's tasks and its task manager (undo/redo). */
class ModelEditTasksTest {

	/**
	 * Mediator of the shared app; each test reaches the model, its managers and the task manager
	 * through it.
	 */
	private PyroMod pyMod;
	private Surface wood;
	private Obstruction a;
	private Obstruction b;

	/** A model with a mesh, a surface "Wood" and two obstructions using it, added by tasks. */
	@BeforeEach
	void buildModel() {
		EltaBex.initSharedTestInstance();
		pyMod = EltaBex.getApp().getMediator();
		// Clears whatever an earlier test left in the shared app's model before the setup tasks
		// run.
		pyMod.resetModel(true);

		// 10 m / 20 cells, 10 m / 20 cells and 3 m / 6 cells: every cell is 0.5 m on each side.
		Grid mesh = new Grid("Mesh", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(10, 10, 3, SI.METER), 20, 20, 6);
		wood = new Surface("Wood");
		a = box("A", 0, wood);
		b = box("B", 4, wood);
		exec(new AddTask<>(pyMod.getGridManager(), mesh));
		exec(new AddTask<>(pyMod.getSurfaceMgr(), wood));
		// A and B go in through one AddTask, so a single undo of this step would take both out,
		// and their member order is a, b.
		exec(new AddTask<IPyroObject>(pyMod.getObstructions(), a, b));
	}

	/**
	 * Makes a 1 m cube whose min corner is at (x, 0, 0); the tests pass either one surface or six,
	 * one per face.
	 */
	private static Obstruction box(String name, double x, Surface... surfs) {
		AABoxGeom geom = new AABoxGeom(new Point3d(x, 0, 0), new Point3d(x + 1, 1, 1));
		return new Obstruction(name, GeomNodeUtil.newNode(geom), surfs);
	}

	private void exec(thunderheadeng.util.Task task) {
		pyMod.getTaskManager().exec(task, "test");
	}

	/**
	 * Fills a fresh AABox with the geometry's bounds, so the result shows where a move or copy
	 * actually put the shape.
	 */
	private static Point3d min(Obstruction o) {
		return o.getGeom().getBoundingBox(new AABox()).getMin();
	}

	@Test
	void moveIsUndoneAndRedone() {
		assertEquals(Arrays.asList(a, b), new ArrayList<>(pyMod.getObstructions().getMembers()));

		// Zero copies means A itself is moved by (2, 3, 0) m, and its min goes from (0,0,0) to
		// (2,3,0); B is not in the list and stays at (4,0,0).
		exec(new TranslateTask(pyMod, List.of(a), 0, new UnitPoint3D(2, 3, 0, SI.METER)));
		assertEquals(new Point3d(2, 3, 0), min(a));
		assertEquals(new Point3d(4, 0, 0), min(b));

		pyMod.getTaskManager().undo();
		assertEquals(new Point3d(0, 0, 0), min(a));

		pyMod.getTaskManager().redo();
		assertEquals(new Point3d(2, 3, 0), min(a));
		assertEquals(new Point3d(4, 0, 0), min(b));
		// Redo moves A again without adding anything, so the count stays two.
		assertEquals(2, pyMod.getObstructions().getMembers().size());
	}

	@Test
	void copiesAreOffsetPerIterationAndUndone() {
		// Two iterations leave A in place and add two copies, each one step farther along z: A's z
		// min of 0 plus 1 and plus 2 gives (0,0,1) and (0,0,2).
		exec(new TranslateTask(pyMod, List.of(a), 2, new UnitPoint3D(0, 0, 1, SI.METER)));

		List<IPyroObject> members = new ArrayList<>(pyMod.getObstructions().getMembers());
		assertEquals(4, members.size());
		assertSame(a, members.get(0));
		assertEquals(new Point3d(0, 0, 0), min(a));
		Set<Point3d> copyMins = new HashSet<>();
		// The copies come after A and B. They are gathered into a set because their order is not
		// checked, and each must reference the model's own Wood instance.
		for (IPyroObject o : members.subList(2, 4)) {
			assertNotSame(a, o);
			assertSame(wood, ((Obstruction) o).getSurfaces()[0]);
			copyMins.add(min((Obstruction) o));
		}
		assertEquals(Set.of(new Point3d(0, 0, 1), new Point3d(0, 0, 2)), copyMins);

		// A single undo removes both copies.
		pyMod.getTaskManager().undo();
		assertEquals(Arrays.asList(a, b), new ArrayList<>(pyMod.getObstructions().getMembers()));
		pyMod.getTaskManager().redo();
		assertEquals(4, pyMod.getObstructions().getMembers().size());
	}

	@Test
	void deletingAUsedSurfaceReplacesItInItsUsers() {
		Surface inert = pyMod.getSurfaceMgr().get(PredefSurf.INERT);
		Surface open = pyMod.getSurfaceMgr().get(PredefSurf.OPEN);
		// C uses Wood on two of its six faces only.
		Obstruction c = box("C", 6, wood, inert, inert, wood, inert, inert);
		exec(new AddTask<IPyroObject>(pyMod.getObstructions(), c));

		DepSnapshot deps = pyMod.getDependencies();
		Set<IPyroObject> users = new HashSet<>();
		// Each user depends on Wood through a REQUIRED link; users is a set, so C counts once
		// although two of its faces use Wood.
		for (Dependency dep : deps.getDependents(wood)) {
			assertEquals(DLink.REQUIRED, dep.link);
			users.add((IPyroObject) dep.source);
		}
		assertEquals(Set.of(a, b, c), users);
		// An obstruction takes neither an open surface nor a non-surface in place of Wood.
		Set<IPyroObject> candidates = new HashSet<>(Arrays.asList(inert, open, a, null));
		// The candidate set is narrowed in place: from inert, open, a and null, only inert and
		// null remain valid replacements for an obstruction.
		a.removeInvalidReplacements(wood, candidates);
		assertEquals(new HashSet<>(Arrays.asList(inert, null)), candidates);

		// The replacement part of the delete task that the program builds, then the delete.
		CompositeTask<PyroMod> delete = new CompositeTask<>(pyMod);
		// The replacement tasks run in the same composite as the delete and before it, so users no
		// longer hold Wood when it is removed, and one undo reverses the whole edit.
		for (thunderheadeng.util.Task t : Actions.getReplaceTasks(pyMod, wood, inert))
			delete.addTask(t);
		delete.addTask(Tasks.delete(wood));
		exec(delete);

		assertFalse(pyMod.getSurfaceMgr().getMembers().contains(wood));
		// A's one-entry array becomes {inert}, and C's faces 0 and 3 change from Wood to inert.
		assertArrayEquals(new Surface[] {inert}, a.getSurfaces());
		assertArrayEquals(new Surface[] {inert, inert, inert, inert, inert, inert}, c.getSurfaces());
		assertTrue(pyMod.getDependencies().getDependents(wood).isEmpty());

		// One undo of the composite brings back Wood in the manager and in every user's array,
		// including C's original face pattern.
		pyMod.getTaskManager().undo();
		assertTrue(pyMod.getSurfaceMgr().getMembers().contains(wood));
		assertArrayEquals(new Surface[] {wood}, a.getSurfaces());
		assertArrayEquals(new Surface[] {wood}, b.getSurfaces());
		assertArrayEquals(new Surface[] {wood, inert, inert, wood, inert, inert}, c.getSurfaces());
	}

	@Test
	void undoingASamplerReplacementReconnectsOnlyTheOldSampler() {
		AspiratorSampler s1 = new AspiratorSampler("S1", new FreePointLoc(new Point(new Point3d(1, 1, 2))));
		AspiratorSampler s2 = new AspiratorSampler("S2", new FreePointLoc(new Point(new Point3d(3, 1, 2))));
		Aspirator asp = new Aspirator("ASP", new FreePointLoc(new Point(new Point3d(5, 1, 2))));
		// ASP starts with a single sampler line, to S1; S2 has no connection.
		asp.setSamplerLine(new Aspirator.SamplerLine(s1));
		exec(new AddTask<IDevice>(pyMod.getDevices(), s1, s2, asp));

		// Deleting S1 with S2 chosen as its replacement.
		CompositeTask<PyroMod> delete = new CompositeTask<>(pyMod);
		for (thunderheadeng.util.Task t : Actions.getReplaceTasks(pyMod, s1, s2))
			delete.addTask(t);
		delete.addTask(Tasks.delete(s1));
		exec(delete);
		assertTrue(asp.isConnectedTo(s2));
		assertFalse(asp.isConnectedTo(s1));

		// Undo must restore the line to S1 rather than add S1 beside S2, so exactly one line is
		// left.
		pyMod.getTaskManager().undo();
		assertTrue(asp.isConnectedTo(s1));
		assertFalse(asp.isConnectedTo(s2));
		assertEquals(1, asp.getSamplerLines().size());
	}

	@Test
	void clashingNamesGetUniqueNames() {
		Surface wood2 = new Surface("Wood");
		Surface wood3 = new Surface("Wood");
		Obstruction a2 = box("A", 8, wood);
		// Both new surfaces clash with Wood, so they get the suffixes 02 and 03 in the order
		// given; the surface already in the model keeps its name.
		exec(new AddAutoRenameTask<>(pyMod.getSurfaceMgr(), wood2, wood3));
		exec(new AddAutoRenameTask<IModelObj>(pyMod.getObstructions(), a2));
		assertEquals("Wood", wood.getName());
		assertEquals("Wood02", wood2.getName());
		assertEquals("Wood03", wood3.getName());
		// Obstruction names may repeat.
		assertEquals("A", a2.getName());

		// Undo takes the objects out, redo brings them back with the names given the first time.
		pyMod.getTaskManager().undo();
		// The first undo took a2 out, and this one takes out wood2 and wood3.
		pyMod.getTaskManager().undo();
		assertFalse(pyMod.getSurfaceMgr().getMembers().contains(wood2));
		// Redo re-adds wood2 under the name it was given the first time, not under a new auto
		// name.
		pyMod.getTaskManager().redo();
		assertEquals("Wood02", wood2.getName());

		// A renamed surface frees its old name; an auto-rename swaps back on undo.
		exec(new SetNameTask(wood, "Oak"));
		Surface wood4 = new Surface("Wood");
		exec(new AddAutoRenameTask<>(pyMod.getSurfaceMgr(), wood4));
		assertEquals("Wood", wood4.getName());
		// Wood02 and Wood03 are both taken, so the auto-rename gives wood2 the next suffix, 04;
		// undo sets it back to Wood02.
		exec(new AutoRenameTask<>(pyMod, wood2));
		assertEquals("Wood04", wood2.getName());
		pyMod.getTaskManager().undo();
		assertEquals("Wood02", wood2.getName());
	}

	@Test
	void pastedCopyTakesTheModelsBurnerOnlyWhileItBurnsTheSameFuel() throws Exception {
		// As the surface editor and the FDS import make a burner without fuel components.
		Surface fire = new Surface("Fire");
		fire.setSurfDesc(new BurnerSurfDesc(new HeatRelease(), null, null, TempRegulation.newDefault(), IGeometry.DEFAULT));
		Obstruction c = box("C", 6, fire);
		exec(new AddTask<>(pyMod.getSurfaceMgr(), fire));
		exec(new AddTask<IPyroObject>(pyMod.getObstructions(), c));

		// Copy, paste: the copied Fire is the model's Fire, so the pasted C uses it.
		Obstruction copy = copy(c);
		// The pasted copy's Fire matches the model's Fire, so the paste points the copy at the
		// model's instance.
		Actions.pasteObjects(pyMod, List.of(copy), "", new Actions.UIPasteCallback(pyMod));
		assertSame(fire, copy.getSurfaces()[0]);

		// The copied Fire burns a fuel that the model's does not: it is pasted as a surface of its own.
		copy = copy(c);
		SpecInjList fuel = new SpecInjList(SpecInjList.MASS_FRACTION,
				List.of(new SpeciesInjection(new ExSpec("Fuel", ExSpec.TYPE_PRIMITIVE), 1.0, TimeFunction.newDefault())));
		// Giving the copy's surface fuel components makes it differ from the model's Fire, which
		// was built with null fuel.
		copy.getSurfaces()[0].setSurfDesc(new BurnerSurfDesc(new HeatRelease(), null, fuel, TempRegulation.newDefault(), IGeometry.DEFAULT));
		Actions.pasteObjects(pyMod, List.of(copy), "", new Actions.UIPasteCallback(pyMod));
		assertNotSame(fire, copy.getSurfaces()[0]);
		// The pasted surface keeps the copy's own SpecInjList instance instead of a rebuilt one.
		assertSame(fuel, ((BurnerSurfDesc) copy.getSurfaces()[0].getSurfDesc()).d_fuelComps);
	}

	/** What Edit > Copy puts on the clipboard for the object. */
	private Obstruction copy(Obstruction o) throws Exception {
		// Copies through the same data flavor that paste reads, then takes the single object out
		// of the container.
		ObjectSelection sel = Actions.copyObjects(pyMod, List.of(o), true, Actions.PYRO_DATA_FLAVOR);
		return (Obstruction) ((PyroDataContainer) sel.getTransferData(Actions.PYRO_DATA_FLAVOR)).getObjects().iterator().next();
	}

	@Test
	void disabledObjectStaysInTheModel() {
		// Uses among the objects themselves do not count.
		assertTrue(Actions.isObjectInUse(pyMod, List.of(wood), null));
		// With A excluded, B still uses Wood from outside the list; only when B is in the list as
		// well does no outside user remain.
		assertTrue(Actions.isObjectInUse(pyMod, List.of(wood, a), null));
		assertFalse(Actions.isObjectInUse(pyMod, List.of(wood, a, b), null));

		// Disabling leaves both obstructions in the model in the same order, and records them in
		// the active scenario's disabled set.
		exec(new SetEnabledSomeObjsTask(pyMod, List.of(a, b), false));
		assertEquals(Arrays.asList(a, b), new ArrayList<>(pyMod.getObstructions().getMembers()));
		assertFalse(a.isEnabled());
		assertFalse(b.isEnabled());
		assertTrue(pyMod.getScenarios().getActive().getDisabledObjs().containsAll(List.of(a, b)));

		pyMod.getTaskManager().undo();
		assertTrue(a.isEnabled());
		assertTrue(b.isEnabled());
		pyMod.getTaskManager().redo();
		assertFalse(a.isEnabled());
	}

	/** Force-write set on two surfaces, one of which already had it: undo puts each back as it was. */
	@Test
	void undoingForceWriteRestoresEachObjectsOwnFlag() {
		Surface steel = new Surface("Steel");
		exec(new AddTask<>(pyMod.getSurfaceMgr(), steel));
		// Set directly rather than through a task, so true is the state undo must return Wood to.
		wood.setForceWrite(true);

		exec(new SetForceWriteTask(true, wood, steel));
		assertTrue(steel.isForceWrite());
		pyMod.getTaskManager().undo();
		assertTrue(wood.isForceWrite());
		assertFalse(steel.isForceWrite());
	}
}
