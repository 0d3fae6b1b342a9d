package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.gui.DialogDriver;
import eltabex.gui.grid.PartitionMeshDlg;
import eltabex.gui.grid.SplitMeshDlg;
import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The mesh editing actions of the model tree (Split Mesh, Partition Mesh, Merge Meshes) on the
 * selected meshes, with their dialogs filled in and accepted.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// a message box would block
class MeshActionsTest {

	private PyroMod pyMod;

	@BeforeEach
	void newModel() {
		pyMod = new ScriptApi().create(new String[0]).getMediator();
		pyMod.resetModel(true);
	}

	@Test
	void splitCutsAtTheNearestCellLine() throws Exception {
		// 12 cells over 6 m: lines every 0.5 m in x; 6 cells in y and 3 in z.
		addAndSelect(mesh("M", 0, 6, 12));

		// 2.2 m lies nearest the line at 2 m
		DialogDriver.ok(Actions.getSubdivideMeshAction(), SplitMeshDlg.class, dlg -> {
			DialogDriver.find(dlg, guiComboBox.class).setSelectedItem(Geometry.Axis.X);
			valueField(dlg).setValue(new UnitDouble(2.2, SI.METER));
		});

		assertEquals(List.of("M-01 0.00 2.00 0.00 3.00 0.00 1.50 4x6x3", "M-02 2.00 6.00 0.00 3.00 0.00 1.50 8x6x3"), meshes());
		// The parts stay in a group that keeps the mesh's name.
		assertEquals("M", ((GridList) pyMod.getGridManager().getMembers().iterator().next()).getName());
	}

	@Test
	void partitionDividesTheLongestAxesIntoEqualMeshes() throws Exception {
		addAndSelect(mesh("M", 0, 6, 12));

		// Each part spans 2 m in x and 1.5 m in y, with 4 and 3 cells.
		DialogDriver.ok(Actions.getPartitionMeshAction(), PartitionMeshDlg.class, dlg -> valueField(dlg).setValue(6));

		// 6 = 3 x 2: x in three (4 cells each), then y, now the longest in cells, in two
		assertEquals(List.of("M-01 0.00 2.00 0.00 1.50 0.00 1.50 4x3x3", "M-02 0.00 2.00 1.50 3.00 0.00 1.50 4x3x3",
				"M-03 2.00 4.00 0.00 1.50 0.00 1.50 4x3x3", "M-04 2.00 4.00 1.50 3.00 0.00 1.50 4x3x3",
				"M-05 4.00 6.00 0.00 1.50 0.00 1.50 4x3x3", "M-06 4.00 6.00 1.50 3.00 0.00 1.50 4x3x3"), meshes());
	}

	@Test
	void mergeJoinsAdjacentMeshesAndTakesTheirGroupsName() throws Exception {
		GridList room = new GridList("Room");
		// listed out of order: the merge puts them in order along x
		room.add(mesh("B", 2, 6, 8));
		room.add(mesh("A", 0, 2, 4));
		addAndSelect(room);

		// Merge opens no dialog, so the action is run directly on the event thread.
		EventQueue.invokeAndWait(() -> Actions.getMergeMeshAction().actionPerformed(new ActionEvent(this, 0, null)));

		// 4 + 8 = 12 cells over 0 to 6 m.
		assertEquals(List.of("Room 0.00 6.00 0.00 3.00 0.00 1.50 12x6x3"), meshes());
	}

	/** A mesh from x0 to x1 with cells of 0.5 m, 3 m deep and 1.5 m high. */
	private static Grid mesh(String name, double x0, double x1, int i) {
		// The cell size is 0.5 m only when i = 2 * (x1 - x0).
		return new Grid(name, new UnitPoint3D(x0, 0, 0, SI.METER), new UnitPoint3D(x1, 3, 1.5, SI.METER), i, 6, 3);
	}

	/** Adds the mesh or group of meshes to the model and selects it, as in the model tree. */
	private void addAndSelect(IPyroObject obj) {
		pyMod.getTaskManager().exec(new AddTask<IPyroObject>(pyMod.getGridManager(), obj), "Add");
		pyMod.getTaskManager().exec(new SelectTask(pyMod, obj), "Select");
	}

	@SuppressWarnings("unchecked")
	private static <T> ValueField<T> valueField(Container dlg) {
		return DialogDriver.find(dlg, ValueField.class);
	}

	/** Each mesh of the model: name, bounds and cells. */
	private List<String> meshes() {
		return pyMod.getGridManager().flatten().stream().map(g -> {
			AABox b = g.getBounds();
			// Locale.ROOT keeps the decimal point a "." whatever the default locale.
			return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f %.2f %.2f %dx%dx%d", g.getName(), b.getMinX(), b.getMaxX(),
					b.getMinY(), b.getMaxY(), b.getMinZ(), b.getMaxZ(), g.getXDivisions().length, g.getYDivisions().length,
					g.getZDivisions().length);
		}).collect(Collectors.toList());
	}
}
