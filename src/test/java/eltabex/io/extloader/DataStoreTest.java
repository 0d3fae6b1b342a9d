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
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pyroloader.IPyroGeomSrc;
import pyroloader.PyroLoadOptions;

import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.io.EltaBexObjectOutputStream;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;

/** The external viewer's load of a saved model through the pyroloader API. */
class DataStoreTest {

	@Test
	void groupOfASavedModelGivesItsColors(@TempDir Path dir) throws Exception {
		PyroMod saved = new ScriptApi().create(new String[0]).getMediator();
		saved.resetModel(true);
		Obstruction obst = new Obstruction("Box", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1))),
			new Surface[] { saved.getDefaultSurface() });
		obst.setColors(new Color[] { Color.RED });
		ModelComposite group = new ModelComposite("Group");
		group.addAll(List.of(obst));
		saved.getTaskManager().exec(new AddTask<IPyroObject>(saved.getObstructions(), group), "Add group");
		File file = dir.resolve("group.psm").toFile();
		try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			saved.saveModel(oos);
		}

		// readEltaBex makes the viewer's own application; the shared one is put back after
		Field appField = Application.class.getDeclaredField("s_app");
		appField.setAccessible(true);
		Object app = appField.get(null);
		DataStore store = new DataStore();
		try {
			store.readEltaBex(file.getPath(), new PyroLoadOptions("EltaBex", System.getProperty("install.dir"), null, false, false,
				new int[] { 1, 2, 3, 4, 5, 6, 7 }));
		} finally {
			appField.set(null, app);
		}

		Collection<IPyroGeomSrc> objs = store.getGeomObjs();
		assertEquals(1, objs.size());
		IPyroGeomSrc loaded = objs.iterator().next();
		assertEquals("Group", loaded.getName());
		assertArrayEquals(new Color[] { Color.WHITE }, loaded.getColors());
		assertArrayEquals(new Color[] { Color.RED }, loaded.getChildren().iterator().next().getColors());
	}
}
