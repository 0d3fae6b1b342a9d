package eltabex.io.extloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.mv.ModelView;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroSurface;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroPoint3d;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitPoint3D;

/**
 * The outside viewer's load of a model file: DataStore.readEltaBex of a model saved as
 * EltaBex.writeModel writes it, then the viewer's objects (meshes, obstructions, holes) with their
 * surfaces and bounds, and a group's colours.
 */
class DataStoreTest {

	@Test
	void viewerGetsTheSavedMeshObstructionAndHoleWithSurfacesAndBounds(@TempDir Path dir) throws Exception {
		EltaBex app = new ScriptApi().create(new String[0]);
		PyroMod pyMod = app.getMediator();
		pyMod.resetModel(true);
		// Its colour is checked later on the wall's first surface.
		Surface brick = new Surface("Brick", new Color(150, 60, 40), null);
		Surface inert = pyMod.getSurfaceMgr().get(PredefSurf.INERT);
		pyMod.getTaskManager().exec(new AddTask<Surface>(pyMod.getSurfaceMgr(), brick), "Add surface");
		pyMod.getTaskManager().exec(new AddTask<IPyroObject>(pyMod.getGridManager(),
			new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6)), "Add");
		// One surface per face; the INERT at index 4 shows that the face order is kept.
		pyMod.getTaskManager().exec(new AddTask<IPyroObject>(pyMod.getObstructions(), new IPyroObject[] {
			new Obstruction("Wall", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(1, 0, 0), new Point3d(1.2, 2, 3))),
				new Surface[] { brick, brick, brick, brick, inert, brick }),
			new Hole("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.9, 0.5, 0), new Point3d(1.3, 1.5, 2)))) }), "Add");

		File file = dir.resolve("viewer.psm").toFile();
		// writeModel is given a ModelView through the private field d_3dView, and the field is set
		// back to null even if writing fails.
		Field view = EltaBex.class.getDeclaredField("d_3dView");
		view.setAccessible(true);
		view.set(app, new ModelView(pyMod, app.getColorManager()));
		// try-with-resources closes the stream, so the file is complete before it is loaded.
		try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			app.writeModel(pyMod, oos);
		} finally {
			view.set(app, null);
		}

		// Copied into a list so the objects can be taken by index, in the order mesh, obstruction,
		// hole.
		List<IPyroGeomSrc> objs = List.copyOf(load(app, file).getGeomObjs());
		assertEquals(List.of("Mesh01", "Wall", "Door"), objs.stream().map(IPyroGeomSrc::getName).collect(Collectors.toList()));
		assertEquals(List.of(5, 3, 4), objs.stream().map(IPyroGeomSrc::getType).collect(Collectors.toList()));
		assertBounds(objs.get(0), 0, 0, 0, 4, 2, 3);
		assertBounds(objs.get(1), 1, 0, 0, 1.2, 2, 3);
		assertBounds(objs.get(2), 0.9, 0.5, 0, 1.3, 1.5, 2);

		IPyroSurface[] wallSurfs = objs.get(1).getSurfaces();
		assertEquals(List.of("Brick", "Brick", "Brick", "Brick", "INERT", "Brick"),
			Arrays.stream(wallSurfs).map(IPyroSurface::getName).collect(Collectors.toList()));
		assertEquals(new Color(150, 60, 40), wallSurfs[0].getColor());
		// The hole carries no surfaces of its own.
		assertEquals(0, objs.get(2).getSurfaces().length);
		assertEquals("INERT", objs.get(0).getSurfaces()[0].getName());	// a mesh shows the default surface
	}

	@Test
	void groupOfASavedModelGivesItsColors(@TempDir Path dir) throws Exception {
		EltaBex app = new ScriptApi().create(new String[0]);
		PyroMod saved = app.getMediator();
		saved.resetModel(true);
		Obstruction obst = new Obstruction("Box", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1))),
			new Surface[] { saved.getDefaultSurface() });
		obst.setColors(new Color[] { Color.RED });
		ModelComposite group = new ModelComposite("Group");
		group.addAll(List.of(obst));
		saved.getTaskManager().exec(new AddTask<IPyroObject>(saved.getObstructions(), group), "Add group");
		File file = dir.resolve("group.psm").toFile();
		try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			// Saved through the model with saveModel, so no view is set here.
			saved.saveModel(oos);
		}

		IPyroGeomSrc loaded = load(app, file).getGeomObjs().iterator().next();
		assertEquals("Group", loaded.getName());
		// The group reports white while its child keeps its own red.
		assertArrayEquals(new Color[] { Color.WHITE }, loaded.getColors());
		assertArrayEquals(new Color[] { Color.RED }, loaded.getChildren().iterator().next().getColors());
	}

	/** The viewer loads the file with an application of its own (as EltaBex's embedded instance). */
	private static DataStore load(EltaBex app, File file) throws Exception {
		DataStore store = new DataStore();
		try {
			store.readEltaBex(file.getPath(), new PyroLoadOptions("EltaBex", app.getInstallDir(), null, true, false,
				new int[] { 1, 2, 3, 4, 5, 6, 7 }));
		} finally {
			// Application.s_app is set back to this test's app whether or not the load throws, so
			// later code sees this app again.
			Field appField = Application.class.getDeclaredField("s_app");
			appField.setAccessible(true);
			appField.set(null, app);
		}
		return store;
	}

	private static void assertBounds(IPyroGeomSrc obj, double... minMax) {
		PyroPoint3d[] box = obj.getGeom().getBoundingBox();
		// Compared to within 1e-9, with the object's name as the failure message.
		assertArrayEquals(minMax, new double[] { box[0].x, box[0].y, box[0].z, box[1].x, box[1].y, box[1].z }, 1e-9, obj.getName());
	}
}
