package eltabex.gui.auditing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTable;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.ScriptApiTest;
import eltabex.domain.auditing.FilterFactory;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckFilter;
import eltabex.domain.auditing.RecordCheckDesc;
import eltabex.domain.auditing.ResultsEmptyCondition;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;
import thunderheadeng.units.UnitDouble;

/**
 * Analysis > Run Model Checks: the checks of a new model run on it and their rows are shown in the
 * results dialog. The new model's rule "Test Rule" wants every temperature slice on the plane
 * Y=0.25; its other checks (HRR, supply, exhaust) give rows only for burners and vents.
 */
class RunModelChecksTest {

	/**
	 * Must match the rule's description column exactly.
	 */
	private static final String RULE = "Ensure that all Temperature Slices lie on plane Y=0.25";

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// the dialog waits until closed
	void aSliceOffThePlaneFailsTheRuleAndOneOnItPasses() throws Exception {
		PyroMod pyMod = new ScriptApi().create(new String[0]).getMediator();
		// Reset, so the new model holds only the checks it starts with and this one slice.
		pyMod.resetModel(true);
		addTemperatureSlice(pyMod, "OffPlane", 1.0);
		// A single row: the new model has no burners or vents, so its other checks add none, and
		// the failing row names the slice.
		assertEquals(List.of(List.of("Test Rule", RULE, "Check Failed", "OffPlane")), runModelChecks());

		// The second reset drops the off-plane slice; a passing row leaves the fourth column
		// empty.
		pyMod.resetModel(true);
		addTemperatureSlice(pyMod, "OnPlane", 0.25);
		assertEquals(List.of(List.of("Test Rule", RULE, "Check Passed", "")), runModelChecks());
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// the dialog waits until closed
	void aRuleOnATickedFieldStillFindsTheSliceInTheSavedAndOpenedModel(@TempDir Path dir) throws Exception {
		ScriptApi api = new ScriptApi();
		PyroMod pyMod = api.create(new String[0]).getMediator();
		pyMod.resetModel(true);
		// The rule as the check editor makes it from a ticked value cell: no slice shows flow vectors.
		ArrayList<ModelCheckFilter> filters = new ArrayList<>(List.of(
			FilterFactory.create(ModelCheck.Op.AND, "SLCF", "VECTOR", ModelCheck.Condition.EQ, Boolean.valueOf(true))));
		pyMod.getTaskManager().exec(new AddTask<>(pyMod.getModelCheckMgr(),
			new ModelCheck("No Vectors", "No vector slices", new ResultsEmptyCondition(), new RecordCheckDesc(filters))), "Add check");
		// Made with true where addTemperatureSlice passes false; this is the slice the rule is
		// expected to name.
		pyMod.getTaskManager().exec(new AddTask<>(pyMod.getSlcfList(),
			new PlanarSlice(PlanarSlice.Y, new UnitDouble(1.0, SI.METER), Quantity.TEMPERATURE.create(), true, false, "Flow")), "Add slice");

		File file = dir.resolve("checks.psm").toFile();
		// Written, cleared and opened again, so the rule's filter has to survive the saved file.
		ScriptApiTest.writeModel(pyMod, file);
		pyMod.resetModel(true);
		api.open(pyMod, file.getPath());

		assertEquals(List.of(List.of("No Vectors", "No vector slices", "Check Failed", "Flow")),
			runModelChecks().stream().filter(row -> row.get(0).equals("No Vectors")).collect(Collectors.toList()));
	}

	private static void addTemperatureSlice(PyroMod pyMod, String name, double y) {
		PlanarSlice slice = new PlanarSlice(PlanarSlice.Y, new UnitDouble(y, SI.METER), Quantity.TEMPERATURE.create(), false, false, name);
		pyMod.getTaskManager().exec(new AddTask<>(pyMod.getSlcfList(), slice), "Add slice");
	}

	/** Runs the menu's action, reads the rows of the report it shows, then closes the dialog. */
	private static List<List<Object>> runModelChecks() throws Exception {
		// Queued, because the report dialog is modal and would block invokeAndWait.
		EventQueue.invokeLater(() -> Actions.RUN_MODEL_CHECKS_ACTION.actionPerformed(null));
		List<List<Object>> rows = new ArrayList<>();
		// Polls until a showing report gives rows; a report with no rows would loop until the
		// timeout.
		while (rows.isEmpty()) {
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					JTable table = w instanceof RunModelCheckDlg && w.isShowing() ? find((Container) w, JTable.class) : null;
					if (table == null)
						continue;
					for (int r = 0; r < table.getRowCount(); r++) {
						List<Object> row = new ArrayList<>();
						for (int c = 0; c < table.getColumnCount(); c++)
							row.add(table.getValueAt(r, c));
						rows.add(row);
					}
					// Disposed in the same event-thread step in which it is read, so the next poll
					// does not read it again and the modal loop ends.
					w.dispose();
				}
			});
		}
		return rows;
	}

	/**
	 * The first match, depth-first.
	 */
	private static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
