/*
 * Tests that model files written as older program versions wrote them still open as today's model.
 * Each test builds a model, with today's classes or with the classes kept for the 2012 and 2006
 * formats. It writes the model to a temporary file through OldNamesOutputStream, which renames
 * class descriptors so they carry the names the older program wrote. Every file is a header, then
 * the model, then the view settings, in that order. OpenModel.openModel then reads the file into a
 * fresh PyroMod, and a Callbacks object records what the opener reports, so the tests can assert
 * on both the converted model and the returned settings.
 */
package eltabex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import javax.management.ObjectName;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.domain.Grid;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.mv.ModelView;
import eltabex.mv.ModelView.Filter;
import eltabex.unitsystem.SIUS;
import thunderheadeng.geometry.AABox;
import thunderheadeng.image.IImage;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Opening model files of older program versions: an old version of today's format, and the 2012 and
 * 2006 formats. The files are written as those versions wrote them: their header, and their class
 * names (the classes kept in eltabex.legacy.vNN, legacy_2012_1 and legacy_2006_2 are written under
 * the names the older program gave them).
 */
class OpenOlderModelsTest {

	/**
	 * Gravity X is a constant of 0.5 m/s² and Y and Z are defaults, because replaceObject below
	 * accepts only constant or default variants for versions under 50.
	 */
	@Test
	void version49FileOpensWithTodaysVariants(@TempDir Path dir) throws Exception {
		PyroMod saved = new PyroMod(true);
		saved.getSimParams().getEnvironment().setGravityAccel(
			Variant.constant(0.5, SI.METER.divide(SI.SECOND.pow(2))), Variant.def(), Variant.def());
		File file = saveAsVersion(dir, saved, 49);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		// The message supplier prints the error passed to setError, so a failed open shows its
		// cause.
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);
		// Version 49 counts as unsupported: the opener asks confirmOpenUnsupported(49), and
		// Callbacks answers true by default, so opening goes on.
		assertEquals(49, cb.unsupportedVersion);

