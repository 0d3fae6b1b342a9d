/*
 * Builds small models through the task manager, exports each one with writeFDSFile into a temp
 * folder, and reads the file back as lines to check the FDS namelist records. add sends meshes and
 * devices to their own managers and everything else to the obstruction list. export writes the
 * file and returns its lines. records, one and record pick record lines by type and ID, and nums
 * parses the numbers after a key. Setup swaps in a fixed scientific formatter and teardown puts
 * back the one from the preferences, so values can be compared as numbers. The helpers read one
 * record per line, so tests whose records run over several lines join those lines first.
 */
package eltabex.io.fds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.ScriptApi;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.unitsystem.SIUS;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** The "Export FDS file" path: EltaBex.writeFDSFile through FDS.newRenderer (the FDS 6 renderer). */
class FDSExportTest {

	/**
	 * A new folder for each test; export names the file after the CHID it is given.
	 */
	@TempDir Path dir;
	private EltaBex app;
	private PyroMod pyMod;
	/**
	 * The formatter in use before the test, which restoreFormatter puts back.
	 */
	private FDSRenderProps.IDecimalFormatter prefFormatter;

	@BeforeEach
	void newModel() {
		System.setProperty("minfds", "true");	// no date line, as the renderer allows
		app = new ScriptApi().create(new String[0]);
		pyMod = app.getMediator();
		pyMod.resetModel(true);
		// Eight significant digits whatever the preferences say, so that small offsets show.
		prefFormatter = app.getFDSRenderProps().getDecimalFormatter();
		app.getFDSRenderProps().setDecimalFormatter(new FDSRenderProps.ScientificFormatter());
	}

	@AfterEach
	void restoreFormatter() {
		app.getFDSRenderProps().setDecimalFormatter(prefFormatter);
	}

	@Test
	void exportWritesTheModelAsFdsRecords() throws Exception {
		// 4 m / 8, 2 m / 4 and 3 m / 6: 0.5 m cells, the mesh that most tests here use.
		add(new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6));
		add(obst("Block", new AABoxGeom(new Point3d(1, 0.5, 0), new Point3d(2, 1.5, 1))));
		add(vent("Door", (byte) 0, 4.0, 0, 0, 2, 3));
		add(devc("Temp1", 2, 1, 2.5));
		pyMod.getSimParams().getTime().setStopTime(new UnitDouble(60.0, SI.SECOND));

		List<String> lines = export("model");

