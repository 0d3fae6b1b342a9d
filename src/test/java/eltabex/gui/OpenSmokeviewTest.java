package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroPrefs;
import eltabex.ScriptApi;
import eltabex.gui.actions.FdsIoUtil;

/**
 * Results menu's "Open Smokeview...": the chosen .smv file of a finished run goes to the viewer at
 * the Smokeview location (here the stand-in stubs/fds/smokeview.exe), which is started with that
 * file; its results window closes when the viewer exits 0.
 */
class OpenSmokeviewTest {

	@TempDir Path dir;

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// an error dialog would block
	void openSmokeviewStartsTheViewerWithTheSmvFile() throws Exception {
		new ScriptApi().create(new String[0]);
		// The .smv path that belongs to room.fds in the temporary folder.
		File smv = FdsIoUtil.getFDSFiles(new File(dir.toFile(), "room.fds"))[FdsIoUtil.FDSFILE_SMOKEVIEW];
		// A minimal .smv body that holds only the CHID.
		Files.writeString(smv.toPath(), "CHID\n room\n");
		try {
			// The Smokeview location is set for this call only and reset to null in the finally
			// block.
			PyroPrefs.setFDSLoc(PyroPrefs.FDS_SMOKEVIEW, new File("stubs/fds/smokeview.exe").getAbsolutePath());
			// What the action runs with the file picked in its chooser.
			FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.SMOKEVIEW, null, smv);
		} finally {
			PyroPrefs.setFDSLoc(PyroPrefs.FDS_SMOKEVIEW, null);
		}

		// The file the viewer leaves next to the .smv names the path it was started with, and
		// nothing else.
		assertEquals(List.of(smv.getAbsolutePath()), Files.readAllLines(dir.resolve("room.smv.viewed")));
		// A visible results window titled with this .smv file means the viewer did not exit 0.
		for (Frame f : Frame.getFrames())
			assertFalse(f instanceof FDSRunMonitor && f.isVisible() && f.getTitle().endsWith(smv.getName()),
					"the results window stays open only when the viewer fails");
	}
}