		SimParams.Environment env = pyMod.getSimParams().getEnvironment();
		assertTrue(env.getGravityX().isConstant());
		// The constant's value is a UnitDouble; it is read back in m/s² and must still be 0.5.
		assertEquals(0.5, ((UnitDouble) env.getGravityX().val).getValue(SI.METER.divide(SI.SECOND.pow(2))), 1e-12);
		assertTrue(env.getGravityY().isDefault());
		// 0.25 and 2 are the snap spacing and snapper that saveAsVersion writes after the model.
		assertEquals(0.25, cb.snapSpacing);
		assertEquals(2, cb.snapper);
		// files before 93 keep no view filters: the defaults, less the background images turned off
		assertEquals(EnumSet.of(Filter.OBSTRUCTIONS, Filter.HOLES, Filter.VENTS, Filter.INIT, Filter.PARTCLOUDS,
			Filter.DEVICES, Filter.STATISTICS, Filter.SLICES, Filter.LABELS), cb.filters);
	}

	/**
	 * Version 96 sits between 50 and 97: variants are written as today's, name generators in the
	 * old form, and the filter object is written since 96 is at least 93.
	 */
	@Test
	void version96FileOpensWithTodaysNameGeneratorsAndViewFilters(@TempDir Path dir) throws Exception {
		PyroMod saved = new PyroMod(true);
		// the mesh names go on from Room005 (set in saveAsVersion)
		File file = saveAsVersion(dir, saved, 96);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);
		// Null means confirmOpenUnsupported was never called, so 96 opens without asking.
		assertNull(cb.unsupportedVersion);
		// The old mesh-name generator was given base "Room", minimum width 3 and index 5, so the
		// next name expected is "Room" plus 5 padded to three digits: "Room005".
		assertEquals("Room005", pyMod.getNames(Grid.class).generateName());
		// These are the four flags set true in the filter object saveAsVersion writes, and nothing
		// more.
		assertEquals(EnumSet.of(Filter.OBSTRUCTIONS, Filter.VENTS, Filter.HVAC, Filter.LABELS), cb.filters);
	}

	@Test
	void version49SprayModelKeepsItsPipePressureInBar(@TempDir Path dir) throws Exception {
		PyroMod saved = new PyroMod(true);
		SprayModel spray = saved.getSprayModels().flatten().iterator().next();
		// A one-entry pressure ramp whose output is 2 bar; the test checks that this value
		// survives the version-49 round trip.
		Ramp pressure = new Ramp(Arrays.asList(new Ramp.Entry(new UnitDouble(1, SIUS.unit(28)), new UnitDouble(2, NonSI.BAR))),
			SprayModel.VaryingFlowRate.DEF_RAMP_INPUT, 12);
		spray.setFlowRate(new SprayModel.VaryingFlowRate(pressure, new UnitDouble(1, NonSI.BAR), new UnitDouble(85, SIUS.unit(58)),
			null, TimeFunction.newDefault()));
		File file = saveAsVersion(dir, saved, 49);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);
		SprayModel opened = pyMod.getSprayModels().get(spray.getName());
		Ramp.Entry entry = ((SprayModel.VaryingFlowRate) opened.getFlowRate()).d_pressureRamp.getRecords().get(0);
		// The pressure read back in bar must still be 2.0, within 1e-9.
		assertEquals(2.0, entry.f.getValue(NonSI.BAR), 1e-9);
	}

	@Test
	void version49SprayModelWithoutJetsOpens(@TempDir Path dir) throws Exception {
		PyroMod saved = new PyroMod(true);
		SprayModel spray = saved.getSprayModels().flatten().iterator().next();
		// Leaves the spray model with an empty list of jets before saving.
		spray.setJets(new ArrayList<>());
		File file = saveAsVersion(dir, saved, 49);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);
		// A version-49 spray model saved with no jets opens with exactly one jet.
		assertEquals(1, pyMod.getSprayModels().get(spray.getName()).getJets().size());
	}

	/**
	 * Writes the model as the program of the given version (below 155) wrote it: before version 50
	 * variants were eltabex.domain.Variant, before 97 name generators were
	 * eltabex.domain.NameGenerator (the mesh names' generator is set to go on from "Room005"), before
	 * 155 the view filters were a set of flags (here: obstructions, vents, HVAC, labels) and the
	 * background images flag was kept apart (here: off).
	 */
	private static File saveAsVersion(Path dir, PyroMod saved, int version) throws IOException {
		// Kept so replaceObject can pick out the mesh-name generator by identity (obj ==
		// meshNames) among all the generators written.
		NameGenerator meshNames = saved.getNames(Grid.class);
		// The file is named after the version, for example "v49.psm".
		File file = dir.resolve("v" + version + ".psm").toFile();
		// The renames come in (from, to) pairs. The legacy Variant and NameGenerator classes take
		// their old names. Field types of today's Variant and NameGenerator are rewritten to the
		// old types only below 50 and 97; from those versions on, each pair maps a name to itself
		// and changes nothing. The ModelView pair always applies, so
		// "eltabex.legacy.v154.mv.ModelView$ModelViewFilterProps" is written as
		// "eltabex.mv.ModelView$ModelViewFilterProps".
		try (ObjectOutputStream oos = new OldNamesOutputStream(new FileOutputStream(file),
			"eltabex.legacy.v49.domain.Variant", "eltabex.domain.Variant",
			"Leltabex/domain/variant/Variant;", version < 50 ? "Leltabex/domain/Variant;" : "Leltabex/domain/variant/Variant;",
			"eltabex.legacy.v96.domain.NameGenerator", "eltabex.domain.NameGenerator",
			"Lthunderheadeng/util/NameGenerator;", version < 97 ? "Leltabex/domain/NameGenerator;" : "Lthunderheadeng/util/NameGenerator;",
			"eltabex.legacy.v154.mv.ModelView", "eltabex.mv.ModelView") {
			// Called for every object written, because the stream's constructor turns on
			// enableReplaceObject.
			@Override
			protected Object replaceObject(Object obj) throws IOException {
				// Below version 50, each Variant becomes the old UnitDoubleVar holding the
				// constant's UnitDouble, or null for a default; any other kind fails the
				// assertion.
				if (version < 50 && obj instanceof Variant) {
					Variant var = (Variant) obj;
					assertTrue(var.isConstant() || var.isDefault());
					return new eltabex.legacy.v49.domain.Variant.UnitDoubleVar(var.isConstant() ? (UnitDouble) var.val : null);
				}
				// Below version 97, each generator is copied field by field into the old class, so
				// all six field names must exist in both classes, or get and set fail with an
				// AssertionError.
				if (version < 97 && obj instanceof NameGenerator) {
					Object old = new eltabex.legacy.v96.domain.NameGenerator();
					for (String name : new String[] { "d_originalBaseName", "d_baseName", "d_currName", "d_minNumWidth", "d_index", "d_allowDuplicates" })
						set(old, name, get(obj, name));
					// Only the mesh generator is then reset to "Room", width 3, index 5, so the
					// version-96 test knows which name comes next.
					if (obj == meshNames) {
						set(old, "d_baseName", "Room");
						set(old, "d_minNumWidth", 3);
						set(old, "d_index", 5);
					}
					return old;
				}
				// Every other object is written unchanged.
				return obj;
			}
		}) {
			// The header tag is "PSM" plus the version padded to four digits, for example
			// "PSM0049".
			oos.write(String.format("PSM%04d", version).getBytes());
			// The int that follows the tag; save2012 writes TeciIO.CURR_VERSION in this place.
			oos.writeInt(19);
			oos.writeObject("2015.1.0101");
			// After the model come the view settings in the order the opener reads them: snap
			// spacing 0.25, the background-images flag (false here), then the active snapper 2.
			saved.saveModel(oos);
			oos.writeDouble(0.25);
			oos.writeBoolean(false);
			oos.writeInt(2);
			// The filter object is written only from version 93 on; version 49 writes none, so the
			// opener falls back to the defaults checked in the first test.
			if (version >= 93)
				oos.writeObject(new eltabex.legacy.v154.mv.ModelView.ModelViewFilterProps(false, true, false, true, false, false, false, true, false, false, false, true, false, false));
		}
		return file;
	}

	/**
	 * One Callbacks object is shared by three refusals: a missing file, a file newer than the
	 * reader, and an unsupported file the user declines.
	 */
	@Test
	void openModelRefusesMissingNewerAndDeclinedFiles(@TempDir Path dir) throws Exception {
		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		// A path with no file gives NO_EXIST.
		assertEquals(OpenModel.NO_EXIST, OpenModel.openModel(pyMod, dir.resolve("none.psm").toFile(), false, cb));

		File newer = dir.resolve("newer.psm").toFile();
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(newer))) {
			// A tag one version past EltaBexObjectInputStream.CURR_VERSION gives TOO_NEW; the file
			// holds only the header, since the opener refuses it before reading any model.
			oos.write(String.format("PSM%04d", eltabex.io.EltaBexObjectInputStream.CURR_VERSION + 1).getBytes());
			oos.writeInt(19);
			oos.writeObject("2099.1.0101");
		}
		assertEquals(OpenModel.TOO_NEW, OpenModel.openModel(pyMod, newer, false, cb));

		File unsupported = dir.resolve("v50.psm").toFile();
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(unsupported))) {
			oos.write("PSM0050".getBytes());
			oos.writeInt(19);
			oos.writeObject("2011.2.0101");
		}
		// Version 50 is unsupported; with openUnsupported false, confirmOpenUnsupported answers no
		// and openModel returns UNSUPPORTED.
		cb.openUnsupported = false;
		assertEquals(OpenModel.UNSUPPORTED, OpenModel.openModel(pyMod, unsupported, false, cb));
		// The opener asked about version 50 before giving up.
		assertEquals(50, cb.unsupportedVersion);
		// Declining and the two refusals before it are not errors: setError was never called
		// across the three opens.
		assertNull(cb.error);
	}

	/**
	 * A 2012 model with one mesh and one obstruction must open as today's mesh and obstruction
	 * with the same name, size and per-face surfaces.
	 */
	@Test
	void model2012OpensAsTodaysMeshAndObstruction(@TempDir Path dir) throws Exception {
		// the 2012 classes need the application's preferences
		EltaBex.initSharedTestInstance();
		eltabex.legacy_2012_1.PyroMod old = new eltabex.legacy_2012_1.PyroMod(true);
		// The mesh runs from (0,0,0) to (5,4,3) m with 10 × 8 × 6 cells.
		old.ser.grids.add(new eltabex.legacy_2012_1.domain.Grid("OldMesh",
			new eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D(0, 0, 0, SI.METER),
			new eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D(5, 4, 3, SI.METER), 10, 8, 6));
		// INERT and MIRROR are taken from the 2012 surface manager, which holds both in a new 2012
		// model.
		eltabex.legacy_2012_1.domain.boundcond.surf.Surface inert = old.ser.surfmgr.get("INERT");
		eltabex.legacy_2012_1.domain.boundcond.surf.Surface mirror = old.ser.surfmgr.get("MIRROR");
		// one surface per face: the obstruction stores them as an array
		old.ser.obstructions.add(new eltabex.legacy_2012_1.domain.geom.Obstruction("OldBlock",
			new eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom(new Point3d(1, 1, 0), new Point3d(2, 3, 1.5), 0),
			new eltabex.legacy_2012_1.domain.boundcond.surf.Surface[] { inert, inert, inert, inert, inert, mirror }));

		File file = dir.resolve("2012.psm").toFile();
		save2012(old, file);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);

		// The mesh is found by its 2012 name.
		Grid mesh = pyMod.getGridManager().find("OldMesh", Grid.class, true);
		assertNotNull(mesh);
		// The maximum y is still 4 m.
		assertEquals(4.0, mesh.getMaxPoint().yu().getValue(SI.METER), 1e-9);
		// 10 × 8 × 6 = 480 cells.
		assertEquals(10 * 8 * 6, mesh.getNumCells());
		Obstruction obst = pyMod.getObstructions().find("OldBlock", Obstruction.class, true);
		assertNotNull(obst);
		// The box's bounding box must keep both corners as given in the 2012 geometry.
		AABox box = obst.getGeom().getBoundingBox(new AABox());
		assertEquals(new Point3d(1, 1, 0), box.getMin());
		assertEquals(new Point3d(2, 3, 1.5), box.getMax());
		// The six face surfaces keep their order, with MIRROR still on the last face.
		assertArrayEquals(new String[] { "INERT", "INERT", "INERT", "INERT", "INERT", "MIRROR" },
			Arrays.stream(obst.getSurfaces()).map(Surface::getName).toArray());
		assertEquals(0.25, cb.snapSpacing);
		assertEquals(2, cb.snapper);
		// save2012 writes true for the background-images flag, so BGIMAGES is among the filters;
		// the 2006 test writes false and expects it absent.
		assertTrue(cb.filters.contains(Filter.BGIMAGES));
	}

	/**
	 * A 2012 control wired to a 2012 timer must, once converted, still be wired to the converted
	 * timer.
	 */
	@Test
	void model2012ControlKeepsItsTimerFromTheDeviceList(@TempDir Path dir) throws Exception {
		EltaBex.initSharedTestInstance();
		eltabex.legacy_2012_1.PyroMod old = new eltabex.legacy_2012_1.PyroMod(true);
		// A timer named "OldTimer" with a time of 20 s, added to the device list.
		eltabex.legacy_2012_1.domain.devices.detectors.Timer timer = new eltabex.legacy_2012_1.domain.devices.detectors.Timer(
			"OldTimer", new eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble(20, SI.SECOND), false);
		old.ser.devices.add(timer);
		eltabex.legacy_2012_1.domain.controls.ControlBridge ctrl = new eltabex.legacy_2012_1.domain.controls.ControlBridge("OldCtrl");
		// The control's input pin is connected to the timer's first output pin.
		ctrl.getInputPin().connect(timer.getOutputPins().get(0));
		old.ser.controls.add(ctrl);

		File file = dir.resolve("2012.psm").toFile();
		save2012(old, file);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);

		IDevice newTimer = pyMod.getDevices().find("OldTimer", IDevice.class, true);
		assertNotNull(newTimer);
		ControlBridge newCtrl = pyMod.getControls().get("OldCtrl");
		// The converted control has exactly one source on its input.
		assertEquals(1, newCtrl.getInputPin().getConnectedSources().size());
		// That source is the same object the device list holds, not a separate copy.
		assertSame(newTimer, newCtrl.getInputPin().getConnectedSources().iterator().next());
	}

	/**
	 * A 2012 surface that refers to a texture with no default info set for it must open with an
	 * appearance.
	 */
	@Test
	void model2012KeepsATextureThatHasNoDefaultInfo(@TempDir Path dir) throws Exception {
		EltaBex.initSharedTestInstance();
		eltabex.legacy_2012_1.PyroMod old = new eltabex.legacy_2012_1.PyroMod(true);
		// a texture in use by a surface, with no default info set for it, as the 2012 version allowed
		old.ser.textures.setTexture("wood.png", new eltabex.legacy_2012_1.domain.texture.Texture("wood.png",
			eltabex.legacy_2012_1.thunderheadeng.image.Image.load("wood.png", new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB))));
		// The surface "Wooden" refers to the texture by its name "wood.png".
		old.ser.surfmgr.add(new eltabex.legacy_2012_1.domain.boundcond.surf.Surface("Wooden", Color.ORANGE,
			new eltabex.legacy_2012_1.domain.texture.TextureInfo("wood.png")));

		File file = dir.resolve("2012.psm").toFile();
		save2012(old, file);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);
		Surface wooden = pyMod.getSurfaceMgr().flatten(Surface.class).stream()
			.filter(sf -> sf.getName().equals("Wooden")).findFirst().orElseThrow();
		// The surface keeps a non-null appearance after opening.
		assertNotNull(wooden.getAppearance());
	}

	/** Writes a 2012 model file: its header, the model with the 2012 class names, then the view's settings. */
	private static void save2012(eltabex.legacy_2012_1.PyroMod old, File file) throws Exception {
		// Order matters: the thunderheadeng pair comes first, so
		// "eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble" becomes
		// "thunderheadeng.units.UnitDouble". If the general pair came first, it would turn that
		// name into "eltabex.thunderheadeng.units.UnitDouble", which the second pair no longer
		// matches. The general pair maps "eltabex.legacy_2012_1.domain.Grid" to
		// "eltabex.domain.Grid".
		try (ObjectOutputStream oos = new OldNamesOutputStream(new FileOutputStream(file),
			"eltabex.legacy_2012_1.thunderheadeng.", "thunderheadeng.",
			"eltabex.legacy_2012_1.", "eltabex.")) {
			// The 2012 file carries the fixed tag "PSM0048", then the 2012 I/O version, then a
			// version string.
			oos.write("PSM0048".getBytes());
			oos.writeInt(eltabex.legacy_2012_1.thunderheadeng.TeciIO.CURR_VERSION);
			oos.writeObject("2012.1.0807");
			// The view settings follow the model: spacing 0.25, background images on, snapper 2.
			old.saveModel(oos);
			oos.writeDouble(0.25);
			oos.writeBoolean(true);
			oos.writeInt(2);
		}
	}

	/**
	 * A 2006 model with one mesh, one material and one block must open as today's mesh and an
	 * obstruction faced with that material.
	 */
	@Test
	void model2006OpensAsTodaysMeshAndObstruction(@TempDir Path dir) throws Exception {
		EltaBex.initSharedTestInstance();
		eltabex.legacy_2006_2.PyroMod old = new eltabex.legacy_2006_2.PyroMod();
		// The 2006 grid takes its name last: corners (0,0,0) and (6,4,2) m with 12 × 8 × 4 cells.
		old.ser.d_grids.add(new eltabex.legacy_2006_2.domain.Grid(new eltabex.legacy_2006_2.UnitPoint3D(0, 0, 0, SI.METER),
			new eltabex.legacy_2006_2.UnitPoint3D(6, 4, 2, SI.METER), 12, 8, 4, "OldMesh"));
		eltabex.legacy_2006_2.domain.Material wood = new eltabex.legacy_2006_2.domain.Material("Wood", new Color(200, 150, 100));
		// taskAdd returns a task, and the material is added only when run() is called.
		old.ser.d_materials.taskAdd(wood).run();
		// The block spans (1,1,0) to (2,3,1.5) m and uses the wood material.
		old.ser.d_walls.taskAdd(new eltabex.legacy_2006_2.domain.AlignedBlock(new eltabex.legacy_2006_2.UnitPoint3D(1, 1, 0, SI.METER),
			new eltabex.legacy_2006_2.UnitPoint3D(2, 3, 1.5, SI.METER), "OldBlock", wood)).run();
		// files without a texture database get an empty one
		old.ser.d_textures = null;

		File file = dir.resolve("2006.psm").toFile();
		save2006(old, file);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);

		Grid mesh = pyMod.getGridManager().find("OldMesh", Grid.class, true);
		assertNotNull(mesh);
		// The maximum z is still 2 m.
		assertEquals(2.0, mesh.getMaxPoint().zu().getValue(SI.METER), 1e-9);
		// 12 × 8 × 4 = 384 cells.
		assertEquals(12 * 8 * 4, mesh.getNumCells());
		Obstruction obst = pyMod.getObstructions().find("OldBlock", Obstruction.class, true);
		assertNotNull(obst);
		AABox box = obst.getGeom().getBoundingBox(new AABox());
		assertEquals(new Point3d(1, 1, 0), box.getMin());
		assertEquals(new Point3d(2, 3, 1.5), box.getMax());
		// The obstruction's first face surface is named after the 2006 material "Wood".
		assertEquals("Wood", obst.getSurfaces()[0].getName());
		// save2006 writes null for the snapping grid, and the opener still reports snapper 1.
		assertEquals(1, cb.snapper);
		// The 2006 background-images flag was written as false, so BGIMAGES is absent.
		assertFalse(cb.filters.contains(Filter.BGIMAGES));
	}

	/**
	 * A 2006 particle whose initial temperature was set, and one left to FDS, must convert
	 * differently.
	 */
	@Test
	void model2006KeepsTheParticleInitialTemperature(@TempDir Path dir) throws Exception {
		EltaBex.initSharedTestInstance();
		eltabex.legacy_2006_2.PyroMod old = new eltabex.legacy_2006_2.PyroMod();
		eltabex.legacy_2006_2.domain.PartRecord drops = new eltabex.legacy_2006_2.domain.PartRecord("Drops");
		// "Drops" has mass, an initial temperature of 50 °C, and that temperature is not left to
		// FDS.
		drops.setMassless(false);
		drops.setInitTemp(50, SI.CELSIUS);
		drops.setInitTempFDS(false);
		old.ser.d_partList.taskAdd(drops).run();
		// left to FDS, as by default
		eltabex.legacy_2006_2.domain.PartRecord mist = new eltabex.legacy_2006_2.domain.PartRecord("Mist");
		mist.setMassless(false);
		old.ser.d_partList.taskAdd(mist).run();
		old.ser.d_textures = null;

		File file = dir.resolve("2006.psm").toFile();
		save2006(old, file);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);
		Particle part = pyMod.getPartList().flatten(Particle.class).stream()
			.filter(p -> p.getName().equals("Drops")).findFirst().orElseThrow();
		// The set temperature comes through as the custom FDS property INITIAL_TEMPERATURE, with
		// the text "50.0".
		assertEquals("50.0", part.getCustomFDSProps().getProps().get("INITIAL_TEMPERATURE"));
		part = pyMod.getPartList().flatten(Particle.class).stream()
			.filter(p -> p.getName().equals("Mist")).findFirst().orElseThrow();
		// "Mist" was left at its defaults, so it gets no INITIAL_TEMPERATURE property.
		assertNull(part.getCustomFDSProps().getProps().get("INITIAL_TEMPERATURE"));
	}

	/**
	 * A 2006 material textured from the texture database must open as a surface whose appearance
	 * holds that image.
	 */
	@Test
	void model2006KeepsItsTexture(@TempDir Path dir) throws Exception {
		EltaBex.initSharedTestInstance();
		eltabex.legacy_2006_2.PyroMod old = new eltabex.legacy_2006_2.PyroMod();
		// The database holds a 2 × 2 image under the name "wood.jpg", which the material's
		// TextureInfo then names.
		old.ser.d_textures.addToDB("wood.jpg", new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
		old.ser.d_materials.taskAdd(new eltabex.legacy_2006_2.domain.Material("Wooden", Color.ORANGE,
			new eltabex.legacy_2006_2.domain.TextureInfo("wood.jpg"))).run();

		File file = dir.resolve("2006.psm").toFile();
		save2006(old, file);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);
		Surface wooden = pyMod.getSurfaceMgr().flatten(Surface.class).stream()
			.filter(sf -> sf.getName().equals("Wooden")).findFirst().orElseThrow();
		// The appearance's first image keeps the file name and the 2-pixel width of the stored
		// image.
		IImage wood = wooden.getAppearance().getImages().get(0);
		assertEquals("wood.jpg", wood.getFilename());
		assertEquals(2, wood.getWidth());
	}

	/** Writes a 2006 model file: its format code, the model with the 2006 class names, then the view's settings. */
	private static void save2006(eltabex.legacy_2006_2.PyroMod old, File file) throws Exception {
		// UnitPoint3D sits at the 2006 package root but is written as
		// thunderheadeng.units.UnitPoint3D. Its pair must come before the general
		// "eltabex.legacy_2006_2." pair, which would otherwise make it "eltabex.UnitPoint3D".
		try (ObjectOutputStream oos = new OldNamesOutputStream(new FileOutputStream(file),
			"eltabex.legacy_2006_2.UnitPoint3D", "thunderheadeng.units.UnitPoint3D",
			"eltabex.legacy_2006_2.thunderheadeng.", "thunderheadeng.",
			"eltabex.legacy_2006_2.", "eltabex.")) {
			// Unlike the other formats, the 2006 file starts with a format code only: no version
			// int and no version string.
			oos.write(eltabex.legacy_2006_2.EltaBexObjectInputStream.FORMAT_CODE);
			old.saveModel(oos);
			// Snap spacing 0.25 and the background-images flag off.
			oos.writeDouble(0.25);
			oos.writeBoolean(false);
			oos.writeObject(null); // no snapping grid
		}
	}

	/**
	 * Each of the three formats must refuse a model holding an object of a class outside the model
	 * classes.
	 */
	@Test
	void modelNamingAClassOutsideTheModelClassesIsRefused(@TempDir Path dir) throws Exception {
		// a plain JDK value class that no model holds, kept where the model takes any object
		ObjectName foreign = new ObjectName("eltabex:type=Foreign");
		PyroMod saved = new PyroMod(true);
		// The time settings take any object as an evacuation property, so the foreign object goes
		// into today's model there.
		saved.getSimParams().getTime().setEvacProp("FOREIGN", foreign);
		File current = dir.resolve("current.psm").toFile();
		// The current-format file is written by ScriptApiTest.writeModel, not by the helpers here.
		ScriptApiTest.writeModel(saved, current);

		EltaBex.initSharedTestInstance();
		eltabex.legacy_2012_1.PyroMod old2012 = new eltabex.legacy_2012_1.PyroMod(true);
		// The 2012 model holds the same object in the same kind of property.
		old2012.ser.simParams.getTime().setEvacProp("FOREIGN", foreign);
		File file2012 = dir.resolve("2012.psm").toFile();
		save2012(old2012, file2012);

		eltabex.legacy_2006_2.PyroMod old2006 = new eltabex.legacy_2006_2.PyroMod();
		eltabex.legacy_2006_2.domain.Material wood = new eltabex.legacy_2006_2.domain.Material("Wood", Color.ORANGE);
		// The 2006 material stores it as a value.
		wood.setValue("FOREIGN", foreign);
		old2006.ser.d_materials.taskAdd(wood).run();
		old2006.ser.d_textures = null;
		File file2006 = dir.resolve("2006.psm").toFile();
		save2006(old2006, file2006);

		// Each file must fail to open, with the opener passing an InvalidClassException to
		// setError; a fresh Callbacks per file keeps the errors apart.
		for (File file : new File[] { current, file2012, file2006 }) {
			Callbacks cb = new Callbacks();
			assertEquals(OpenModel.FAILED, OpenModel.openModel(new PyroMod(true), file, false, cb), file::getName);
			assertTrue(cb.error instanceof InvalidClassException, () -> file.getName() + ": " + cb.error);
		}
	}

	/**
	 * A 2012 conversion that throws must still leave the target model's observers notified
	 * afterwards.
	 */
	@Test
	void failed2012ConversionLeavesNotificationsRunning() throws Exception {
		EltaBex.initSharedTestInstance();
		eltabex.legacy_2012_1.PyroMod old = new eltabex.legacy_2012_1.PyroMod(true);
		old.ser.grids = null; // damaged: the conversion throws
		PyroMod pyMod = new PyroMod(true);
		// fromLegacy is called directly with nulls for its first two arguments; the test only
		// needs it to throw a RuntimeException.
		assertThrows(RuntimeException.class, () -> pyMod.fromLegacy(null, null, old, newWarnings()));
		// The check runs after the failure, on the same pyMod.
		assertNotifiesObservers(pyMod);
	}

	@Test
	void failed2006ConversionLeavesNotificationsRunning() throws Exception {
		EltaBex.initSharedTestInstance();
		eltabex.legacy_2006_2.PyroMod old = new eltabex.legacy_2006_2.PyroMod();
		// Same check for the 2006 conversion, damaged at its mesh list.
		old.ser.d_grids = null; // damaged: the first-stage conversion throws
		PyroMod pyMod = new PyroMod(true);
		assertThrows(RuntimeException.class, () -> pyMod.fromLegacy(null, null, old, newWarnings()));
		assertNotifiesObservers(pyMod);
	}

	/**
	 * A warning report with columns "Record" and "Action" and no sorting, as fromLegacy needs one.
	 */
	private static WarningReport<Warning> newWarnings() {
		return new WarningReport<Warning>(Warning.class, Warning.getWarningInfoTypes(), new String[] { "Record", "Action" },
			WarningReport.SORT_NONE);
	}

	/**
	 * Fires one model-changed event and requires that the observer is called exactly once, so
	 * event delivery is not left off after a failed conversion.
	 */
	private static void assertNotifiesObservers(PyroMod pyMod) {
		// A one-element array, because the lambda can only capture an effectively final local.
		int[] updates = { 0 };
		IEventObserver observer = events -> updates[0]++;
		pyMod.getEvents().addObserver(observer);
		pyMod.getEvents().changed(pyMod, PyroMod.EVT_MODEL_CHANGED);
		assertEquals(1, updates[0]);
	}

	/** Answers OpenModel's questions and keeps what it hands back. */
	private static class Callbacks implements OpenModel.Callbacks {
		Throwable error;
		Integer unsupportedVersion;
		/**
		 * True by default, so unsupported versions are opened unless a test sets this to false.
		 */
		boolean openUnsupported = true;
		double snapSpacing;
		int snapper;
		EnumSet<Filter> filters;

		public void setError(Throwable error) { this.error = error; }
		/**
		 * Always agrees to a backup.
		 */
		public boolean doBackup() { return true; }
		public void setSnapToSpacing(double spacing) { snapSpacing = spacing; }
		public void setActiveSnapper(int snapper) { this.snapper = snapper; }
		/**
		 * Only the flag set is kept.
		 */
		public void setModelViewFilters(ModelView.ModelViewFilterProps filters) { this.filters = filters.flags; }
		public boolean confirmOpenUnsupported(int version) { unsupportedVersion = version; return openUnsupported; }
	}

	/**
	 * Writes class descriptors under the names an older program used: each (from, to) pair renames
	 * class names and field types (also in their a/b/C form).
	 */
	private static class OldNamesOutputStream extends ObjectOutputStream {
		/**
		 * A flat array of (from, to) pairs; an odd length would make rename read past the end at m
		 * + 1.
		 */
		private final String[] d_renames;

		OldNamesOutputStream(OutputStream out, String... renames) throws IOException {
			super(out);
			d_renames = renames;
			// Without this, the replaceObject overrides in saveAsVersion would never be called.
			enableReplaceObject(true);
		}

		private String rename(String name) {
			// Pairs are applied in order, each to the result of the one before. Each pair is also
			// applied in slash form, so a field type string such as
			// "Leltabex/domain/variant/Variant;" is rewritten as well as the dotted class name.
			for (int m = 0; m < d_renames.length; m += 2)
				name = name.replace(d_renames[m], d_renames[m + 1])
					.replace(d_renames[m].replace('.', '/'), d_renames[m + 1].replace('.', '/'));
			return name;
		}

		/** The layout of ObjectStreamClass.writeNonProxy, with the names renamed. */
		@Override
		protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
			Class<?> cl = desc.forClass();
			// Only the name is renamed; the serialVersionUID written is that of the class being
			// written.
			writeUTF(rename(desc.getName()));
			writeLong(desc.getSerialVersionUID());
			// Flags follow the standard layout: enums add SC_ENUM; Externalizable classes replace
			// the flags with SC_EXTERNALIZABLE plus SC_BLOCK_DATA; a class with its own
			// writeObject adds SC_WRITE_METHOD.
			int flags = SC_SERIALIZABLE;
			if (Enum.class.isAssignableFrom(cl))
				flags |= SC_ENUM;
			else if (Externalizable.class.isAssignableFrom(cl))
				flags = SC_EXTERNALIZABLE | SC_BLOCK_DATA;
			else if (hasWriteObject(cl))
				flags |= SC_WRITE_METHOD;
			writeByte(flags);
			// For each field, the stream holds its type code and name, and for object and array
			// fields also the renamed type string, written as an object.
			ObjectStreamField[] fields = desc.getFields();
			writeShort(fields.length);
			for (ObjectStreamField field : fields) {
				writeByte(field.getTypeCode());
				writeUTF(field.getName());
				if (!field.isPrimitive())
					writeObject(rename(field.getTypeString()));
			}
		}

		/**
		 * Counts only a private, non-static writeObject(ObjectOutputStream) declared on the class
		 * itself; getDeclaredMethod does not see methods inherited from a superclass.
		 */
		private static boolean hasWriteObject(Class<?> cl) {
			try {
				Method m = cl.getDeclaredMethod("writeObject", ObjectOutputStream.class);
				return Modifier.isPrivate(m.getModifiers()) && !Modifier.isStatic(m.getModifiers());
			} catch (NoSuchMethodException e) {
				return false;
			}
		}
	}

	/**
	 * Looks only at fields declared on the object's own class, not inherited ones; any reflection
	 * failure is rethrown as an AssertionError so the test fails.
	 */
	private static Object get(Object obj, String name) {
		try {
			Field field = obj.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(obj);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Same lookup as get; the value must fit the field's type, for example an Integer for an int
	 * field.
	 */
	private static void set(Object obj, String name, Object value) {
		try {
			Field field = obj.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(obj, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A 2012 textured geometry wrapping a translated box must open with the box at its moved
	 * place.
	 */
	@Test
	void model2012TexturedObstructionOverAMovedBoxOpens(@TempDir Path dir) throws Exception {
		EltaBex.initSharedTestInstance();
		eltabex.legacy_2012_1.PyroMod old = new eltabex.legacy_2012_1.PyroMod(true);
		javax.vecmath.Matrix4d shift = new javax.vecmath.Matrix4d();
		shift.setIdentity();
		// The transform shifts by +1 in x only.
		shift.setTranslation(new javax.vecmath.Vector3d(1, 0, 0));
		// the moved box converts to a geometry node, not a plain geometry
		eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom geom = new eltabex.legacy_2012_1.thunderheadeng.geometry.objs.TexturedGeom(
			new eltabex.legacy_2012_1.thunderheadeng.geometry.objs.TransformedGeom(shift,
				new eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 2, 3), 0)),
			new javax.vecmath.Point2d[] { new javax.vecmath.Point2d(0, 0) });
		eltabex.legacy_2012_1.domain.boundcond.surf.Surface inert = old.ser.surfmgr.get("INERT");
		old.ser.obstructions.add(new eltabex.legacy_2012_1.domain.geom.Obstruction("Textured", geom,
			new eltabex.legacy_2012_1.domain.boundcond.surf.Surface[] { inert, inert, inert, inert, inert, inert }));

		File file = dir.resolve("2012.psm").toFile();
		save2012(old, file);

		PyroMod pyMod = new PyroMod(true);
		Callbacks cb = new Callbacks();
		assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(pyMod, file, false, cb), () -> "" + cb.error);
		AABox box = pyMod.getObstructions().find("Textured", Obstruction.class, true).getGeom().getBoundingBox(new AABox());
		// The box from (0,0,0) to (1,2,3), shifted by 1 in x, must span (1,0,0) to (2,2,3).
		assertEquals(new Point3d(1, 0, 0), box.getMin());
		assertEquals(new Point3d(2, 2, 3), box.getMax());
	}
}
