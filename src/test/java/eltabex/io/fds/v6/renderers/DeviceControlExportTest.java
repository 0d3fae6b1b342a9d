/*
 * Builds a small model through the application's task manager, writes it as an FDS input file and
 * checks that the expected records appear word for word. newModel gives every test a fresh model
 * with one mesh, so nothing added in one test reaches another. A control is made by filling a
 * ControlDesc, saving it to an output pin and passing that pin to control(), which feeds a new
 * ControlBridge; addObst then wires the bridge's output to a fixed box obstruction. export()
 * writes into the JUnit temporary directory and joins continuation lines, so each assertion can
 * match a whole record as one line. The last two tests check the control dialog side instead:
 * reading a saved control back and whether the built helper inverts.
 */
package eltabex.io.fds.v6.renderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.Util;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Actions;
import eltabex.gui.controls.ControlDesc;
import eltabex.io.fds.FDSRenderer;
import eltabex.unitsystem.SIUS;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;

/**
 * Devices and controls as the FDS export writes them: detectors and sprinklers with their PROPs,
 * controls built the way the control dialog builds them (ControlDesc), wired to obstructions.
 */
class DeviceControlExportTest {

	/**
	 * JUnit injects a new temporary directory for each test and removes it afterwards; export
	 * writes model.fds into it.
	 */
	@TempDir Path dir;
	private EltaBex app;
	/**
	 * Mediator of app; every addition below goes through its task manager, the same path the GUI
	 * uses.
	 */
	private PyroMod pyMod;