		// The CHID is the name passed to export, "model".
		assertEquals(List.of("&HEAD CHID='model'/"), records(lines, "HEAD"));
		assertArrayEquals(new double[] { 60 }, nums(one(lines, "TIME"), "T_END"));
		String mesh = one(lines, "MESH");
		assertTrue(mesh.contains("ID='Mesh01'") && mesh.contains("IJK=8,4,6"), mesh);
		// XB gives the min and max per axis in x, y, z order, so corners (0,0,0) and (4,2,3)
		// become 0,4,0,2,0,3.
		assertArrayEquals(new double[] { 0, 4, 0, 2, 0, 3 }, nums(mesh, "XB"));
		String obst = one(lines, "OBST");
		assertTrue(obst.contains("ID='Block'") && obst.contains("SURF_ID='INERT'"), obst);
		assertArrayEquals(new double[] { 1, 2, 0.5, 1.5, 0, 1 }, nums(obst, "XB"));
		String vent = one(lines, "VENT");
		assertTrue(vent.contains("ID='Door'") && vent.contains("SURF_ID='OPEN'"), vent);
		// Plane 0 at 4.0 is the x = 4 face, so both x bounds are 4, and the rectangle's u and v
		// ranges become y 0..2 and z 0..3.
		assertArrayEquals(new double[] { 4, 4, 0, 2, 0, 3 }, nums(vent, "XB"));
		String devc = one(lines, "DEVC");
		assertTrue(devc.contains("ID='Temp1'") && devc.contains("QUANTITY='TEMPERATURE'"), devc);
		assertArrayEquals(new double[] { 2, 1, 2.5 }, nums(devc, "XYZ"));
		// Every record is closed, the file ends with TAIL, and unset parameters are left to FDS.
		lines.stream().filter(l -> l.startsWith("&")).forEach(l -> assertTrue(l.contains("/"), l));
		// reduce keeps the last element, so this is the last non-blank line of the file.
		assertEquals("&TAIL /", lines.stream().filter(l -> !l.isBlank()).reduce((a, b) -> b).get());
		assertFalse(String.join("\n", lines).contains("NEIGHBOR_SEPARATION_DISTANCE"));
	}

	@Test
	void disabledObjectsAndObjectsInDisabledGroupsAreNotWritten() throws Exception {
		add(new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6));
		Obstruction off = obst("Off", new AABoxGeom(new Point3d(1, 0, 0), new Point3d(2, 1, 1)));
		Composite<?> group = pyMod.getObstructions().newGroup("Group");
		// The group is added to the obstruction list like any other object; Off and the group are
		// disabled only after all the adds.
		add(obst("On", new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1))), off, group);
		// InGroup is added to the group itself, so it can only be written if its group is enabled.
		pyMod.getTaskManager().exec(new AddTask<>(group, obst("InGroup", new AABoxGeom(new Point3d(2, 0, 0), new Point3d(3, 1, 1)))), "Add");
		GasPointMeasurer devcOff = devc("DevcOff", 1, 1, 1);
		add(devcOff);
		off.setEnabled(false);
		group.setEnabled(false);
		devcOff.setEnabled(false);

		List<String> lines = export("disabled");

		List<String> obsts = records(lines, "OBST");
		// Off is disabled and InGroup's group is disabled, so only On remains.
		assertEquals(1, obsts.size(), obsts.toString());
		assertTrue(obsts.get(0).contains("ID='On'"));
		assertEquals(List.of(), records(lines, "DEVC"));
	}

	@Test
	void quotesInNamesAreDoubledAndDeviceIdsStayUnique() throws Exception {
		add(new Grid("Mesh 'A'", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6));
		add(obst("Bob's box", new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1))));
		add(devc("T'c", 1, 1, 1));
		add(devc("T'c", 2, 1, 1));

		List<String> lines = export("quotes");

		// Each single quote inside a name is doubled within the quoted value: Mesh 'A' becomes
		// 'Mesh ''A'''.
		assertTrue(one(lines, "MESH").contains("ID='Mesh ''A'''"));
		assertTrue(one(lines, "OBST").contains("ID='Bob''s box'"));
		List<String> devcs = records(lines, "DEVC");
		assertEquals(2, devcs.size());
		assertTrue(devcs.get(0).contains("ID='T''c'"), devcs.get(0));
		// The second T'c must be written under some other ID; the exact new name is not checked.
		assertFalse(devcs.get(1).contains("ID='T''c'"), "FDS needs unique DEVC IDs: " + devcs.get(1));
	}

	@Test
	void valuesSetInOtherUnitsAreWrittenInSI() throws Exception {
		// 10, 20 and 30 ft at 0.3048 m/ft give 3.048, 6.096 and 9.144 m, and 2 min gives 120 s.
		add(new Grid("Feet", new UnitPoint3D(0, 0, 0, NonSI.FOOT), new UnitPoint3D(10, 20, 30, NonSI.FOOT), 5, 10, 15));
		pyMod.getSimParams().getTime().setStopTime(new UnitDouble(2.0, NonSI.MINUTE));

		List<String> lines = export("units");

		assertArrayEquals(new double[] { 0, 3.048, 0, 6.096, 0, 9.144 }, nums(one(lines, "MESH"), "XB"), 1e-9);
		assertArrayEquals(new double[] { 120 }, nums(one(lines, "TIME"), "T_END"), 1e-9);
	}

	@Test
	void geometryOffTheMeshLinesIsSnappedToCells() throws Exception {
		// Mesh cells are 0.5 m. By default an axis-aligned box is written as it is, and any other
		// shape is rasterized into blocks of whole cells (those whose centre lies inside).
		add(new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6));
		add(obst("Box", new AABoxGeom(new Point3d(2.3, 0.2, 0), new Point3d(3.2, 0.9, 1.1))));
		Triangle base = new Triangle(new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(0, 2, 0));
		add(obst("Wedge", new ExtrudedPoly(base, new Vector3d(0, 0, 1))));
		// A vent within 1e-6 of a mesh face is moved onto it; one farther away stays.
		add(vent("Near", (byte) 0, 4.0000004, 0, 0, 2, 3));
		add(vent("Far", (byte) 2, 0.01, 0, 0, 1, 1));

		List<String> lines = export("snap");

		// The box lies off the 0.5 m lines on every axis, yet is written unchanged.
		assertArrayEquals(new double[] { 2.3, 3.2, 0.2, 0.9, 0, 1.1 }, nums(record(lines, "OBST", "Box"), "XB"));
		// Wedge rows are sorted by their y min because the order they are written in is not
		// checked. For the row y 0..0.5 (centres at y = 0.25), the centres x = 0.25 to 1.75 all
		// lie on or inside x + y = 2, giving x 0..2. Each row up loses one cell, so the rows end
		// at 2.0, 1.5, 1.0 and 0.5.
		List<double[]> wedge = records(lines, "OBST").stream().filter(l -> l.contains("ID='Wedge'"))
				.map(l -> nums(l, "XB")).sorted((a, b) -> Double.compare(a[2], b[2])).collect(Collectors.toList());
		assertEquals(4, wedge.size());
		assertArrayEquals(new double[] { 0, 2.0, 0, 0.5, 0, 1 }, wedge.get(0));
		assertArrayEquals(new double[] { 0, 1.5, 0.5, 1.0, 0, 1 }, wedge.get(1));
		assertArrayEquals(new double[] { 0, 1.0, 1.0, 1.5, 0, 1 }, wedge.get(2));
		assertArrayEquals(new double[] { 0, 0.5, 1.5, 2.0, 0, 1 }, wedge.get(3));
		assertArrayEquals(new double[] { 4, 4, 0, 2, 0, 3 }, nums(record(lines, "VENT", "Near"), "XB"));
		// Far sits 0.01 from the z = 0 face, well beyond 1e-6, so its z stays 0.01.
		assertArrayEquals(new double[] { 0, 1, 0, 1, 0.01, 0.01 }, nums(record(lines, "VENT", "Far"), "XB"));

		// With "rasterize aligned blocks" on, the box too is cut to whole cells.
		pyMod.setRastProps(new RasterizationOptions(true, true, true, true, false, false, true, true));
		lines = export("snapAligned");
		// Keeping the cells whose centres fall inside 2.3..3.2, 0.2..0.9, 0..1.1 keeps x centre
		// 2.75 only, y centres 0.25 and 0.75, and z centres 0.25 and 0.75. That gives 2.5..3.0,
		// 0..1.0 and 0..1.0.
		assertArrayEquals(new double[] { 2.5, 3.0, 0, 1.0, 0, 1.0 }, nums(record(lines, "OBST", "Box"), "XB"));
	}

	@Test
	void boxesInOneOfTwoMeshesAreWrittenOnce() throws Exception {
		add(new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6));
		add(new Grid("Mesh02", new UnitPoint3D(10, 0, 0, SI.METER), new UnitPoint3D(14, 2, 3, SI.METER), 8, 4, 6));
		// one object of two boxes, as a node with two parts
		add(new Obstruction("Pair", GeomNodeUtil.newNode(List.of(GeomNodeUtil.newNode(new AABoxGeom(new Point3d(1, 0.5, 0), new Point3d(2, 1.5, 1))),
				GeomNodeUtil.newNode(new AABoxGeom(new Point3d(3, 0.5, 0), new Point3d(3.5, 1.5, 1))))), new Surface[] { pyMod.getSurfaceMgr().get(PredefSurf.INERT) }));

		List<String> lines = export("twoMeshes");

		assertEquals(2, records(lines, "MESH").size());
		List<String> obsts = records(lines, "OBST");
		// Both boxes lie inside Mesh01 (x 0..4) and neither touches Mesh02, so each appears once,
		// in child order.
		assertEquals(2, obsts.size(), obsts.toString());
		assertArrayEquals(new double[] { 1, 2, 0.5, 1.5, 0, 1 }, nums(obsts.get(0), "XB"));
		assertArrayEquals(new double[] { 3, 3.5, 0.5, 1.5, 0, 1 }, nums(obsts.get(1), "XB"));
	}

	@Test
	void nonUniformMeshWritesTrnRecords() throws Exception {
		// The x widths 1+1+3+3+2 add up to the 10 m extent over five cells. y and z have two equal
		// 1 m cells each, so only x is stretched.
		UnitDouble[] dx = widths(1, 1, 3, 3, 2), dyz = widths(1, 1);
		add(new Grid("Stretched", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(10, 2, 2, SI.METER), dx, dyz, dyz));

		List<String> lines = export("trn");

		String mesh = one(lines, "MESH");
		assertTrue(mesh.contains("IJK=5,2,2") && mesh.contains("TRNX_ID='trnx'") && !mesh.contains("TRNY_ID"), mesh);
		List<String> trnx = records(lines, "TRNX");
		assertEquals(2, trnx.size());
		// Uniform position after the first two cells (4 m) maps to the real edge at 2 m, after four cells (8 m) to 8 m.
		assertArrayEquals(new double[] { 4, 2 }, new double[] { nums(trnx.get(0), "CC")[0], nums(trnx.get(0), "PC")[0] });
		assertArrayEquals(new double[] { 8, 8 }, new double[] { nums(trnx.get(1), "CC")[0], nums(trnx.get(1), "PC")[0] });
		// Equal y widths need no transformation, so no TRNY record is written.
		assertEquals(List.of(), records(lines, "TRNY"));
	}

	/** An obstruction written as FDS GEOM whose shape is a group: one GEOM per part, and a parent that lists them. */
	@Test
	void groupedGeometryIsWrittenAsGeomPartsOfOneParent() throws Exception {
		add(new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6));
		Obstruction pair = obst("Pair", GeomUtil.group(new AABoxGeom(new Point3d(1, 0.5, 0), new Point3d(2, 1.5, 1)),
				new AABoxGeom(new Point3d(3, 0.5, 0), new Point3d(3.5, 1.5, 1))));
		pair.setOptions(128, true);	// "Write as GEOM"
		add(pair);
		boolean geomPref = EltaBex.isFDSGeomEnabled();
		// The preference is global, so it is put back in finally even if the export throws.
		PyroPrefs.set(PyroPrefs.PROP_ENABLE_FDS_GEOM, true);
		List<String> geoms;
		try {
			pyMod.setRastProps(pyMod.getRastOptions().setFdsGeomEnabled(true));
			// GEOM records run over several lines; joining each line that ends in a comma to the
			// next makes one line per record for records and nums.
			geoms = records(Arrays.asList(String.join("\n", export("geom")).replaceAll(",\\s*\\n\\s*", ", ").split("\n")), "GEOM");
		} finally {
			PyroPrefs.set(PyroPrefs.PROP_ENABLE_FDS_GEOM, geomPref);
		}

		assertEquals(3, geoms.size(), geoms.toString());
		String parent = record(geoms, "GEOM", "Pair");
		// The parent names its parts by the obstruction's ID plus "_part" and "_part-2", and has
		// no vertices of its own.
		assertTrue(parent.contains("GEOM_IDS='Pair_part','Pair_part-2'") && !parent.contains("VERTS"), parent);
		// The largest vertex coordinate tells the parts apart: 2 for the first box (x max 2,
		// others at most 1.5), 3.5 for the second.
		assertEquals(2, Arrays.stream(nums(record(geoms, "GEOM", "Pair_part"), "VERTS")).max().getAsDouble());
		assertEquals(3.5, Arrays.stream(nums(record(geoms, "GEOM", "Pair_part-2"), "VERTS")).max().getAsDouble());
	}

	/** A wind force given as a time ramp: FDS scales FORCE_VECTOR by the ramp, so the ramped component is 1 Pa/m. */
	@Test
	void rampedWindForceActsThroughAUnitForceVector() throws Exception {
		add(new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6));
		// The force ramp goes from 0 at 0 s to 2 at 10 s.
		Ramp force = new Ramp(List.of(new Ramp.Entry(new UnitDouble(0, SI.SECOND), SIUS.newud(0.0, 92)),
				new Ramp.Entry(new UnitDouble(10, SI.SECOND), SIUS.newud(2.0, 92))), RampInputs.TIME, 92);
		pyMod.getSimParams().getWind().set(SimParams.Wind.FORCEX, Variant.ramp(force));

		List<String> lines = export("wind");

		String wind = one(lines, "WIND");
		assertArrayEquals(new double[] { 1, 0, 0 }, nums(wind, "FORCE_VECTOR"));
		// Takes the ramp ID that the WIND record refers to, so the RAMP lines can be matched to
		// it.
		String rampId = wind.replaceAll(".*RAMP_FVX_T='([^']*)'.*", "$1");
		List<String> ramps = records(lines, "RAMP");
		// Each ramp entry is its own RAMP line; the second entry, at 10 s, must carry the
		// referenced ID and F=2.
		assertEquals(2, ramps.size(), ramps.toString());
		assertTrue(ramps.get(1).contains("ID='" + rampId + "'"), ramps.toString());
		assertArrayEquals(new double[] { 2 }, nums(ramps.get(1), "F"));
	}

	/** Two particles of one name are written under two IDs; what refers to a particle must use the ID it is written under. */
	@Test
	void referencesToARenamedParticleUseItsWrittenId() throws Exception {
		add(new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6));
		for (int n = 1; n <= 2; n++) {
			// each particle, told apart by its sampling factor 10 * n, is used by cloud n and surface n
			Particle part = new Particle("Drop", Particle.Type.TRACER, new Output(10 * n), null);
			pyMod.getTaskManager().exec(new AddTask<>(pyMod.getPartList(), part), "Add");
			add(new PartCloud("Cloud" + n, part, new AABoxGeom(new Point3d(n, 0, 0), new Point3d(n + 1, 1, 1))));
			Surface spray = new Surface("Spray" + n, Color.RED, null, new ConstantTempSurfDesc(TempRegulation.newDefault(),
					new ParticleInjection(part, 1, null, new UnitDouble(0.01, SI.SECOND)), IGeometry.DEFAULT));
			pyMod.getTaskManager().exec(new AddTask<>(pyMod.getSurfaceMgr(), spray), "Add");
			add(new Vent("Nozzle" + n, spray, new AARectangle((byte) 2, 0, n, 0, n + 1, 1, false)));
		}

		// PART, INIT and SURF records can run over several lines, so lines ending in a comma are
		// joined first.
		List<String> lines = Arrays.asList(String.join("\n", export("particles")).replaceAll(",\\s*\\n\\s*", ", ").split("\n"));

		List<String> parts = records(lines, "PART");
		assertEquals(2, parts.size(), parts.toString());
		for (String part : parts) {
			// n is the digit in front of the 0 of SAMPLING_FACTOR (10 gives 1, 20 gives 2), which
			// ties a PART line to cloud n and surface n. The pattern needs a space before ID, so
			// keys such as PART_ID are not taken as the particle's own ID.
			String n = part.replaceAll(".*SAMPLING_FACTOR=(\\d)0.*", "$1"), partId = "PART_ID='" + part.replaceAll(".* ID='([^']*)'.*", "$1") + "'";
			assertTrue(record(lines, "INIT", "Cloud" + n).contains(partId), partId + " " + record(lines, "INIT", "Cloud" + n));
			assertTrue(record(lines, "SURF", "Spray" + n).contains(partId), partId + " " + record(lines, "SURF", "Spray" + n));
		}
	}

	// --- model building and output reading ---

	private void add(IPyroObject obj) {
		// Meshes and devices have their own managers; everything else, vents and particle clouds
		// included, goes to the obstruction list.
		if (obj instanceof Grid)
			pyMod.getTaskManager().exec(new AddTask<Grid>(pyMod.getGridManager(), (Grid) obj), "Add");
		else if (obj instanceof GasPointMeasurer)
			pyMod.getTaskManager().exec(new AddTask<>(pyMod.getDevices(), (GasPointMeasurer) obj), "Add");
		else
			pyMod.getTaskManager().exec(new AddTask<>(pyMod.getObstructions(), obj), "Add");
	}

	/**
	 * Adds in argument order, each through its own task.
	 */
	private void add(IPyroObject... objs) {
		for (IPyroObject obj : objs)
			add(obj);
	}

	/**
	 * Gives every face the model's INERT surface.
	 */
	private Obstruction obst(String name, IGeom geom) {
		return new Obstruction(name, GeomNodeUtil.newNode(geom), new Surface[] { pyMod.getSurfaceMgr().get(PredefSurf.INERT) });
	}

	/**
	 * plane picks the axis the rectangle faces; at is its position on that axis, and u and v span
	 * the other two axes in order.
	 */
	private Vent vent(String name, byte plane, double at, double minu, double minv, double maxu, double maxv) {
		return new Vent(name, pyMod.getSurfaceMgr().get(PredefSurf.OPEN), new AARectangle(plane, at, minu, minv, maxu, maxv, false));
	}

	private static GasPointMeasurer devc(String name, double x, double y, double z) {
		return new GasPointMeasurer(name, Quantity.TEMPERATURE.create(), new FreePointLoc(new Point(new Point3d(x, y, z))));
	}

	private static UnitDouble[] widths(double... w) {
		return Arrays.stream(w).mapToObj(v -> new UnitDouble(v, SI.METER)).toArray(UnitDouble[]::new);
	}

	/**
	 * writeFDSFile must report success before the file is read back; the file name becomes the
	 * CHID.
	 */
	private List<String> export(String chid) throws Exception {
		File file = dir.resolve(chid + ".fds").toFile();
		assertTrue(app.writeFDSFile(file, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
		return Files.readAllLines(file.toPath());
	}

	/**
	 * The trailing space after the type keeps "&TYPE" from also matching longer record names that
	 * begin with it.
	 */
	private static List<String> records(List<String> lines, String type) {
		return lines.stream().filter(l -> l.startsWith("&" + type + " ")).collect(Collectors.toList());
	}

	/**
	 * Fails unless exactly one record of the type exists, and names the records found when it
	 * fails.
	 */
	private static String one(List<String> lines, String type) {
		List<String> recs = records(lines, type);
		assertEquals(1, recs.size(), type + ": " + recs);
		return recs.get(0);
	}

	private static String record(List<String> lines, String type, String id) {
		// A match on ID='name' anywhere in the line would also catch keys that end in ID; the
		// assertion then finds more than one and fails instead of picking one.
		List<String> recs = records(lines, type).stream().filter(l -> l.contains("ID='" + id + "'")).collect(Collectors.toList());
		assertEquals(1, recs.size(), type + " " + id + ": " + recs);
		return recs.get(0);
	}

	/** The numbers of field {@code key} in a one-line record, e.g. XB=0.0,4.0,... */
	private static double[] nums(String rec, String key) {
		// The key must start the line or follow a space or comma. The lazy group stops at the next
		// ", KEY=" or at "/". From "XB=1.0,2.0,0.5,1.5,0.0,1.0, SURF_ID='INERT'/" it captures 1.0
		// to 1.0, and the character set also admits signs and exponents from the scientific
		// formatter.
		Matcher m = Pattern.compile("(?:^|[ ,])" + key + "=([-+0-9.Ee,\\s]+?)(?:,\\s*[A-Z_]+=|\\s*/)").matcher(rec);
		assertTrue(m.find(), key + " in " + rec);
		return Arrays.stream(m.group(1).split(",")).map(String::trim).mapToDouble(Double::parseDouble).toArray();
	}
	@Test
	void leaksBetweenTheSameZonesAddUpInTheirLeakArea() throws Exception {
		add(new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6));
		Zone room = new Zone("Room", new Point(new Point3d(1, 1, 1)));
		pyMod.getTaskManager().exec(new AddTask<>(pyMod.getZoneMgr(), room), "Add");
		Zone outer = pyMod.getZoneMgr().getOuter();
		// two leaks of one size (equal objects) and a third, all between the room and the outside
		pyMod.getTaskManager().exec(new AddTask<IBridgeObj>(pyMod.getBridges(), new Leak(room, outer, m2(0.1)),
				new Leak(outer, room, m2(0.1)), new Leak(room, outer, m2(0.2))), "Add");
		// All three leaks join the same pair of zones, whatever their direction, so the areas add
		// up: 0.1 + 0.1 + 0.2 = 0.4. The two equal leaks both count.
		assertArrayEquals(new double[] { 0.4 }, nums(one(export("zones"), "ZONE"), "LEAK_AREA"), 1e-9);
	}

	/**
	 * An area in square metres, for the leak constructors.
	 */
	private static UnitDouble m2(double area) {
		return new UnitDouble(area, SI.METER.pow(2));
	}
}
