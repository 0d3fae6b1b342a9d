package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.Floor;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.gui.ConvertCadLinesDlg;
import eltabex.io.STLReader;
import eltabex.mv.ModelView;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.cad.in.IGeomImportSession;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Import of geometry files as ImportAction does it, less its dialogs: STL files through the STL
 * options, STLReader and constructObjs; OBJ files through the CAD import wizard card,
 * CadImportUI.finalizeResult and convert. The dialogs' choices are given as the dialogs give them.
 */
class ImportActionTest {

	/** A tetrahedron with outward facets: (0,0,0), (1000,0,0), (0,2000,0), (0,0,500). */
	private static final double[][][] TETRA = {
		{ { 0, 0, 0 }, { 0, 2000, 0 }, { 1000, 0, 0 } },
		{ { 0, 0, 0 }, { 1000, 0, 0 }, { 0, 0, 500 } },
		{ { 0, 0, 0 }, { 0, 0, 500 }, { 0, 2000, 0 } },
		{ { 1000, 0, 0 }, { 0, 2000, 0 }, { 0, 0, 500 } } };

	/**
	 * Each test writes its files into its own temporary directory.
	 */
	@TempDir Path dir;
	private EltaBex app;
	private PyroMod pyMod;

	@BeforeEach
	void newModel() {
		app = new ScriptApi().create(new String[0]);
		pyMod = app.getMediator();
		pyMod.resetModel(true);
	}

	@Test
	void stlInMillimetresBecomesAFilledObstructionInMetres() throws Exception {
		File f = ascii("tetra.stl", "tetra", TETRA);

		// The STL options are built again for constructObjs with the same values, just as
		// getSTLOptions would give them twice.
		STLReader reader = new STLReader(f, readerOptions(stlOptions(SI.MILLI(SI.METER), "SOLID_OBSTRUCTION")));
		reader.read();
		assertEquals(STLReader.Type.ASCII, reader.getType());
		// Millimetres to metres: the tetrahedron's 1000 x 2000 x 500 mm becomes 1 x 2 x 0.5 m.
		List<IPyroObject> objs = constructObjs(reader.getName(), reader.getGeometry(), stlOptions(SI.MILLI(SI.METER), "SOLID_OBSTRUCTION"));
		assertEquals(1, objs.size());

		// the task importSTL runs on the event thread for one object
		IPyroObject obj = objs.get(0);
		// The task runs on the event thread, as it would from the menu. The select task goes first
		// and the add task is appended to it.
		EventQueue.invokeAndWait(() -> {
			CompositeTask ct = new SelectTask(pyMod, obj);
			ct.addTask(new AddTask<IPyroObject>(pyMod.getObstructions(), obj));
			pyMod.getTaskManager().exec(ct, "Import STL File", 2);
		});

		List<Obstruction> obsts = new ArrayList<>(pyMod.getObstructions().flatten(Obstruction.class));
		assertEquals(1, obsts.size());
		Obstruction obst = obsts.get(0);
		assertEquals("tetra", obst.getName());
		// The default surface comes from the options built by stlOptions.
		assertEquals(pyMod.getDefaultSurface(), obst.getSurfaces()[0]);
		assertBounds(obst.getBounds(), 0, 0, 0, 1, 2, 0.5);
	}

	@Test
	void binaryStlIsReadEvenWhenItsHeaderSaysSolid() throws Exception {
		// The header starts with "solid", as many exporters write it; the ASCII reader must
		// reject the file so that the binary reader takes it.
		File f = binary("tetra-bin.stl", "solid exported by a CAD program", TETRA);

		STLReader reader = new STLReader(f, readerOptions(stlOptions(NonSI.INCH, "SHELL_OBSTRUCTION")));
		reader.read();
		assertEquals(STLReader.Type.BINARY, reader.getType());
		// A binary file has no solid name, so constructObjs is given the file name instead.
		assertEquals("", reader.getName());
		List<? extends IGeom> geoms = reader.getGeometry();
		assertEquals(1, geoms.size());

		List<IPyroObject> objs = constructObjs("tetra-bin.stl", geoms, stlOptions(NonSI.INCH, "SHELL_OBSTRUCTION"));
		assertEquals(1, objs.size());
		// Inches to metres: 1000 in * 0.0254 = 25.4 m, and likewise for the other extents.
		assertBounds(((IPyroGeomSrc) objs.get(0)).getBounds(), 0, 0, 0, 1000 * 0.0254, 2000 * 0.0254, 500 * 0.0254);
	}

