package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroPrefs;
import eltabex.ScriptApi;
import eltabex.gui.actions.FdsIoUtil;

/**
 * Results menu's "View Results..." (and "Show results when finished"): the .smv file of a finished
 * run goes to the results viewer found in the install folder (here the stand-in
 * stubs/EltaBexResults.exe), which connects back to the program's socket, answers its pid and
 * receives the file there; its results window closes when the viewer exits 0.
 */
class ViewResultsTest {

	@TempDir Path dir;

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// an error dialog would block
	void viewResultsSendsTheSmvFileToTheViewerOverTheSocket() throws Exception {
		EltaBex app = new ScriptApi().create(new String[0]);
		// The .smv path that belongs to room.fds in the temporary folder.
		File smv = FdsIoUtil.getFDSFiles(new File(dir.toFile(), "room.fds"))[FdsIoUtil.FDSFILE_SMOKEVIEW];
		Files.writeString(smv.toPath(), "CHID\n room\n");
		JFrame mainFrame = app.getMainFrame();
		// The main window's visibility and the socket preference are saved here and restored in
		// the finally block, so later tests see them unchanged.
		boolean shown = mainFrame.isVisible();
		boolean throughSocket = PyroPrefs.getBoolean(PyroPrefs.RESULTS_OPEN_THROUGH_SOCKET);
		try {
			mainFrame.setVisible(true);	// the viewer is placed over the main window
			// The socket route is switched on for this call only.
			PyroPrefs.set(PyroPrefs.RESULTS_OPEN_THROUGH_SOCKET, true);
			// What the action runs with the file picked in its chooser.
			FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.RESULTS, null, smv);
		} finally {
			PyroPrefs.set(PyroPrefs.RESULTS_OPEN_THROUGH_SOCKET, throughSocket);
			mainFrame.setVisible(shown);
		}

		// No -r argument: the viewer got the path only over the socket, after answering GET_PID.
		assertEquals(List.of(smv.getAbsolutePath()), Files.readAllLines(dir.resolve("room.smv.viewed")));
		// A visible results window titled with this .smv file means the viewer did not exit 0.
		for (Frame f : Frame.getFrames())
			assertFalse(f instanceof FDSRunMonitor && f.isVisible() && f.getTitle().endsWith(smv.getName()),
					"the results window stays open only when the viewer fails");
	}
}