	@BeforeEach
	void newModel() {
		// An empty argument array starts the application with no command-line options.
		app = new ScriptApi().create(new String[0]);
		pyMod = app.getMediator();
		pyMod.resetModel(true);
		// The mesh spans 0..4 m on each axis with 8 cells per axis, so each cell is 0.5 m wide.
		// The 3.9 m device heights sit just under its top, and the 0.5 m thick obstruction box is
		// one cell wide.
		pyMod.getTaskManager().exec(new AddTask<Grid>(pyMod.getGridManager(),
				new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 4, 4, SI.METER), 8, 8, 8)), "Add mesh");
	}

	@Test
	void detectorsSprinklerAndAndControlAreWritten() throws Exception {
		// RTI 50 in the unit system's RTI unit and activation at 68 °C. The assertions expect
		// exactly these numbers as RTI=50.0 and ACTIVATION_TEMPERATURE=68.0 in the PROP.
		HeatLinkModel link = new HeatLinkModel("Link68", new UnitDouble(50.0, SIUS.getInstance().getRtiUnit()), new UnitDouble(68.0, SI.CELSIUS));
		// The link joins the model's heat link list before any detector refers to it. Both
		// detectors then use it, and the test expects a single PROP.
		pyMod.getTaskManager().exec(new AddTask<HeatLinkModel>(pyMod.getHeatLinkModels(), link), "Add link");
		HeatDetector hd1 = new HeatDetector("HD1", link, at(1, 1, 3.9));
		HeatDetector hd2 = new HeatDetector("HD2", link, at(3, 3, 3.9));
		// Spray model and sprinkler link are the first entries of the model's default lists. The
		// expected 'Water Spray' PROP, with activation at 74.0 and PART_ID 'Water', comes from
		// those defaults, not from anything set here.
		Sprinkler spk = new Sprinkler("SPK1", pyMod.getSprayModels().flatten().iterator().next(),
				new Sprinkler.TraditionalModel(pyMod.getSprinklerLinkModels().flatten().iterator().next()), at(2, 2, 3.9));
		pyMod.getTaskManager().exec(new AddTask<IDevice>(pyMod.getDevices(), hd1, hd2, spk), "Add devices");

		// AND over the two alarm pins. The test expects it as FDS FUNCTION_TYPE='ALL', with the
		// inputs in the order given to setSources.
		ControlDesc desc = desc(ControlDesc.ACTION_ACTIVATE, ControlDesc.INPUT_DEVICE);
		desc.setLogicType(ControlDesc.LOGIC_AND);
		desc.setSources(Arrays.asList(hd1.getAlarmPin(), hd2.getAlarmPin()));
		addObst("Door", control("BOTH_HOT", desc.save()));

		String fds = export();
		// count() finds every occurrence of the prefix, so a second PROP for the shared link would
		// give 2 and fail.
		assertEquals(1, count(fds, "&PROP ID='Link68',"), fds); // one PROP shared by both detectors
		assertTrue(fds.contains("&PROP ID='Link68', QUANTITY='LINK TEMPERATURE', ACTIVATION_TEMPERATURE=68.0, RTI=50.0/"), fds);
		assertTrue(fds.contains("&DEVC ID='HD1', PROP_ID='Link68', XYZ=1.0,1.0,3.9/"), fds);
		assertTrue(fds.contains("&DEVC ID='HD2', PROP_ID='Link68', XYZ=3.0,3.0,3.9/"), fds);
		assertTrue(fds.contains("&PROP ID='Water Spray', QUANTITY='SPRINKLER LINK TEMPERATURE', ACTIVATION_TEMPERATURE=74.0, PART_ID='Water',"), fds);
		assertTrue(fds.contains("&DEVC ID='SPK1', PROP_ID='Water Spray', XYZ=2.0,2.0,3.9/"), fds);
		assertTrue(fds.contains("&CTRL ID='BOTH_HOT', FUNCTION_TYPE='ALL', LATCH=.FALSE., INPUT_ID='HD1','HD2'/"), fds);
		// The XB values come from the box addObst builds: x 0..0.5, y 1..2, z 0..2.
		assertTrue(fds.contains("&OBST ID='Door', XB=0.0,0.5,1.0,2.0,0.0,2.0, CTRL_ID='BOTH_HOT'/"), fds);
	}

	/** Deleting a sprinkler's link in favour of another keeps the sprinkler's initial state and latch. */
	@Test
	void replacedSprinklerLinkKeepsInitialStateAndLatch() throws Exception {
		SprinklerLinkModel fast = new SprinklerLinkModel("Fast");
		SprinklerLinkModel slow = new SprinklerLinkModel("Slow");
		pyMod.getTaskManager().exec(new AddTask<SprinklerLinkModel>(pyMod.getSprinklerLinkModels(), fast, slow), "Add links");
		// The flags passed with the link must come out as INITIAL_STATE=.TRUE. and LATCH=.FALSE.
		// after the link is replaced.
		Sprinkler spk = new Sprinkler("SPK1", pyMod.getSprayModels().flatten().iterator().next(),
				new Sprinkler.TraditionalModel(fast, true, false), at(2, 2, 3.9));
		pyMod.getTaskManager().exec(new AddTask<IDevice>(pyMod.getDevices(), spk), "Add sprinkler");

		// The replace tasks are added before the delete, so the sprinkler already uses slow when
		// fast is removed. Executing the composite runs the whole change as one task named
		// "Delete".
		CompositeTask<PyroMod> delete = new CompositeTask<>(pyMod);
		for (Task t : Actions.getReplaceTasks(pyMod, fast, slow))
			delete.addTask(t);
		delete.addTask(Tasks.delete(fast));
		pyMod.getTaskManager().exec(delete, "Delete");

		String fds = export();
		// The PROP_ID joins the link's name and the spray model's name, so after the replacement
		// it carries "Slow".
		assertTrue(fds.contains("&DEVC ID='SPK1', PROP_ID='Slow_Water Spray', XYZ=2.0,2.0,3.9, INITIAL_STATE=.TRUE., LATCH=.FALSE./"), fds);
	}

	/** Count, negation and deadband statements map onto the FDS functions with their offsets and units. */
	@Test
	void countNotAndDeadbandControlsBecomeFdsFunctions() throws Exception {
		HeatLinkModel link = pyMod.getHeatLinkModels().flatten().iterator().next();
		HeatDetector[] hd = { new HeatDetector("HD0", link, at(0, 1, 3.9)), new HeatDetector("HD1", link, at(1, 1, 3.9)),
				new HeatDetector("HD2", link, at(2, 1, 3.9)) };
		Thermocouple tc = new Thermocouple("TC", at(2, 2, 2));
		pyMod.getTaskManager().exec(new AddTask<IDevice>(pyMod.getDevices(), hd[0], hd[1], hd[2], tc), "Add devices");
		// The same three alarm pins feed both count controls.
		List<ILogicOutPin> all = Arrays.asList(hd[0].getAlarmPin(), hd[1].getAlarmPin(), hd[2].getAlarmPin());

		ControlDesc atLeast2 = desc(ControlDesc.ACTION_ACTIVATE, ControlDesc.INPUT_DEVICE);
		atLeast2.setLogicType(ControlDesc.LOGIC_GE);
		atLeast2.setN(2);
		atLeast2.setSources(all);
		addObst("O1", control("GE2", atLeast2.save()));

		ControlDesc atMost1 = desc(ControlDesc.ACTION_ACTIVATE, ControlDesc.INPUT_DEVICE);
		atMost1.setLogicType(ControlDesc.LOGIC_LE);
		atMost1.setN(1);
		atMost1.setSources(all);
		addObst("O2", control("LE1", atMost1.save()));

		ControlDesc off = desc(ControlDesc.ACTION_DEACTIVATE, ControlDesc.INPUT_DEVICE);
		off.setSources(Arrays.asList(hd[0].getAlarmPin()));
		addObst("O3", control("OFF", off.save()));

		ControlDesc band = desc(ControlDesc.ACTION_ACTIVATE, ControlDesc.INPUT_DEADBAND);
		// The thermocouple's first output pin is taken as its measured value. The deadband control
		// needs a double-valued pin, not a logic one.
		band.setSourceMeasurer((IDoubleOutPin) tc.getOutputPins().get(0));
		band.setDBBound(new UnitDouble(323.15, SI.KELVIN), true);
		// The bounds are given in kelvin: 323.15 K and 373.15 K are 50 °C and 100 °C, the values
		// expected in SETPOINT.
		band.setDBBound(new UnitDouble(373.15, SI.KELVIN), false);
		addObst("O4", control("BAND", band.save()));

		String fds = export();
		// ">= 2" is "count > 1", written back as AT_LEAST 2 over the counted detectors
		assertTrue(fds.contains("&CTRL ID='GE2', FUNCTION_TYPE='AT_LEAST', N=2, LATCH=.FALSE., INPUT_ID='HD0','HD1','HD2'/"), fds);
		// "<= 1" is "count < 2", written as NOT AT_LEAST 2 (initial state true)
		assertTrue(fds.contains("&CTRL ID='LE1', FUNCTION_TYPE='AT_LEAST', N=2, LATCH=.FALSE., INITIAL_STATE=.TRUE., INPUT_ID='HD0','HD1','HD2'/"), fds);
		// deactivation is a NOT: ALL starting true
		assertTrue(fds.contains("&CTRL ID='OFF', FUNCTION_TYPE='ALL', LATCH=.FALSE., INITIAL_STATE=.TRUE., INPUT_ID='HD0'/"), fds);
		// deadband bounds are written in the unit of the measured quantity (degrees C)
		assertTrue(fds.contains("&CTRL ID='BAND', FUNCTION_TYPE='DEADBAND', SETPOINT=50.0,100.0, ON_BOUND='UPPER', LATCH=.FALSE., INPUT_ID='TC'/"), fds);
		// All four obstructions share the same box; this checks that O2 refers to the LE1 control
		// by its name.
		assertTrue(fds.contains("&OBST ID='O2', XB=0.0,0.5,1.0,2.0,0.0,2.0, CTRL_ID='LE1'/"), fds);
	}

	/** A control whose input is not connected is incomplete: it gets no record and its obstruction no CTRL_ID. */
	@Test
	void incompleteControlIsNotWritten() throws Exception {
		HeatDetector hd = new HeatDetector("HD", pyMod.getHeatLinkModels().flatten().iterator().next(), at(1, 1, 3.9));
		pyMod.getTaskManager().exec(new AddTask<IDevice>(pyMod.getDevices(), hd), "Add device");
		// A null signal leaves the bridge's input unconnected, which is what makes it incomplete.
		ControlBridge empty = control("EMPTY", null);
		// Fed by EMPTY's output pin, and never attached to an obstruction, so only its
		// completeness is checked.
		ControlBridge onEmpty = control("ON_EMPTY", empty.getOutputPins().get(0));
		ControlBridge ok = control("OK", hd.getAlarmPin());
		addObst("O1", empty);
		addObst("O2", ok);

		assertFalse(empty.isComplete());
		assertFalse(onEmpty.isComplete()); // a control fed by an incomplete one is incomplete too
		assertTrue(ok.isComplete());

		String fds = export();
		// "ON_EMPTY" contains "EMPTY", so this one check also shows that the control fed by the
		// incomplete one is not written.
		assertFalse(fds.contains("EMPTY"), fds);
		assertTrue(fds.contains("&OBST ID='O1', XB=0.0,0.5,1.0,2.0,0.0,2.0/"), fds);
		// A bridge fed straight by a detector's alarm pin is expected as a DEVC_ID on the
		// obstruction, not as a CTRL record.
		assertTrue(fds.contains("&OBST ID='O2', XB=0.0,0.5,1.0,2.0,0.0,2.0, DEVC_ID='HD'/"), fds);
	}

	/** The control dialog reads a delayed deactivation by a not-activating detector back with that detector as its source. */
	@Test
	void delayedDeactivationByNotActivatingDetectorLoadsItsDetector() throws Exception {
		HeatDetector hd = new HeatDetector("HD", pyMod.getHeatLinkModels().flatten().iterator().next(), at(1, 1, 3.9));
		pyMod.getTaskManager().exec(new AddTask<IDevice>(pyMod.getDevices(), hd), "Add device");
		ControlDesc off = desc(ControlDesc.ACTION_DEACTIVATE, ControlDesc.INPUT_DEVICE);
		// The source counts as not activating, and the deactivation is delayed by 5 s. Loading
		// must still find the detector behind this combination.
		off.setSourceActivates(false);
		off.setDelay(new UnitDouble(5.0, SI.SECOND));
		off.setSources(Arrays.asList(hd.getAlarmPin()));
		ControlBridge ctrl = control("OFF", off.save());

		ControlDesc loaded = new ControlDesc(false, false);
		// A new ControlDesc is filled only from the bridge's input pin, as the dialog would read
		// an existing control.
		loaded.load(ctrl.getInputPin());
		assertEquals(Arrays.asList(hd.getAlarmPin()), loaded.d_srcDetectors);
	}

	/** Deactivations by "any of" and "at least 1 of" two detectors: as sinks in the control dialog they invert their root. */
	@Test
	void deactivationsByLogicAndCountAreSinksThatInvert() {
		HeatLinkModel link = pyMod.getHeatLinkModels().flatten().iterator().next();
		HeatDetector hd1 = new HeatDetector("HD1", link, at(1, 1, 3.9));
		HeatDetector hd2 = new HeatDetector("HD2", link, at(3, 3, 3.9));
		pyMod.getTaskManager().exec(new AddTask<IDevice>(pyMod.getDevices(), hd1, hd2), "Add devices");
		// The same deactivation is built once with OR and once with GE, with N set to 1 for both.
		for (int logic : new int[] { ControlDesc.LOGIC_OR, ControlDesc.LOGIC_GE }) {
			ControlDesc off = desc(ControlDesc.ACTION_DEACTIVATE, ControlDesc.INPUT_DEVICE);
			off.setLogicType(logic);
			off.setN(1);
			off.setSources(Arrays.asList(hd1.getAlarmPin(), hd2.getAlarmPin()));
			// Each pass names its control after the logic constant, so the two bridges get
			// different names. The message reports which logic failed.
			assertTrue(Util.tryBuildHelper(control("OFF" + logic, off.save())).needsInvert, "logic " + logic);
		}
	}

	/**
	 * Wraps a free point as the location of a free-standing device.
	 */
	private static FreePointLoc at(double x, double y, double z) {
		return new FreePointLoc(new Point(new Point3d(x, y, z)));
	}

	private static ControlDesc desc(int action, int input) {
		ControlDesc desc = new ControlDesc(false, false);
		// Both ControlDesc constructor flags and the last setData flag are false in every test
		// here.
		desc.setData(action, input, false);
		return desc;
	}

	/** Adds a control fed by the given signal, named as the control panel names its statement. */
	private ControlBridge control(String name, IOutPin signal) {
		ControlBridge ctrl = new ControlBridge(name);
		// Without a signal the bridge is still added to the model, only unconnected.
		if (signal != null) {
			ctrl.getInputPin().connect(signal);
			// A source that is itself a ControlBridge is excluded, so feeding one bridge into
			// another never renames the upstream bridge.
			if (signal.getAttachedSource() instanceof IControl && !(signal.getAttachedSource() instanceof ControlBridge))
				((IControl) signal.getAttachedSource()).setName(name);
		}
		// The bridge is wired first and then added through the task manager as a "New Control"
		// task.
		pyMod.getTaskManager().exec(new AddTask<ControlBridge>(pyMod.getControls(), ctrl), "New Control");
		return ctrl;
	}

	private void addObst(String name, ControlBridge ctrl) {
		// The box runs from (0,1,0) to (0.5,2,2) and uses the default surface. This is why every
		// expected OBST record has XB=0.0,0.5,1.0,2.0,0.0,2.0.
		Obstruction obst = new Obstruction(name, GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 1, 0), new Point3d(0.5, 2, 2))),
				new Surface[] { pyMod.getDefaultSurface() });
		// The obstruction takes the bridge's first output pin. That wire is what produces its
		// CTRL_ID or DEVC_ID.
		obst.getInputPin().connect(ctrl.getOutputPins().get(0));
		pyMod.getTaskManager().exec(new AddTask<Obstruction>(pyMod.getObstructions(), obst), "Add obstruction");
	}

	/** Writes the model as File > Export > FDS does and joins multi-line records into one line. */
	private String export() throws Exception {
		File file = dir.resolve("model.fds").toFile();
		assertTrue(app.writeFDSFile(file, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
		// writeFDSFile must report success. A comma followed by a line break and indentation
		// becomes ", ", so "ID='HD1',\n      PROP_ID" becomes "ID='HD1', PROP_ID".
		return Files.readString(file.toPath()).replaceAll(",\\s*\\n\\s*", ", ");
	}

	private static int count(String text, String part) {
		// The part is quoted so characters like ( or ' are matched literally. Limit -1 keeps
		// trailing empty pieces, so k matches always give k+1 pieces. For example, "aXbX" split on
		// "X" gives "a", "b", "", which counts 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
