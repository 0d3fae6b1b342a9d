/*
 * Checks that FDS input text becomes the expected model objects, warnings, kept records and
 * errors, and that an exported model reads back with the same objects. Text reaches the parser in
 * two ways. importFile writes it to a temporary file and reads it through the application's shared
 * PyroMod, after resetting that model. parse hands a string straight to a version 6 parser that
 * fills a fresh PyroMod. The round-trip checks then export the shared model with app.writeFDSFile
 * and parse the result into a new PyroMod. Every importFile or export call relies on createApp
 * having run first, because they all work on one model held by app.
 */
package eltabex.io.fds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.Grid;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.ramp.Ramp;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;

/**
 * Import of FDS 6 input: PyroMod.readFDS6File, the reader that the Import FDS action
 * (ImportFDSFile) runs for "FDS6", and the FDS6Parser under it.
 */
class FDSImportTest {

	/**
	 * Created once for the whole class; importFile and the export checks all act on its single
	 * mediator model, so each import must reset that model first.
	 */
	private static EltaBex app;

	/**
	 * Cell count is 10×20×30 = 6000, and T_END=30 s is 0.5 min. The two RAMP lines share one ID,
	 * and the OBST names control C1 before the CTRL record defines it. The trailing empty string
	 * makes the text end with a newline after &TAIL.
	 */
	static final String ROOM = String.join("\n",
		"&HEAD CHID='room', TITLE='Small room' /",
		"&TIME T_END=30.0 /",
		"&DUMP DT_DEVC=2.0 /",
		"&MESH ID='M1', IJK=10,20,30, XB=0.0,1.0,0.0,2.0,0.0,3.0 /",
		"&RAMP ID='FIRE_RAMP', T=0.0, F=0.0 /",
		"&RAMP ID='FIRE_RAMP', T=10.0, F=1.0 /",
		"&SURF ID='FIRE', HRRPUA=500.0, RAMP_Q='FIRE_RAMP', COLOR='RED' /",
		"&SURF ID='WALL', COLOR='GRAY' /",
		"&OBST ID='Block', XB=0.2,0.4,0.5,0.9,0.0,1.5, SURF_ID='WALL', CTRL_ID='C1' /",
		"&VENT ID='Burner', XB=0.2,0.4,0.5,0.9,1.5,1.5, SURF_ID='FIRE' /",
		"&VENT ID='Door', XB=1.0,1.0,0.5,1.5,0.0,2.0, SURF_ID='OPEN' /",
		"&PROP ID='HD', QUANTITY='LINK TEMPERATURE', RTI=100.0, ACTIVATION_TEMPERATURE=74.0 /",
		"&DEVC ID='TC1', QUANTITY='TEMPERATURE', XYZ=0.5,1.0,2.5 /",
		"&DEVC ID='HD1', PROP_ID='HD', XYZ=0.5,1.5,2.9 /",
		"&DEVC ID='Clock', QUANTITY='TIME', XYZ=0,0,0, SETPOINT=20.0 /",
		"&CTRL ID='C1', FUNCTION_TYPE='ALL', INPUT_ID='HD1','Clock' /",
		"&TAIL /",
		"");

	@BeforeAll
	static void createApp() {
		// Empty arguments are enough to build the application whose mediator importFile uses.
		app = new ScriptApi().create(new String[0]);
	}

