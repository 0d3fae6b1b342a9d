package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.ScriptApi;
import eltabex.domain.ExSpec;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.gui.DialogDriver;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.INIReader;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * File > Export's entries other than the FDS file, from a model the test builds, read back. The
 * save dialogs are native, so each entry is taken from the point where the chosen file is given:
 * the viewpoints and floors actions' own write, the export of a database as Actions.exportToFile
 * renders it and as the library dialog reads it, and the Smokeview INI file as the FDS export
 * writes it beside the input file and as ImportAction's INIReader reads it.
 */
class ExportMenuTest {

	/**
	 * Each test gets its own temporary directory, so the exported files of one test never reach
	 * another.
	 */
	@TempDir Path dir;
	private EltaBex app;
	private PyroMod pyMod;

	@BeforeEach
	void modelWithAView() {
		app = new ScriptApi().create(new String[0]);
		pyMod = app.getMediator();
		pyMod.resetModel(true);
		// Cells of 0.5 m: 10 m over 20, 4 m over 8, 2 m over 4. The INI check reads the file back
		// against these same bounds.
		exec(new AddTask<Grid>(pyMod.getGridManager(),
				new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(10, 4, 2, SI.METER), 20, 8, 4)));
		View front = new View("Front");
		// The viewpoints test expects this location, reference point and field of view (0.6) back
		// unchanged.
		front.set(View.PROP_CAMERA, new CameraState(new CameraRecord(new Point3d(5, -10, 1), new Point3d(5, 2, 1),
				new Vector3d(0, 0, 1), 1, new Point2d(0, 0), 0.1, 1000, new PerspectiveCamera.FrustumRecord(0.6))));
		// The box is cut 0.5 m below the mesh top, so its top face can be told apart from the
		// mesh: the plane w = -1.5 and the clip top at 1.5.
		front.set(View.PROP_SECTION_BOX, new SectionBox(new AABoxGeom(new AABox(0, 0, 0, 10, 4, 1.5))));
		exec(new AddTask<View>(pyMod.getViews(), front));
	}

	@Test
	void viewpointsFileHoldsTheViewsWithACameraOrSectionBox() throws Exception {
		JSONArray views = (JSONArray) read(exportMeta("EltaBex Viewpoints...", "model.views"));

		// the Default view has neither and is left out
		assertEquals(1, views.size(), views.toString());
		JSONObject view = (JSONObject) views.get(0);
		assertEquals("Front", view.get("name"));
		JSONObject state = (JSONObject) view.get("state");
		assertEquals(List.of(5.0, -10.0, 1.0), state.get("loc"));
		assertEquals(List.of(5.0, 2.0, 1.0), state.get("ref"));
		assertEquals(0.6, state.get("fov"));
		JSONArray planes = (JSONArray) view.get("sectionBox");
		// one plane a face, with its outward normal: n.p + w = 0
		assertEquals(6, planes.size());
		// Only the three far faces are checked. For the face x = 10 the normal is (1, 0, 0) and
		// 1*10 + w = 0 gives w = -10.
		assertTrue(planes.containsAll(List.of(plane(1, 0, 0, -10), plane(0, 1, 0, -4), plane(0, 0, 1, -1.5))), planes.toString());
	}

	@Test
	void floorsFileHoldsEachFloorInMetres() throws Exception {
		// The elevation is given as 300 cm, so the file must convert it: 300 cm is read back as
		// 3.0 m.
		exec(new AddTask<Floor>(pyMod.getFloorManager(), new Floor("Level 2", new UnitDouble(300, SI.CENTI(SI.METER)),
				new UnitDouble(0.3, SI.METER), new UnitDouble(2.7, SI.METER), null, Color.RED)));

		JSONObject floors = (JSONObject) read(exportMeta("EltaBex Floors...", "model.pyrofloors"));

		// json-simple parses whole numbers as Long, so the version is compared with 0L rather than
		// 0.
		assertEquals(0L, floors.get("version"));
		JSONArray list = (JSONArray) floors.get("floors");
		// The reset model already holds one floor, so the added floor is the second entry.
		assertEquals(2, list.size(), list.toString());
		JSONObject level2 = (JSONObject) list.get(1);
		assertEquals("Level 2", level2.get("name"));
		// A tolerance, since the elevation passes through a unit conversion. The other values are
		// given in metres and compared exactly.
		assertEquals(3.0, (Double) level2.get("elevation"), 1e-12);
		assertEquals(0.3, level2.get("slabThickness"));
		assertEquals(2.7, level2.get("wallHeight"));
		// Color.RED as RGBA in the range 0 to 1.
		assertEquals(List.of(1.0, 0.0, 0.0, 1.0), level2.get("color"));
	}

	@Test
	void smokeviewIniViewpointReadsBackAsTheView() throws Exception {
		// The preference is global and outlives the test, so its value is restored in finally even
		// when the write fails.
		boolean writeViews = PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS);
		File fds = dir.resolve("model.fds").toFile();
		try {
			// the viewpoints go into the INI file when no views file is written
			PyroPrefs.set(PyroPrefs.RESULTS_WRITEVIEWS, false);
			assertTrue(app.writeFDSFile(fds, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
		} finally {
			PyroPrefs.set(PyroPrefs.RESULTS_WRITEVIEWS, writeViews);
		}

		AABox meshBounds = new AABox(0, 0, 0, 10, 4, 2);
		INIReader reader = new INIReader(meshBounds, meshBounds);
		Collection<IPyroObject> objs;
		// writeFDSFile puts the INI file beside the input file, under the same base name.
		try (InputStream in = new FileInputStream(dir.resolve("model.ini").toFile())) {
			objs = reader.read(in);
		}

		assertTrue(reader.getWarnings().isEmpty());
		// Only the Front view comes back.
		assertEquals(1, objs.size());
		View view = (View) objs.iterator().next();
		assertEquals("Front", view.getName());
		CameraRecord cam = view.get(View.PROP_CAMERA).getCameraRecord();
		assertPoint(new Point3d(5, -10, 1), cam.loc);
		// the reference point lies along the same line of sight
		Vector3d sight = new Vector3d();
		// (5, 2, 1) - (5, -10, 1) = (0, 12, 0), which normalizes to (0, 1, 0). Only the direction
		// is checked, so the reader may place the reference point at any distance along it.
		sight.sub(cam.ref, cam.loc);
		sight.normalize();
		assertPoint(new Point3d(0, 1, 0), new Point3d(sight));
		AABox clip = view.get(View.PROP_SECTION_BOX).getGeom().flatten().getLocalGeom().getBoundingBox(new AABox());
		assertEquals(1.5, clip.getMaxZ(), 1e-6);
	}

	@Test
	void surfaceAndReactionDatabasesReadBackAsLibraries() throws Exception {
		// an unused surface is in the database too
		Surface wood = new Surface("WOOD");
		wood.setColor(new Color(200, 150, 100));
		exec(new AddTask<Surface>(pyMod.getSurfaceMgr(), wood));
		ExSpec fuel = new ExSpec("MY_FUEL", ExSpec.TYPE_PRIMITIVE);
		fuel.setChemFormula("C3H8");
		exec(new AddTask<ExSpec>(pyMod.getExSpecList(), fuel));
		// a reaction that is not the model's active one, whose fuel goes with it
		Reaction reac = new Reaction("R1", false, Reaction.ReacType.SIMPLE);
		reac.setFuel(fuel);
		reac.setSootYield(0.1);
		exec(new AddTask<Reaction>(pyMod.getReactions(), reac));

		PyroMod surfLib = exportDatabase(pyMod.getSurfaceMgr().flatten(), "surfaces.fds");
		Surface woodBack = surfLib.getSurfaceMgr().find("WOOD", Surface.class, true);
		assertNotNull(woodBack);
		assertEquals(new Color(200, 150, 100), woodBack.getColor());

		PyroMod reacLib = exportDatabase(pyMod.getReactions().flatten(), "reactions.fds");
		Reaction r1 = reacLib.getReactions().find("R1", Reaction.class, true);
		assertEquals("MY_FUEL", r1.getFuel().getName());
		assertEquals("C3H8", r1.getFuel().getChemFormula());
		assertEquals(0.1, r1.getSootYield(), 1e-12);
		assertEquals(null, reacLib.getSurfaceMgr().find("WOOD", Surface.class, true));
	}

	// --- the exports, from the chosen file on ---

	/** Takes the entry from the File > Export menu as the program builds it and writes the file it was given. */
	private File exportMeta(String entry, String name) throws Exception {
		// If the file menu has no "Export" submenu, export stays null and the loop below throws.
		JMenu fileMenu = app.createFileMenu(), export = null;
		for (int m = 0; m < fileMenu.getItemCount(); ++m)
			if (fileMenu.getItem(m) instanceof JMenu && "Export".equals(fileMenu.getItem(m).getText()))
				export = (JMenu) fileMenu.getItem(m);
		List<String> entries = new ArrayList<>();
		for (int m = 0; m < export.getItemCount(); ++m)
			entries.add(export.getItem(m).getText());
		// The whole list is pinned: adding an entry, renaming one or changing the order fails
		// every test that goes through here.
		assertEquals(List.of("FDS File...", "Export Scenarios...", "EltaBex Viewpoints...", "EltaBex Floors...", "Smokeview INI...",
				"Surface Database...", "Reaction Database..."), entries);
		File file = dir.resolve(name).toFile();
		// writeFile is private and is reached by reflection. Passing the file directly takes the
		// place of the native save dialog.
		Method write = ExportMetaAction.class.getDeclaredMethod("writeFile", EltaBex.class, File.class);
		write.setAccessible(true);
		assertEquals(true, write.invoke(DialogDriver.entry(export, entry), app, file));
		return file;
	}

	/** Writes the objects as Actions.exportToFile does and reads the file as the library dialog opens it. */
	private PyroMod exportDatabase(Collection<? extends IPyroObject> objs, String name) throws Exception {
		File file = dir.resolve(name).toFile();
		// Only the given objects are rendered, so each database file holds one kind of object plus
		// what those objects refer to.
		FDS.newRenderer(pyMod, app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file, objs);
		PyroMod lib = new PyroMod();
		// The file is parsed into a fresh model, so a lookup finds only what the file itself
		// holds.
		FDS.newParser(6).parseFile(file.getPath(), lib);
		return lib;
	}

	private void exec(thunderheadeng.util.Task task) {
		pyMod.getTaskManager().exec(task, "Edit");
	}

	private static Object read(File file) throws Exception {
		try (FileReader in = new FileReader(file)) {
			return new JSONParser().parse(in);
		}
	}

	/**
	 * JSONObject is a HashMap, so it equals this map when the keys match and the parsed values are
	 * Double.
	 */
	private static Map<String, Double> plane(double x, double y, double z, double w) {
		return Map.of("x", x, "y", y, "z", z, "w", w);
	}

	private static void assertPoint(Point3d want, Point3d got) {
		// Each coordinate may differ by up to 1e-4.
		assertTrue(want.epsilonEquals(got, 1e-4), want + " != " + got);
	}
}
