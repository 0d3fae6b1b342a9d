package eltabex.gui.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.Grid;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.DialogDriver;
import eltabex.io.fds.FDSRenderer;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The Output menu's requests as its dialogs save them and as the FDS export writes them: boundary
 * quantities, Plot3D, HVAC output lists, 2D and 3D slices, isosurfaces, solid profiles, and
 * statistics.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// a message box would block
class OutputRequestsTest {

	@TempDir Path dir;
	private EltaBex app;
	private PyroMod pyMod;
	private JMenu output;

	@BeforeEach
	void newModel() {
		app = new ScriptApi().create(new String[0]);
		pyMod = app.getMediator();
		pyMod.resetModel(true);
		// 8 cells on each 4 m side gives cubic cells of 0.5 m.
		pyMod.getTaskManager().exec(new AddTask<Grid>(pyMod.getGridManager(),
				new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 4, 4, SI.METER), 8, 8, 8)), "Add mesh");
		// The menu is built from this app, so its entries open dialogs on this model.
		output = app.createOutputMenu();
	}

	@Test
	void boundaryQuantitiesWithTheGaugeHeatFluxProp() throws Exception {
		DialogDriver.ok(DialogDriver.entry(output, "Boundary Quantities..."), BoundariesDlg.class, dlg -> {
			tick(dlg.getQuantitiesTable(), true, "Wall Temperature", "Gauge Heat Flux");
			// the emissivity field comes after the velocity and gauge temperature ones
			valueFields(dlg).get(2).setValue(0.8);
		});

		String fds = export();
		assertTrue(fds.contains("&BNDF QUANTITY='WALL TEMPERATURE'/"), fds);
		// Only the gauge heat flux refers to the PROP record that holds the emissivity of 0.8 set
		// above.
		assertTrue(fds.contains("&BNDF QUANTITY='GAUGE HEAT FLUX', PROP_ID='BNDF_PROP'/"), fds);
		assertTrue(fds.contains("&PROP GAUGE_EMISSIVITY=0.8, ID='BNDF_PROP'/"), fds);
	}

	@Test
	void plot3dTakesAtMostFiveQuantities() throws Exception {
		Plot3dDlg dlg = DialogDriver.open(DialogDriver.entry(output, "Plot3D Data..."), Plot3dDlg.class);
		// a new model holds FDS's five; a sixth is refused
		DialogDriver.onEdt(() -> {
			DialogDriver.find(dlg, guiCheckBox.class).setSelected(true);
			tick(dlg.getQuantitiesTable(), true, "Density");
		});
		// The refused OK leaves the dialog open and returns its message, so the selection can be
		// corrected and OK tried again.
		assertEquals("Please choose no more than 5 quantities.", DialogDriver.okRefused(dlg));
		// Unticking one brings the count back to five, which OK accepts.
		DialogDriver.onEdt(() -> tick(dlg.getQuantitiesTable(), false, "Heat Release Rate per Unit Volume"));
		DialogDriver.ok(dlg);

		String fds = export();
		// the velocity components keep FDS's places 2 to 4
		assertTrue(fds.contains("PLOT3D_QUANTITY='DENSITY','U-VELOCITY','V-VELOCITY','W-VELOCITY','TEMPERATURE'/"), fds);
		// No interval is set in the dialog here, so 10.0 comes from the dialog or model as it
		// stands.
		assertTrue(fds.contains("DT_PL3D=10.0"), fds);
	}

	@Test
	void hvacOutputListsAndTheirInterval() throws Exception {
		DialogDriver.ok(DialogDriver.entry(output, "HVAC Output..."), HvacOutputDlg.class, dlg -> {
			DialogDriver.find(dlg, guiCheckBox.class).setSelected(true);
			tick(dlg.getQuantitiesTableTop(), true, "Pressure of a Node", "Temperature of the Flow through a Node");
			tick(dlg.getQuantitiesTableBot(), true, "Velocity of a Duct");
			// The first value field is the interval: 2 s is written as DT_HVAC=2.0.
			valueFields(dlg).get(0).setValue(new UnitDouble(2, SI.SECOND));
		});

		String fds = export();
		assertTrue(fds.contains("&HVAC TYPE_ID='NODE QUANTITY LIST', QUANTITY='NODE PRESSURE','NODE TEMPERATURE'/"), fds);
		assertTrue(fds.contains("&HVAC TYPE_ID='DUCT QUANTITY LIST', QUANTITY='DUCT VELOCITY'/"), fds);
		assertTrue(fds.contains("DT_HVAC=2.0"), fds);
	}

	@Test
	void planarAndVolumeSlices() throws Exception {
		DialogDriver.ok(DialogDriver.entry(output, "2D Slices..."), SlcfDialog.class,
				dlg -> row(dlg, "Mid", "Y", m(1.5), Quantity.TEMPERATURE.create(), "YES", "NO"));
		DialogDriver.ok(DialogDriver.entry(output, "3D Slices..."), Slcf3dDialog.class,
				dlg -> row(dlg, "Box", m(0), m(2), m(0), m(4), m(1), m(3), Quantity.TEMPERATURE.create(), "NO", "YES"));

		String fds = export();
		assertTrue(fds.contains("&SLCF QUANTITY='TEMPERATURE', VECTOR=.TRUE., ID='Mid', PBY=1.5/"), fds);
		assertTrue(fds.contains("&SLCF QUANTITY='TEMPERATURE', CELL_CENTERED=.TRUE., ID='Box', XB=0.0,2.0,0.0,4.0,1.0,3.0/"), fds);
	}

	@Test
	void isosurfaceContoursAreWrittenInSI() throws Exception {
		DialogDriver.ok(DialogDriver.entry(output, "Isosurfaces..."), IsofDialog.class, dlg -> {
			TableModel table = DialogDriver.find(dlg, guiTable.class).getModel();
			// entering contour values ticks the quantity
			table.setValueAt(List.of(new UnitDouble(100, SI.CELSIUS), new UnitDouble(573.15, SI.KELVIN)), rowOf(table, "Temperature"), 2);
		});

		String fds = export();
		assertTrue(fds.contains("&ISOF QUANTITY='TEMPERATURE', VALUE=100.0,300.0/"), fds);
	}

	@Test
	void solidProfiles() throws Exception {
		DialogDriver.ok(DialogDriver.entry(output, "Edit Solid Profiles..."), ProfListDlg.class,
				dlg -> row(dlg, "Wall", 0.0, 1.5, 2.0, "X+", Quantity.TEMPERATURE.create()));

		String fds = export();
		assertTrue(fds.contains("&PROF ID='Wall', XYZ=0.0,1.5,2.0, IOR=1, QUANTITY='TEMPERATURE'/"), fds);
	}

	/** Statistics come from FDS input files (the dialog edits and deletes them); one per chosen statistic. */
	@Test
	void statisticsGiveOneDeviceEach() throws Exception {
		// The set holds two chosen statistics, giving the two DEVC records below, each named Room_
		// followed by its statistic.
		pyMod.getTaskManager().exec(new AddTask<IMeasurementStat>(pyMod.getMsrStatMgr(), new GasMsrStat("Room",
				Quantity.TEMPERATURE.create(), new AABoxGeom(new Point3d(0, 0, 0), new Point3d(4, 4, 2)), Set.of(131072L, 262144L))),
				"Add statistic");

		String fds = export();
		// XB is the box from (0, 0, 0) to (4, 4, 2), listed as min and max on each axis.
		assertTrue(fds.contains("&DEVC ID='Room_MAX', QUANTITY='TEMPERATURE', SPATIAL_STATISTIC='MAX', XB=0.0,4.0,0.0,4.0,0.0,2.0/"), fds);
		assertTrue(fds.contains("&DEVC ID='Room_MEAN', QUANTITY='TEMPERATURE', SPATIAL_STATISTIC='MEAN', XB=0.0,4.0,0.0,4.0,0.0,2.0/"), fds);
	}

	// --- the dialogs' fields

	/** Ticks or unticks the rows of these quantities, as named in the table. */
	private static void tick(guiTable table, boolean on, String... quantities) {
		for (String q : quantities)
			table.getModel().setValueAt(on, rowOf(table.getModel(), q), 0);
	}

	private static int rowOf(TableModel table, String quantity) {
		for (int row = 0; row < table.getRowCount(); ++row)
			if (quantity.equals(String.valueOf(table.getValueAt(row, 1))))
				return row;
		// A missing quantity fails the test with its name.
		throw new AssertionError(quantity);
	}

	/** Fills in the first row of the dialog's table. */
	private static void row(Container dlg, Object... values) {
		TableModel table = DialogDriver.find(dlg, guiTable.class).getModel();
		// Values go in column order from column 0, all in row 0.
		for (int col = 0; col < values.length; ++col)
			table.setValueAt(values[col], 0, col);
	}

	@SuppressWarnings("rawtypes")
	private static List<ValueField> valueFields(Container dlg) {
		return DialogDriver.all(dlg, ValueField.class);
	}

	private static UnitDouble m(double v) {
		return new UnitDouble(v, SI.METER);
	}

	/** Writes the model as File > Export > FDS does and joins multi-line records into one line. */
	private String export() throws Exception {
		File file = dir.resolve("model.fds").toFile();
		// writeFDSFile must report success before the file is read.
		assertTrue(app.writeFDSFile(file, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
		// A record split over lines, like "A=1,\n   B=2", becomes "A=1, B=2", so one contains call
		// can match a whole record.
		return Files.readString(file.toPath()).replaceAll(",\\s*\\n\\s*", ", ");
	}
}