	@Test
	void malformedStlReportsTheLineOfTheError() throws Exception {
		File f = dir.resolve("bad.stl").toFile();
		Files.writeString(f.toPath(), "solid bad\n"
			+ "facet normal 0 0 -1\n"
			+ " outer loop\n"
			+ "  vertex 0 0 0\n"
			+ "  vertex 0 1 x\n"
			+ "  vertex 1 0 0\n"
			+ " endloop\n"
			+ "endfacet\n"
			+ "endsolid bad\n");
		STLReader reader = new STLReader(f, readerOptions(stlOptions(SI.METER, "SOLID_OBSTRUCTION")));
		IOException e = assertThrows(IOException.class, reader::read);
		assertTrue(e.getMessage().startsWith("Error on line 5:"), e.getMessage());

		// a missing keyword, and a file that is neither ASCII nor binary
		Files.writeString(f.toPath(), "solid bad\nfacet normal 0 0 1\n outer loop\n  vertex 0 0 0\n  vertex 0 1 0\n endloop\n");
		IOException e2 = assertThrows(IOException.class, new STLReader(f, readerOptions(stlOptions(SI.METER, "SOLID_OBSTRUCTION")))::read);
		assertTrue(e2.getMessage().startsWith("Error on line 6: Unexpected keyword, \"endloop\".  Expected \"vertex\"."), e2.getMessage());

		// Four bytes are too short for an ASCII solid and for the 84-byte binary header, so the
		// constructor itself throws, before read.
		Files.writeString(f.toPath(), "tiny");
		assertThrows(IOException.class, () -> new STLReader(f, readerOptions(stlOptions(SI.METER, "SOLID_OBSTRUCTION"))));
	}