	/**
	 * Writes the text to dir/name, clears the shared model and then reads the file as FDS 6,
	 * returning that same model. The reset keeps objects from an earlier import from mixing into
	 * this one.
	 */
	static PyroMod importFile(Path dir, String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, text);
		PyroMod pyMod = app.getMediator();
		pyMod.resetModel(true);
		// ImportFDSFile asks for the FDS version in a dialog and, for FDS6, calls this.
		pyMod.readFDS6File(file.toString(), true);
		return pyMod;
	}

	/**
	 * Fills a new AABox with the node's bounds, so each call gets its own box to read.
	 */
	static AABox box(IGeomNode geom) {
		return geom.getBoundingBox(new AABox());
	}

	/**
	 * Orders the bounds as FDS XB (min x, max x, min y, max y, min z, max z), so assertions
	 * compare directly with the record's XB values. A point device gives a flat box:
	 * XYZ=0.5,1.0,2.5 becomes 0.5,0.5,1.0,1.0,2.5,2.5.
	 */
	static double[] xb(IGeomNode geom) {
		AABox b = box(geom);
		return new double[] { b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY(), b.getMinZ(), b.getMaxZ() };
	}

	@Test
	void importBuildsTheModelFromTheRecords(@TempDir Path dir) throws Exception {
		PyroMod pyMod = importFile(dir, "room.fds", ROOM);

		assertEquals("Small room", pyMod.getSimParams().getJobTitle());
		// T_END=30 s read in minutes gives 30/60 = 0.5.
		assertEquals(0.5, pyMod.getSimParams().getTime().getStopTime().getValue(NonSI.MINUTE), 1e-9);
		assertEquals(2.0, pyMod.getSimParams().getFileOutput().getDtDeviceFiles().getValue(SI.SECOND), 1e-9);

		Grid mesh = pyMod.getGridManager().find("M1", Grid.class, true);
		assertNotNull(mesh);
		// The XB maximum y of 2.0 m read in millimetres gives 2000, which checks the unit
		// conversion.
		assertEquals(2000.0, mesh.getMaxPoint().yu().getValue(SI.MILLI(SI.METER)), 1e-6);
		assertEquals(3.0, mesh.getMaxPoint().zu().getValue(SI.METER), 1e-9);
		assertEquals(10, mesh.getXDivisions().length);
		assertEquals(30, mesh.getZDivisions().length);
		// IJK=10,20,30 gives 10×20×30 = 6000 cells.
		assertEquals(6000, mesh.getNumCells());

		Surface fire = pyMod.getSurfaceMgr().find("FIRE", Surface.class, true);
		Surface wall = pyMod.getSurfaceMgr().find("WALL", Surface.class, true);
		BurnerSurfDesc burner = assertInstanceOf(BurnerSurfDesc.class, fire.getSurfDesc());
		assertEquals(500.0, burner.d_heatRelease.d_type.val.getValue(SIUS.unit(22)), 1e-9); // kW/m²
		// Both RAMP lines with ID FIRE_RAMP end up as one ramp holding two records, the one RAMP_Q
		// points to.
		Ramp ramp = assertInstanceOf(TimeFunction.Custom.class, burner.d_heatRelease.d_type.func).val;
		assertEquals(2, ramp.getRecords().size());

		Obstruction block = pyMod.getObstructions().find("Block", Obstruction.class, true);
		assertArrayEquals(new double[] { 0.2, 0.4, 0.5, 0.9, 0.0, 1.5 }, xb(block.getGeom()), 1e-9);
		// The block carries exactly the one surface named by SURF_ID.
		assertArrayEquals(new Surface[] { wall }, block.getSurfaces());

		Vent burnerVent = pyMod.getObstructions().find("Burner", Vent.class, true);
		assertSame(fire, burnerVent.getSurface());
		assertArrayEquals(new double[] { 0.2, 0.4, 0.5, 0.9, 1.5, 1.5 }, xb(burnerVent.getGeom()), 1e-9);
		Vent door = pyMod.getObstructions().find("Door", Vent.class, true);
		// No SURF record defines OPEN, yet the door's surface still has that name.
		assertEquals("OPEN", door.getSurface().getName());

		GasPointMeasurer tc = pyMod.getDevices().find("TC1", GasPointMeasurer.class, true);
		assertArrayEquals(new double[] { 0.5, 0.5, 1.0, 1.0, 2.5, 2.5 }, xb(tc.getGeom()), 1e-9);
		HeatDetector hd = pyMod.getDevices().find("HD1", HeatDetector.class, true);
		assertEquals(74.0, hd.getModel().getActivationTemp().getValue(SI.CELSIUS), 1e-9);
		// 74 °C + 273.15 = 347.15 K, so the activation temperature is stored as a temperature, not
		// a bare number.
		assertEquals(347.15, hd.getModel().getActivationTemp().getValue(SI.KELVIN), 1e-9);
		assertEquals(2.9, box(hd.getGeom()).getMaxZ(), 1e-9);
		Timer clock = pyMod.getDevices().find("Clock", Timer.class, true);
		assertEquals(20.0, clock.getAlarmInfo().setpoint.getValue(SI.SECOND), 1e-9);
		// The control exists even though the OBST record referred to it before its CTRL record
		// appeared.
		assertNotNull(pyMod.getControls().get("C1"));
		// An empty string means every record in ROOM was turned into model objects, with none left
		// over.
		assertEquals("", pyMod.getUnprocessedRecords());
	}

	/**
	 * Skips the file and the reset: the version 6 parser fills dest directly and returns the
	 * warnings and unparsed records.
	 */
	static FDSParseResult parse(PyroMod dest, String text) throws Exception {
		return FDS.newParser(6).parseBuffer(text, dest);
	}

	static final String MESH = "&MESH ID='M1', IJK=10,10,10, XB=0,1,0,1,0,1 /\n";

	@Test
	void unknownRecordsAndFieldsAreWarnedAboutAndKept() throws Exception {
		PyroMod dest = new PyroMod();
		FDSParseResult result = parse(dest, MESH
				+ "&OBST ID='B1', XB=0,1,0,1,0,1, FOO=3 /\n"
				+ "&OBST ID='B2', XB=0,1,0,1,0,1, BNDF_FACE(1)=T /\n"
				+ "&ZZZZ A=1, B='x' / kept\n"
				+ "&DEVC ID='D1', QUANTITY='NOT A QUANTITY', XYZ=0.5,0.5,0.5 /\n"
				+ "&TAIL /\n");

		List<String> got = new ArrayList<>();
		// Pairs each warning's reported input line with its message so the whole report compares
		// as one list.
		for (FDSParseWarning w : result.warningReport.getWarnings())
			got.add(w.getWarningInfo(FDSParseWarning.WARNINGINFO_LINE_NUMBER) + ": " + w.getWarning());
		assertEquals(List.of(
				"2: Unknown property, FOO, for record OBST.",
				"4: ZZZZ records are not yet supported.",
				"5: Unknown quantity: NOT A QUANTITY",
				"3: These fields are not yet supported: BNDF_FACE"), got);
		// The first warning keeps its record's text as written, without the newline.
		FDSParseWarning first = result.warningReport.getWarnings().iterator().next();
		assertEquals("&OBST ID='B1', XB=0,1,0,1,0,1, FOO=3 /",
				first.getWarningInfo(FDSParseWarning.WARNINGINFO_RECORD_TEXT));

		// The objects are still imported; the unknown record and device go to the additional records.
		assertNotNull(dest.getObstructions().find("B1", Obstruction.class, true));
		assertNotNull(dest.getObstructions().find("B2", Obstruction.class, true));
		// Two records are left unparsed: the unknown ZZZZ record and the device whose quantity is
		// unknown.
		assertEquals(2, result.unparsedRecords.size());
		// The kept record is written back out, not copied: the space before '/' is gone, while the
		// text after '/' stays.
		assertTrue(dest.getUnprocessedRecords().startsWith("&ZZZZ A=1, B='x'/ kept"), dest.getUnprocessedRecords());
		assertTrue(dest.getUnprocessedRecords().contains("&DEVC ID='D1', QUANTITY='NOT A QUANTITY'"));
	}

	@Test
	void aWarningAfterAnIndentedRecordGivesItsOwnLine() throws Exception {
		FDSParseResult result = parse(new PyroMod(), MESH
				+ "   &OBST ID='B1', XB=0,1,0,1,0,1 /\n"
				+ "&OBST ID='B2', XB=0,1,0,1,0,1, FOO=3 /\n"
				+ "&TAIL /\n");

		FDSParseWarning w = result.warningReport.getWarnings().iterator().next();
		assertEquals("3: Unknown property, FOO, for record OBST.",
				w.getWarningInfo(FDSParseWarning.WARNINGINFO_LINE_NUMBER) + ": " + w.getWarning());
	}

	@Test
	void textOutsideRecordsCommentsAndMultiLineRecords() throws Exception {
		PyroMod dest = new PyroMod();
		// Text before '&' on a line, a record after '!', lowercase names, a record spread over
		// lines with an inline comment, a missing ID, indexed XB parts and records after &TAIL all
		// appear here. Only Multi, the unnamed one and Parts become objects.
		FDSParseResult result = parse(dest, "Free text &OBST ID='InText', XB=0,1,0,1,0,1 /\n"
				+ "! &OBST ID='InComment', XB=0,1,0,1,0,1 /\n"
				+ MESH
				+ "&obst id='Multi',\n"
				+ "   XB=0.1,0.2,   ! inline comment\n"
				+ "      0.3,0.4,\n"
				+ "   0.5,0.6 / trailing text\n"
				+ "&OBST XB=0,1,0,1,0,1 / Named by comment\n"
				+ "&OBST ID='Parts', XB(1:2)=0.1,0.9, XB(3:4)=0.2,0.8, XB(5)=0.3, XB(6)=0.7 /\n"
				+ "&TAIL /\n"
				+ "&OBST ID='AfterTail', XB=0,1,0,1,0,1 /\n");

		// None of the ignored text produces a warning.
		assertTrue(result.warningReport.isEmpty());
		assertEquals("", dest.getUnprocessedRecords());
		List<String> names = new ArrayList<>();
		dest.getObstructions().flatten().forEach(o -> names.add(Util.getName(o)));
		// The OBST with no ID takes its name from the text after its closing '/'.
		assertEquals(List.of("Multi", "Named by comment", "Parts"), names);
		assertArrayEquals(new double[] { 0.1, 0.2, 0.3, 0.4, 0.5, 0.6 },
				xb(dest.getObstructions().find("Multi", Obstruction.class, true).getGeom()), 1e-9);
		// XB(1:2), XB(3:4), XB(5) and XB(6) fill the six bounds in turn, giving
		// 0.1,0.9,0.2,0.8,0.3,0.7.
		assertArrayEquals(new double[] { 0.1, 0.9, 0.2, 0.8, 0.3, 0.7 },
				xb(dest.getObstructions().find("Parts", Obstruction.class, true).getGeom()), 1e-9);
	}

	@Test
	void aBadRecordFailsTheImportAndLeavesTheModelAlone(@TempDir Path dir) throws Exception {
		PyroMod pyMod = importFile(dir, "good.fds", MESH + "&OBST ID='Kept', XB=0,1,0,1,0,1 /\n&TAIL /\n");
		String[][] cases = {
				// record text, error class, words the message holds
				{ "&OBST ID='B', XB=0,1,0,1,0,'a' /", "FDSParseException", "Line Number: 3", "'a'" },
				{ "&OBST ID='B', XB=0,1,0,1,0,1", "FDSParseException", "Line Number: 3", "closing '/'" },
				{ "&OBST ID='B', XB=0,1,0,1,0,1, SURF_ID='NOPE' /", "FDSRecordFormatException",
						"Invalid OBST record specified on line 3", "The SURF, NOPE, does not exist in the model." },
				{ "&DEVC ID='D', QUANTITY='TEMPERATURE', PROP_ID='NOPROP', XYZ=0.5,0.5,0.5 /",
						"FDSRecordFormatException", "on line 3", "PROP record, NOPROP, could not be found." },
		};
		// Each pass overwrites the same bad.fds and reads it into the model that already holds
		// Kept, with no reset in between.
		for (String[] c : cases) {
			Path file = dir.resolve("bad.fds");
			Files.writeString(file, "&HEAD CHID='bad' /\n" + MESH + c[0] + "\n&TAIL /\n");
			Exception e = assertThrows(Exception.class, () -> pyMod.readFDS6File(file.toString(), true), c[0]);
			assertEquals(c[1], e.getClass().getSimpleName(), c[0]);
			assertTrue(e.getMessage().contains(c[2]) && e.getMessage().contains(c[3]), e.getMessage());
			// A failed read leaves the earlier import in place: Kept is still there and B was
			// never added.
			assertNotNull(pyMod.getObstructions().find("Kept", Obstruction.class, true), c[0]);
			assertNull(pyMod.getObstructions().find("B", Obstruction.class, true), c[0]);
		}
	}

	@Test
	void meshTransformWithPiecesOfOneAndAHalfCellsImports() throws Exception {
		PyroMod dest = new PyroMod();
		// Twelve cells across 8 m, then TRNX points at 1 to 7 m mapped to themselves. These cut
		// the span into eight 1 m pieces of 12/8 = 1.5 cells each, so no piece holds a whole
		// number of cells.
		StringBuilder text = new StringBuilder("&MESH ID='T', IJK=12,1,1, XB=0,8,0,1,0,1 /\n");
		for (int cc = 1; cc <= 7; cc++)
			text.append("&TRNX CC=" + cc + ", PC=" + cc + ", MESH_NUMBER=1 /\n");
		parse(dest, text + "&TAIL /\n");

		Grid mesh = dest.getGridManager().find("T", Grid.class, true);
		assertEquals(12, mesh.getXDivisions().length);
		double width = 0;
		for (UnitDouble div : mesh.getXDivisions())
			width += div.getValue(SI.METER);
		// Adding up all twelve division widths must give back the full 8 m from XB.
		assertEquals(8.0, width, 1e-9);
	}

	@Test
	void aFailedParseLeavesTheModelListening() throws Exception {
		PyroMod dest = new PyroMod();
		// The unknown SURF_ID makes parse throw partway through the records.
		assertThrows(FDSRecordFormatException.class, () -> parse(dest,
				MESH + "&OBST ID='B', XB=0,1,0,1,0,1, SURF_ID='NOPE' /\n&TAIL /\n"));
		// The model must still be listening after the exception, not left in the state it was in
		// during parsing.
		assertTrue(dest.isListening());
	}

	@Test
	void aDeadbandControlWithoutSetpointIsKeptAsAdditionalRecord() throws Exception {
		PyroMod dest = new PyroMod();
		// The DEADBAND control has no SETPOINT, so it is kept as text rather than built into the
		// model.
		parse(dest, MESH + "&DEVC ID='TC1', QUANTITY='TEMPERATURE', XYZ=0.5,0.5,0.5 /\n"
				+ "&CTRL ID='DB', FUNCTION_TYPE='DEADBAND', INPUT_ID='TC1', ON_BOUND='UPPER' /\n&TAIL /\n");
		assertTrue(dest.getUnprocessedRecords().contains("&CTRL ID='DB'"), dest.getUnprocessedRecords());
	}

	@Test
	void exportedModelImportsAgainWithTheSameObjects(@TempDir Path dir) throws Exception {
		PyroMod pyMod = importFile(dir, "room.fds", ROOM);
		Path out = dir.resolve("exported.fds");
		// Exports the shared model, which importFile has just filled from ROOM.
		assertTrue(app.writeFDSFile(out.toFile(), true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
		String exported = Files.readString(out);

		PyroMod again = new PyroMod();
		// Reads the exported file into a fresh model, so any object found below came from the
		// exported text alone.
		FDSParseResult result = FDS.newParser(6).parseFile(out.toString(), again);
		assertTrue(result.warningReport.isEmpty(), exported);
		assertEquals("", again.getUnprocessedRecords());

		Grid mesh = again.getGridManager().find("M1", Grid.class, true);
		assertEquals(6000, mesh.getNumCells());
		// Read here in metres; the first import read the same bound as 2000 mm.
		assertEquals(2.0, mesh.getMaxPoint().yu().getValue(SI.METER), 1e-9);
		Obstruction block = again.getObstructions().find("Block", Obstruction.class, true);
		assertArrayEquals(new double[] { 0.2, 0.4, 0.5, 0.9, 0.0, 1.5 }, xb(block.getGeom()), 1e-9);
		assertEquals("WALL", block.getSurfaces()[0].getName());
		Vent burnerVent = again.getObstructions().find("Burner", Vent.class, true);
		assertEquals("FIRE", burnerVent.getSurface().getName());
		BurnerSurfDesc burner = (BurnerSurfDesc) burnerVent.getSurface().getSurfDesc();
		assertEquals(500.0, burner.d_heatRelease.d_type.val.getValue(SIUS.unit(22)), 1e-9);
		assertEquals("OPEN", again.getObstructions().find("Door", Vent.class, true).getSurface().getName());
		assertArrayEquals(new double[] { 0.5, 0.5, 1.0, 1.0, 2.5, 2.5 },
				xb(again.getDevices().find("TC1", GasPointMeasurer.class, true).getGeom()), 1e-9);
		assertEquals(74.0, again.getDevices().find("HD1", HeatDetector.class, true).getModel()
				.getActivationTemp().getValue(SI.CELSIUS), 1e-9);
		assertNotNull(again.getControls().get("C1"));
		// Read here in seconds, while the first import read the same stop time as 0.5 min.
		assertEquals(30.0, again.getSimParams().getTime().getStopTime().getValue(SI.SECOND), 1e-9);
		assertEquals(2.0, again.getSimParams().getFileOutput().getDtDeviceFiles().getValue(SI.SECOND), 1e-9);
	}

	@Test
	void burnerTemperatureSettingsAndTheirRampAreExportedOnce(@TempDir Path dir) throws Exception {
		// The temperature ramp is defined as TR, but the export is expected to write it under an
		// ID built from the surface, FIRE_RAMP_T.
		importFile(dir, "burner.fds", MESH + "&RAMP ID='TR', T=0.0, F=0.0 /\n&RAMP ID='TR', T=10.0, F=1.0 /\n"
				+ "&SURF ID='FIRE', HRRPUA=500, TMP_FRONT=500, RAMP_T='TR', EMISSIVITY=0.5 /\n"
				+ "&VENT ID='B', XB=0.2,0.4,0.2,0.4,0,0, SURF_ID='FIRE' /\n&TAIL /\n");
		Path out = dir.resolve("exported.fds");
		assertTrue(app.writeFDSFile(out.toFile(), true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
		String exported = Files.readString(out);

		for (String text : new String[] { "TMP_FRONT=500.0", "RAMP_T='FIRE_RAMP_T'", "EMISSIVITY=0.5",
				"&RAMP ID='FIRE_RAMP_T', T=0.0, F=0.0", "&RAMP ID='FIRE_RAMP_T', T=10.0, F=1.0" })
			assertEquals(1, exported.split(java.util.regex.Pattern.quote(text), -1).length - 1, text + " in\n" + exported);
	}

	@Test
	void fds5MaterialsThatNameOneLaterResidueBothGetIt() throws Exception {
		// ImportFDSFile reads FDS5 input into the 2012 model with its FDS5Parser, then converts it.
		eltabex.legacy_2012_1.PyroMod old = new eltabex.legacy_2012_1.PyroMod(true);
		new eltabex.legacy_2012_1.io.fds.v5.parsers.FDS5Parser().parseBuffer(
				"&MATL ID='WOOD', N_REACTIONS=1, REFERENCE_TEMPERATURE=300, NU_RESIDUE=0.2, RESIDUE='CHAR' /\n"
				+ "&MATL ID='CARDBOARD', N_REACTIONS=1, REFERENCE_TEMPERATURE=300, NU_RESIDUE=0.1, RESIDUE='CHAR' /\n"
				+ "&MATL ID='CHAR', DENSITY=100.0 /\n&TAIL /\n", old);

		eltabex.legacy_2012_1.domain.boundcond.mat.Material charMat = old.getMaterialMgr().get("CHAR");
		// assertSame requires each first reaction's residue to be the very CHAR instance held by
		// the material manager, not a copy.
		for (String id : new String[] { "WOOD", "CARDBOARD" })
			assertSame(charMat, old.getMaterialMgr().get(id).getPyrolysis().getReactions().iterator().next()
					.d_byproducts.getResidue(), id);
	}

	@Test
	void fds7KillControlRepeatedWithTheSameIdGivesOneDevice() throws Exception {
		PyroMod dest = new PyroMod();
		// The identical KILL control is added twice, and the FDS 7 parser must still produce a
		// single K1 device.
		String kill = "&CTRL ID='K1', FUNCTION_TYPE='KILL', INPUT_ID='Clock' /\n";
		FDS.newParser(7).parseBuffer(MESH + "&DEVC ID='Clock', QUANTITY='TIME', XYZ=0,0,0, SETPOINT=20.0 /\n"
				+ kill + kill + "&TAIL /\n", dest);
		assertEquals(1, dest.getDevices().findAll("K1", KillDevice.class, true).size());
	}

	@Test
	void surfaceIntegralsReadBackAsTheStatisticTheyWereWrittenFrom(@TempDir Path dir) throws Exception {
		// The two devices differ only in their XB. Flat spans zero height (z 0 to 0), while Box
		// has volume.
		importFile(dir, "stat.fds", MESH + "&DEVC ID='Flat_SURFACE INTEGRAL', QUANTITY='BURNING RATE', "
				+ "SPATIAL_STATISTIC='SURFACE INTEGRAL', XB=0,1,0,1,0,0 /\n"
				+ "&DEVC ID='Box_SURFACE INTEGRAL', QUANTITY='BURNING RATE', "
				+ "SPATIAL_STATISTIC='SURFACE INTEGRAL', XB=0,1,0,1,0,1 /\n&TAIL /\n");
		Path out = dir.resolve("exported.fds");
		assertTrue(app.writeFDSFile(out.toFile(), true, FDSRenderer.RENDER_ORIGIN.DEFAULT));

		// The same exported file is read with both parser versions, and each must give the same
		// statistics.
		for (int version : new int[] { 6, 7 }) {
			PyroMod again = new PyroMod();
			FDS.newParser(version).parseFile(out.toString(), again);
			// The statistic is found under the ID's part before _SURFACE INTEGRAL. The flat XB
			// maps back to STAT_SURFACE_INTEGRAL and the box XB to STAT_SURFACE_INTEGRAL_VOL.
			assertEquals(Set.of(QuantityOutput.STAT_SURFACE_INTEGRAL),
					again.getMsrStatMgr().find("Flat", SolidMsrStat.class, true).getStats(), "FDS " + version);
			assertEquals(Set.of(QuantityOutput.STAT_SURFACE_INTEGRAL_VOL),
					again.getMsrStatMgr().find("Box", SolidMsrStat.class, true).getStats(), "FDS " + version);
		}
	}

	@Test
	void aMaterialWhoseTwoReactionsLeaveOneResidueImports() throws Exception {
		PyroMod dest = new PyroMod();
		// MATL_ID(1:2,1) and NU_MATL(1:2,1) give both reactions the residue CHAR, with yields 0.2
		// and 0.1.
		parse(dest, "&MATL ID='WOOD', DENSITY=400, N_REACTIONS=2, REFERENCE_TEMPERATURE=300,350,"
				+ " MATL_ID(1:2,1)='CHAR','CHAR', NU_MATL(1:2,1)=0.2,0.1 /\n&MATL ID='CHAR', DENSITY=100 /\n&TAIL /\n");
		assertTrue(dest.getMaterialMgr().find("WOOD", eltabex.domain.boundcond.mat.Material.class, true).hasValidResidues());

		// The FDS5 reader of ImportFDSFile checks the 2012 model's materials in the same way.
		eltabex.legacy_2012_1.PyroMod old = new eltabex.legacy_2012_1.PyroMod(true);
		// States the same two reactions in FDS 5 form, with NU_RESIDUE and RESIDUE lists, for the
		// 2012 model.
		new eltabex.legacy_2012_1.io.fds.v5.parsers.FDS5Parser().parseBuffer(
				"&MATL ID='WOOD', N_REACTIONS=2, REFERENCE_TEMPERATURE=300,350, NU_RESIDUE=0.2,0.1, RESIDUE='CHAR','CHAR' /\n"
				+ "&MATL ID='CHAR', DENSITY=100.0 /\n&TAIL /\n", old);
		assertTrue(old.getMaterialMgr().get("WOOD").hasValidResidues());
	}
}
