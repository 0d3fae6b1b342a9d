package eltabex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import eltabex.domain.Grid;
import eltabex.domain.tasks.AddTask;
import eltabex.mv.ModelView;
import eltabex.recordview.RecordView;
import thunderheadeng.util.TeciProps;
import thunderheadeng.units.UnitPoint3D;

/**
 * File > Save As, Save and a recent file opened again, through EltaBex's own save (doSave,
 * writeModel) and open (OpenModelTask): the backup the open writes beside the file, and the
 * recent files list, in the menu and in the preferences file. The views and the File menu are made
 * as showApp makes them; the user's home (the preferences) is a temporary folder.
 */
class ModelFilesTest {

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// a dialog would block
	void saveAsSaveAndOpenARecentFileWhichIsBackedUp(@TempDir Path dir) throws Exception {
		EltaBex app = new ScriptApi().create(new String[0]);
		PyroMod pyMod = app.getMediator();
		// The previous value is kept and restored in finally, so the preferences go to the
		// temporary folder only for this test.
		String userHome = System.setProperty("user.home", dir.toString());
		// The views are set into private fields, as showApp would set them, and cleared in
		// finally.
		setViews(app, new ModelView(pyMod, app.getColorManager()), new RecordView(pyMod));
		try {
			app.createFileMenu();
			pyMod.resetModel(true);
			addMesh(pyMod, "Room1");
			File first = dir.resolve("first.psm").toFile(), second = dir.resolve("second.psm").toFile();
			// what Save As runs with the file picked in its chooser
			EventQueue.invokeAndWait(() -> app.doSave(first));
			addMesh(pyMod, "Room2");
			// Saves to first, since doSave made it the current file.
			EventQueue.invokeAndWait(() -> app.getSaveAction().actionPerformed(null));	// File > Save: no chooser now
			EventQueue.invokeAndWait(() -> app.doSave(second));
			assertEquals(second.getPath(), app.getFilename());
			// Equal bytes show that File > Save wrote Room2 into first: second is saved from the
			// same model.
			assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));

			// File > Recent EltaBex Files: second, then first; open first
			assertEquals(Arrays.asList(second.getPath(), first.getPath()), recentFiles(app).subList(0, 2));
			// Kept to check that the open replaced the model rather than keeping the one in
			// memory.
			Grid room1 = pyMod.getGridManager().find("Room1", Grid.class, true);
			// Index 1 is first, because second was saved last.
			EventQueue.invokeAndWait(app.getMRUMenu().getItem(1)::doClick);
			EventQueue.invokeAndWait(() -> {});	// the item opens the file in a later event

			assertEquals(first.getPath(), app.getFilename());
			assertNotSame(room1, pyMod.getGridManager().find("Room1", Grid.class, true), "the model read from the file");
			assertNotNull(pyMod.getGridManager().find("Room2", Grid.class, true), "saved by File > Save");
			// The backup beside the file has the file's bytes.
			assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(dir.resolve("first_backup.psm")));
			// Opening first moves it to the top of the list.
			assertEquals(Arrays.asList(first.getPath(), second.getPath()), recentFiles(app).subList(0, 2));
			// the open saved the preferences, with the list
			TeciProps prefs = new TeciProps();
			prefs.load(app.getPreferencesFile());
			assertEquals(first.getPath(), prefs.getProperty("MRU.0"));
			assertEquals(second.getPath(), prefs.getProperty("MRU.1"));
		} finally {
			setViews(app, null, null);
			System.setProperty("user.home", userHome);
		}
	}

	private static void addMesh(PyroMod pyMod, String name) {
		// A 4 x 2 x 3 m mesh with 8 x 4 x 6 cells, i.e. cells 0.5 m on each side.
		pyMod.getTaskManager().exec(new AddTask<Grid>(pyMod.getGridManager(),
			new Grid(name, new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6)), "Add mesh");
	}

	private static List<String> recentFiles(EltaBex app) {
		List<String> files = new ArrayList<>();
		for (int m = 0; m < app.getMRUMenu().getItemCount(); m++)
			files.add(app.getMRUMenu().getItem(m).getText());
		return files;
	}

	private static void setViews(EltaBex app, ModelView view, RecordView records) throws Exception {
		for (Object[] f : new Object[][] { { "d_3dView", view }, { "d_recordView", records } }) {
			// The field names must match EltaBex's private fields, or the test fails with
			// NoSuchFieldException.
			Field field = EltaBex.class.getDeclaredField((String) f[0]);
			field.setAccessible(true);
			field.set(app, f[1]);
		}
	}
}
