package eltabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.tasks.AddTask;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.mv.ModelView;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** The start that scripts use: create the application, save a model, open it again. */
public class ScriptApiTest {

	@Test
	void openReturnsTheModelThatWasSaved(@TempDir Path dir) throws Exception {
		ScriptApi api = new ScriptApi();
		EltaBex app = api.create(new String[0]);
		PyroMod pyMod = app.getMediator();

		// 4 × 2 × 3 m split into 8 × 4 × 6 cells, so every cell is 0.5 m on each side.
		Grid mesh = new Grid("SavedMesh", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6);
		pyMod.getTaskManager().exec(new AddTask<Grid>(pyMod.getGridManager(), mesh), "Add mesh");
		pyMod.getSimParams().getTime().setStopTime(new UnitDouble(123.0, SI.SECOND));

		File file = dir.resolve("saved.psm").toFile();
		writeModel(pyMod, file);

		// The reset removes the mesh, so after open its presence proves it was read from the file.
		pyMod.resetModel(true);
		assertNull(pyMod.getGridManager().find("SavedMesh", Grid.class, true));

		api.open(pyMod, file.getPath());

		Grid opened = pyMod.getGridManager().find("SavedMesh", Grid.class, true);
		assertNotNull(opened);
		assertEquals(4.0, opened.getMaxPoint().xu().getValue(SI.METER), 1e-9);
		assertEquals(123.0, pyMod.getSimParams().getTime().getStopTime().getValue(SI.SECOND), 1e-9);
	}

	@Test
	void residueSavedWithoutATypeOpensAsTheDefaultFuel(@TempDir Path dir) throws Exception {
		ScriptApi api = new ScriptApi();
		PyroMod pyMod = api.create(new String[0]).getMediator();
		// Starts from an empty model, so the file holds only the two materials added here.
		pyMod.resetModel(true);

		// Wood's reaction leaves a residue with no type (read as the default fuel), then Char.
		Material charMat = new Material("Char");
		// Arrays.asList because List.of rejects null; fraction 0.4 goes with the untyped residue,
		// 0.6 with Char.
		ReacByproducts byproducts = new ReacByproducts(List.of(0.4, 0.6), Arrays.asList(null, charMat), null, null, null);
		Material wood = new Material("Wood", new SolidPyrolysis(null, List.of(new SolidReaction(new SolidReaction.Rate(), byproducts))), new ThermalProps());
		pyMod.getTaskManager().exec(new AddTask<Material>(pyMod.getMaterialMgr(), charMat, wood), "Add materials");
		File file = dir.resolve("saved.psm").toFile();
		writeModel(pyMod, file);
		pyMod.resetModel(true);

		api.open(pyMod, file.getPath());

		Material opened = pyMod.getMaterialMgr().find("Wood", Material.class, true);
		assertNotNull(opened);
		ReacByproducts openedByproducts = opened.getPyrolysis().getReactions().iterator().next().d_byproducts;
		// After open the untyped residue is no longer a material; Char is the only one left.
		assertEquals(List.of(pyMod.getMaterialMgr().find("Char", Material.class, true)), openedByproducts.getMaterials());
		assertEquals(List.of(ExSpecList.getDefaultFuel(false)), openedByproducts.getSpecies());
	}

	/**
	 * Writes the model as EltaBex.writeModel writes it; the scripting instance has no 3D view to
	 * take the sketch grid and filters from.
	 */
	public static void writeModel(PyroMod pyMod, File file) throws Exception {
		// Closing the stream flushes the buffer before open reads the file.
		try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			pyMod.saveModel(oos);
			// These three follow the model in EltaBex.writeModel's order and types, as a stream is
			// read back in sequence.
			oos.writeDouble(0.5);
			oos.writeInt(1);
			oos.writeObject(new ModelView.ModelViewFilterProps(EnumSet.of(ModelView.Filter.OBSTRUCTIONS)));
		}
	}
}