	@Test
	void openStlIsNoFilledSolidButMakesAHollowObstruction() throws Exception {
		// Without its slanted facet the tetrahedron is open: a filled obstruction fails, which
		// makes importSTL offer the hollow one, and a hole fails too.
		double[][][] open = { TETRA[0], TETRA[1], TETRA[2] };
		File f = ascii("open.stl", "open", open);
		STLReader reader = new STLReader(f, readerOptions(stlOptions(SI.METER, "SOLID_OBSTRUCTION")));
		reader.read();
		List<? extends IGeom> geoms = reader.getGeometry();

		for (String type : new String[] { "SOLID_OBSTRUCTION", "HOLE" }) {
			// The method is invoked directly, without the unwrapping helper, so the wrapped cause
			// can be checked for its type.
			InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> constructObjsMethod().invoke(null, "open", geoms, stlOptions(SI.METER, type)), type);
			assertInstanceOf(NmtSolidUtil.ManifoldException.class, e.getCause(), type);
		}
		List<IPyroObject> shell = constructObjs("open", geoms, stlOptions(SI.METER, "SHELL_OBSTRUCTION"));
		assertEquals(1, shell.size());
		// The unit is metres here, so the bounds keep the file's raw numbers.
		assertBounds(((Obstruction) shell.get(0)).getBounds(), 0, 0, 0, 1000, 2000, 500);
	}

	@Test
	void objInMillimetresIsScaledRaisedToTheActiveFloorAndGetsItsMaterialAsSurface() throws Exception {
		// The material gives the surface and its appearance their name. Kd is its diffuse colour.
		Files.writeString(dir.resolve("walls.mtl"), "newmtl Brick\nKd 0.5 0.25 0\n");
		File f = dir.resolve("walls.obj").toFile();
		// One quad of 1000 x 2000 mm at z = 0. It is expected as 1 x 2 m at z = 3 once scaled and
		// raised to the floor.
		Files.writeString(f.toPath(), "mtllib walls.mtl\n"
			+ "v 0 0 0\nv 1000 0 0\nv 1000 2000 0\nv 0 2000 0\n"
			+ "o Slab\nusemtl Brick\nf 1 2 3 4\n");

		// An active floor at 3 m gives the wizard its default Z offset.
		Floor level2 = new Floor("Level 2");
		level2.setElevation(new UnitDouble(3, SI.METER));
		pyMod.getTaskManager().exec(new AddTask<Floor>(pyMod.getFloorManager(), level2), "Add floor");
		pyMod.getTaskManager().exec(pyMod.getFloorManager().taskSetActive(level2), "Set active floor");

		// the options importCad sets; the wizard card keeps the offset and is set to millimetres
		IPropertySet options = new PropertySet();
		options.set(CadImportUI.WARNINGS, new WarningReport(Warning.class, Warning.getWarningInfoTypes(),
			Warning.getWarningInfoDescriptions(), 0));
		Method getImportCard = ImportAction.class.getDeclaredMethod("getImportCard", PyroMod.class, File.class, IPropertySet.class);
		getImportCard.setAccessible(true);
		// getImportCard asks the 3D view for the active floor; the scripting instance has none.
		Field view = EltaBex.class.getDeclaredField("d_3dView");
		view.setAccessible(true);
		AWizardCard<IPropertySet> card;
		view.set(app, new ModelView(pyMod, app.getColorManager()));
		try {
			@SuppressWarnings("unchecked")
			AWizardCard<IPropertySet> c = (AWizardCard<IPropertySet>) getImportCard.invoke(null, pyMod, f, options);
			card = c;
		} finally {
			view.set(app, null);
		}
		// The unit is chosen after load, which fills the card from the options; save then writes
		// the choice back.
		card.load(options);
		find(card, guiComboBox.class).setSelectedItem(SI.MILLI(SI.METER));
		assertTrue(card.save(options));

		Collection<IGeomImportSession.Node> nodes = CadImportUI.finalizeResult(options);
		Method convert = ImportAction.class.getDeclaredMethod("convert", PyroMod.class, File.class, IPropertySet.class, Collection.class);
		convert.setAccessible(true);
		// convert is an instance method, so a fresh action is enough to call it.
		ModelComposite group = (ModelComposite) convert.invoke(new ImportAction(), pyMod, f, options, nodes);

		assertEquals("walls.obj", group.getName());
		List<Obstruction> obsts = new ArrayList<>(group.flatten(Obstruction.class));
		assertEquals(1, obsts.size());
		Obstruction slab = obsts.get(0);
		assertEquals("Slab", slab.getName());
		// The slab is flat: its minimum and maximum z are both the floor elevation of 3 m.
		assertBounds(slab.getBounds(), 0, 0, 3, 1, 2, 3);
		// the material factory of getImportCard makes an appearance and a surface of the material
		Surface surf = slab.getSurfaces()[0];
		assertEquals("Brick", surf.getName());
		assertEquals("Brick", surf.getAppearance().getName());
		assertTrue(((WarningReport<?>) options.get(CadImportUI.WARNINGS)).isEmpty());

		// a file with no faces is an error of convert
		File empty = dir.resolve("empty.obj").toFile();
		Files.writeString(empty.toPath(), "v 0 0 0\n");
		// The file is taken from the options, so it is replaced before finalizeResult reads it
		// again.
		options.set(CadImportUI.FILE, empty);
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
			() -> convert.invoke(new ImportAction(), pyMod, empty, options, CadImportUI.finalizeResult(options)));
		assertEquals("File contains no geometric data.", e.getCause().getMessage());
	}

	@Test
	void objLinesImportAsCurvesThatConvertIntoWalls() throws Exception {
		File f = dir.resolve("plan.obj").toFile();
		// Two polylines: (0,0)-(4,0)-(4,3) and (0,5)-(0,8). With walls 0.4 m thick, half a
		// thickness lies on each side of a line: x from -0.2 to 4.2 and y from -0.2 to 8.
		Files.writeString(f.toPath(), "v 0 0 0\nv 4 0 0\nv 4 3 0\nv 0 5 0\nv 0 8 0\no Plan\nl 1 2 3\nl 4 5\n");
		IPropertySet options = new PropertySet();
		options.set(CadImportUI.FILE, f);
		Method convert = ImportAction.class.getDeclaredMethod("convert", PyroMod.class, File.class, IPropertySet.class, Collection.class);
		convert.setAccessible(true);
		ModelComposite group = (ModelComposite) convert.invoke(new ImportAction(), pyMod, f, options, CadImportUI.finalizeResult(options));
		GenericGeomSrc lines = (GenericGeomSrc) group.getMembers().iterator().next();
		assertEquals("Plan", lines.getName());
		EventQueue.invokeAndWait(() -> {
			CompositeTask ct = new SelectTask(pyMod, lines);
			// The group is added while only the lines are selected; the convert action works on
			// that selection.
			ct.addTask(new AddTask<IPyroObject>(pyMod.getObstructions(), group));
			pyMod.getTaskManager().exec(ct, "Import CAD", 2);
		});

		// Model > Convert CAD lines into Walls: type the thickness and height, press OK
		guiAction toWalls = Actions.EXTRUDE_LINES;
		// The action's enabled state is refreshed from the current selection before it is checked.
		toWalls.updateEnabled();
		assertTrue(toWalls.isEnabled());
		// invokeLater rather than invokeAndWait: the dialog is modal and would block the caller
		// until it closes.
		EventQueue.invokeLater(() -> toWalls.actionPerformed(null));
		ConvertCadLinesDlg dlg = null;
		// The dialog is polled for at most 200 times 50 ms, that is 10 s.
		for (int t = 0; dlg == null && t < 200; t++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof ConvertCadLinesDlg && w.isShowing())
					dlg = (ConvertCadLinesDlg) w;
		}
		assertNotNull(dlg);
		ConvertCadLinesDlg d = dlg;
		EventQueue.invokeAndWait(() -> {
			@SuppressWarnings("rawtypes")
			List<ValueField> flds = findAll(d, ValueField.class, new ArrayList<>());
			// In tree order the first field is the thickness (0.4) and the second the height
			// (2.5).
			for (int m = 0; m < 2; m++) {
				flds.get(m).selectAll();
				flds.get(m).replaceSelection(m == 0 ? "0.4" : "2.5");
			}
			d.getButton(guiDialog.OK).doClick();
		});
		// This empty task runs only after the events queued by OK, so the model is read once the
		// conversion has finished.
		EventQueue.invokeAndWait(() -> { });

		List<Obstruction> walls = new ArrayList<>(pyMod.getObstructions().flatten(Obstruction.class));
		assertEquals(1, walls.size());
		// The converted lines are removed from the model, leaving only the wall.
		assertTrue(pyMod.getObstructions().flatten(GenericGeomSrc.class).isEmpty());
		assertEquals("Plan", walls.get(0).getName());
		assertBounds(walls.get(0).getBounds(), -0.2, -0.2, 0, 4.2, 8, 2.5);
	}

	// ---- the STL options as getSTLOptions returns them, and constructObjs

	private Object stlOptions(Unit srcUnit, String type) throws Exception {
		// STLOptions and ObjType are private nested types, so they are reached by their binary
		// names.
		Class<?> optCls = Class.forName(ImportAction.class.getName() + "$STLOptions");
		Class<?> typeCls = Class.forName(optCls.getName() + "$ObjType");
		Constructor<?> ctor = optCls.getDeclaredConstructor(Unit.class, Unit.class, UnitDouble.class, typeCls, Surface.class);
		ctor.setAccessible(true);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Object objType = Enum.valueOf((Class<Enum>) typeCls, type);
		// the dialog's first defaults: a weld tolerance of 0.00001 m and the default surface
		return ctor.newInstance(srcUnit, Geometry.LU, new UnitDouble(0.00001, SI.METER), objType, pyMod.getDefaultSurface());
	}

	private static STLReader.Options readerOptions(Object stlOptions) throws Exception {
		Method m = stlOptions.getClass().getDeclaredMethod("getReaderOptions");
		m.setAccessible(true);
		return (STLReader.Options) m.invoke(stlOptions);
	}

	private static Method constructObjsMethod() throws Exception {
		Class<?> optCls = Class.forName(ImportAction.class.getName() + "$STLOptions");
		Method m = ImportAction.class.getDeclaredMethod("constructObjs", String.class, List.class, optCls);
		m.setAccessible(true);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<IPyroObject> constructObjs(String name, List<? extends IGeom> geoms, Object options) throws Exception {
		try {
			return (List<IPyroObject>) constructObjsMethod().invoke(null, name, geoms, options);
		} catch (InvocationTargetException e) {
			// The cause is rethrown so that callers see the method's own exception rather than the
			// reflection wrapper.
			throw (Exception) e.getCause();
		}
	}

	// ---- files and checks

	private File ascii(String name, String title, double[][][] facets) throws IOException {
		StringBuilder sb = new StringBuilder("solid " + title + "\n");
		for (double[][] facet : facets) {
			// Normals are written as zero, so only each facet's vertex order tells its side.
			sb.append("  facet normal 0 0 0\n    outer loop\n");
			for (double[] p : facet)
				sb.append(String.format("      vertex %s %s %s%n", p[0], p[1], p[2]));
			sb.append("    endloop\n  endfacet\n");
		}
		sb.append("endsolid " + title + "\n");
		File f = dir.resolve(name).toFile();
		Files.writeString(f.toPath(), sb.toString());
		return f;
	}

	/** Binary STL as written on this machine: 80-byte header, count, then 50 bytes a facet. */
	private File binary(String name, String header, double[][][] facets) throws IOException {
		// 84 + 50 bytes a facet: 284 bytes for the four facets of TETRA.
		ByteBuffer buf = ByteBuffer.allocate(84 + 50 * facets.length).order(ByteOrder.nativeOrder());
		byte[] h = header.getBytes(StandardCharsets.US_ASCII);
		// The header is zero-padded to 80 bytes. A header over 80 ASCII bytes makes the padding
		// length negative and throws.
		buf.put(h).put(new byte[80 - h.length]).putInt(facets.length);
		for (double[][] facet : facets) {
			buf.putFloat(0).putFloat(0).putFloat(0);
			for (double[] p : facet)
				buf.putFloat((float) p[0]).putFloat((float) p[1]).putFloat((float) p[2]);
			// The facet's two-byte attribute count, always 0 here.
			buf.putShort((short) 0);
		}
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), buf.array());
		return f;
	}

	private static <T> T find(Container c, Class<T> cls) {
		return findAll(c, cls, new ArrayList<>()).get(0);
	}

	/** The components of the class, in the order of the container's tree. */
	private static <T> List<T> findAll(Container c, Class<T> cls, List<T> found) {
		for (Component comp : c.getComponents()) {
			// A matching component is not searched further, so components nested inside it are not
			// found.
			if (cls.isInstance(comp))
				found.add(cls.cast(comp));
			else if (comp instanceof Container)
				findAll((Container) comp, cls, found);
		}
		return found;
	}

	private static void assertBounds(AABox b, double x0, double y0, double z0, double x1, double y1, double z1) {
		assertNotNull(b);
		double[] got = { b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ() };
		double[] want = { x0, y0, z0, x1, y1, z1 };
		for (int m = 0; m < 6; m++)
			assertEquals(want[m], got[m], 1e-6 * Math.max(1, Math.abs(want[m])), b.toString());
	}
}
