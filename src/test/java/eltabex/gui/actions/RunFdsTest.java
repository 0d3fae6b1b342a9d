package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.Timer;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.ScriptApi;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Vent;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ClusterFDSDlg;
import eltabex.gui.DialogDriver;
import eltabex.gui.FDSRunMonitor;
import eltabex.io.TimeHistoryData;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * "Run FDS" and "Run FDS Cluster...": the run action writes the input file and starts FDS through
 * its launcher and mpiexec (here the stand-ins in stubs/fds, set as the FDS locations), then the
 * device results are read back as the Results menu's "Plot Device Results" reads them.
 */
class RunFdsTest {

	@TempDir Path dir;
	private final File fds = new File("stubs/fds").getAbsoluteFile();
	private boolean showResults;
	/** The dialogs seen showing, with the run waiting for them, at the timer's last tick. */
	private static final Set<Window> seen = new HashSet<>();

	@BeforeEach
	void modelAndFdsLocations() {
		PyroMod pyMod = room();
		for (String id : List.of("Temp1", "Temp2"))
			pyMod.getTaskManager().exec(new AddTask<>(pyMod.getDevices(), new GasPointMeasurer(id,
					Quantity.TEMPERATURE.create(), new FreePointLoc(new Point(new Point3d(2, 1, 2))))), "Add");

		showResults = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, new File(fds, "fds.exe").getPath());
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_RUNFDS, new File(fds, "runfds.exe").getPath());
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_MPIEXEC, new File(fds, "mpi/mpiexec.exe").getPath());
		// The 3D results viewer is not here, so it is not started after the run.
		PyroPrefs.set(PyroPrefs.PREF_RUNSV, false);
	}

	@AfterEach
	void restoreFdsLocations() {
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, null);
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_RUNFDS, null);
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_MPIEXEC, null);
		// Saved, since the cluster dialog's OK saved the preferences with the test's values.
		PyroPrefs.set(PyroPrefs.PREF_RUNSV, showResults, true);
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// an error dialog would block
	void runFdsThenReadTheDeviceResults() throws Exception {
		// What prepare() leaves for run(): the input file in its own folder beside the model.
		RunFdsActions.ARunFDSAction run = RunFdsActions.RUN_FDS_ACTION;
		run.d_outFile = new File(dir.toFile(), "model/model.fds");
		run.d_outFile.getParentFile().mkdirs();
		run.run();

		assertResultsRead(new File(dir.toFile(), "model/model.fds"));
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// an error dialog would block
	void clusterRunOnThisMachineThenReadTheDeviceResults() throws Exception {
		// A copy of the mpiexec stand-in, beside which no MPI user is registered yet.
		Path mpiexec = dir.resolve("mpi/mpiexec.exe");
		Files.createDirectories(mpiexec.getParent());
		Files.copy(new File(fds, "mpi/mpiexec.exe").toPath(), mpiexec, StandardCopyOption.COPY_ATTRIBUTES);
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_MPIEXEC, mpiexec.toString());
		// The hosts the cluster dialog saved last time: this machine, one process.
		int numHosts = PyroPrefs.getInt(PyroPrefs.PREF_CLUSTER_NUMHOSTS);
		String host = PyroPrefs.instance().getString("mpi_host_0", null);
		String procs = PyroPrefs.instance().getString("mpi_proc_0", null);
		PyroPrefs.set(PyroPrefs.PREF_CLUSTER_NUMHOSTS, 1, false);
		PyroPrefs.instance().set("mpi_host_0", "localhost");
		PyroPrefs.instance().set("mpi_proc_0", 1);
		Thread runner = Thread.currentThread();
		Timer user = new Timer(200, e -> answerPrompts(runner));
		try {
			user.start();
			// What prepare() leaves for run(): the cluster dialog's input file and hosts.
			RunFdsActions.ARunFDSAction run = RunFdsActions.RUN_FDS_CLUSTER_ACTION;
			run.d_outFile = run.getFilesToWrite(new File(dir.toFile(), "model.psm"))[0];
			run.d_outFile.getParentFile().mkdirs();
			run.run();
		} finally {
			user.stop();
			PyroPrefs.set(PyroPrefs.PREF_CLUSTER_NUMHOSTS, numHosts, false);
			PyroPrefs.instance().set("mpi_host_0", host);
			PyroPrefs.instance().set("mpi_proc_0", procs);
		}

		assertResultsRead(new File(dir.toFile(), "model/model.fds"));
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// a prompt left open would block
	void clusterDialogMovesTheInputFileBesideTheMovedModel() throws Exception {
		EltaBex app = EltaBex.getApp();
		PyroMod pyMod = app.getMediator();
		FDSClusterOptions options = new FDSClusterOptions(new File(dir.toFile(), "old/model/model.fds").getPath(), new HashMap<>());
		options.hasFileChanged = true;
		pyMod.setClusterOptions(options);
		app.setFilename(new File(dir.toFile(), "moved project/model.psm").getPath(), false);
		try {
			ClusterFDSDlg[] dlg = new ClusterFDSDlg[1];
			DialogDriver.onEdt(() -> dlg[0] = new ClusterFDSDlg(app.getMainFrame(), List.of(), pyMod));
			// "Update FDS file location to match new save location?": Yes
			JOptionPane box = DialogDriver.find(DialogDriver.showing(JDialog.class), JOptionPane.class);
			DialogDriver.onEdt(() -> box.setValue(JOptionPane.YES_OPTION));
			DialogDriver.onEdt(() -> { });
			assertEquals(new File(dir.toFile(), "moved project/model/model.fds"), dlg[0].getOutFile());
			DialogDriver.onEdt(dlg[0]::dispose);
		} finally {
			app.setFilename(null, false);
		}
	}

	/**
	 * The user's answers: OK in the cluster dialog, Ignore to the MPI service check (the Windows
	 * service query is not here) and a password for MPI to start processes. A dialog is answered
	 * at the tick after it is first seen showing with the run's thread waiting in its modal loop: a
	 * dialog hidden before that thread waits is waited for forever, and the option dialog clears
	 * its answer when its shown event comes, which may come after it is showing.
	 */
	private static void answerPrompts(Thread runner) {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof Dialog) || !w.isShowing() || runner.getState() != Thread.State.WAITING || seen.add(w))
				continue;
			seen.remove(w);
			String title = ((Dialog) w).getTitle();
			if (title.equals("Enter Password"))
				find(w, JPasswordField.class, "").setText("secret");
			if (title.equals("Cluster FDS Parameters") || title.equals("Enter Password"))
				((guiDialog) w).getButton(guiDialog.OK).doClick();
			else if (title.equals("Hydra Service Warning"))
				find(w, AbstractButton.class, "Ignore").doClick();
		}
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (!(child instanceof AbstractButton) || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static void assertResultsRead(File input) throws Exception {
		assertFalse(FDSRunMonitor.isFDSRunning());
		File[] files = FdsIoUtil.getFDSFiles(input);
		assertTrue(files[FdsIoUtil.FDSFILE_SMOKEVIEW].isFile(), "the 3D results file");
		TimeHistoryData devc = new TimeHistoryData(files[FdsIoUtil.FDSFILE_DEVC]);
		assertEquals(List.of("Time", "Temp1", "Temp2"), devc.getLabels());
		assertEquals(List.of("s", "C", "C"), devc.getUnits());
		assertEquals(11, devc.getNumValues());
		assertEquals(2.0, devc.getValues(10).get(0), 1e-9);	// the last row is at T_END
	}

	@Test
	void aShortTimeLineInTheOutputDoesNotStopItsReading() {
		FDSRunMonitor monitor = new FDSRunMonitor("model", new File(dir.toFile(), "model.fds").getPath());
		FDSRunMonitor.FDSTextMonitor output = monitor.new FDSTextMonitor(new ByteArrayInputStream(
				"Time\n Time Step:      1, Simulation Time:       0.20 s\n".getBytes()), Color.BLACK, false);
		output.run();	// the reader thread's loop, here on the test's thread
		assertFalse(output.isRunning(), "the output was read to its end");
		monitor.dispose();
	}

	/** The app's model, made a 4 m x 2 m x 3 m room with one mesh, an open door and a 2 s run. */
	static PyroMod room() {
		PyroMod pyMod = new ScriptApi().create(new String[0]).getMediator();
		pyMod.resetModel(true);
		pyMod.getTaskManager().exec(new AddTask<Grid>(pyMod.getGridManager(),
				new Grid("Mesh01", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER), 8, 4, 6)), "Add");
		pyMod.getTaskManager().exec(new AddTask<>(pyMod.getObstructions(), new Vent("Door",
				pyMod.getSurfaceMgr().get(PredefSurf.OPEN), new AARectangle((byte) 0, 4.0, 0, 0, 2, 3, false))), "Add");
		pyMod.getSimParams().getTime().setStopTime(new UnitDouble(2.0, SI.SECOND));
		return pyMod;
	}
}
