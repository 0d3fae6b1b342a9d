package eltabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.EnumSet;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.domain.Grid;
import eltabex.domain.tasks.AddTask;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.mv.ModelView;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** The start that scripts use: create the application, save a model, open it again. */
class ScriptApiTest {

	@Test
	void openReturnsTheModelThatWasSaved(@TempDir Path dir) throws Exception {
		ScriptApi api = new ScriptApi();
		EltaBex app = api.create(new String[0]);
		PyroMod pyMod = app.getMediator();

		Grid mesh = new Grid("SavedMesh", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6);
		pyMod.getTaskManager().exec(new AddTask<Grid>(pyMod.getGridManager(), mesh), "Add mesh");
		pyMod.getSimParams().getTime().setStopTime(new UnitDouble(123.0, SI.SECOND));

		// The model is written as EltaBex.writeModel writes it; the scripting instance has no
		// 3D view to take the sketch grid and filters from.
		File file = dir.resolve("saved.psm").toFile();
		try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			pyMod.saveModel(oos);
			oos.writeDouble(0.5);
			oos.writeInt(1);
			oos.writeObject(new ModelView.ModelViewFilterProps(EnumSet.of(ModelView.Filter.OBSTRUCTIONS)));
		}

		pyMod.resetModel(true);
		assertNull(pyMod.getGridManager().find("SavedMesh", Grid.class, true));

		api.open(pyMod, file.getPath());

		Grid opened = pyMod.getGridManager().find("SavedMesh", Grid.class, true);
		assertNotNull(opened);
		assertEquals(4.0, opened.getMaxPoint().xu().getValue(SI.METER), 1e-9);
		assertEquals(123.0, pyMod.getSimParams().getTime().getStopTime().getValue(SI.SECOND), 1e-9);
	}
}
