package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import cloudfds.CloudFDSService;
import eltabex.EltaBex;
import eltabex.PyroPrefs;
import eltabex.gui.CloudFDSDlg;
import eltabex.gui.CloudFDSJobsDlg;
import eltabex.gui.FDSRunMonitor;
import thunderheadeng.gui.HTMLLabel;
import thunderheadeng.gui.guiDialog;

/**
 * "Run FDS Cloud": the Cloud FDS Parameters dialog takes the API key, the run uploads the input
 * file and starts the simulation on the cloud service (the stand-in stubs/cloudfds, pointed at by
 * the setting eltabex.cloudFDSURL), "View FDS Cloud Jobs" lists it and the run window's Stop
 * stops it.
 */
class RunFdsCloudTest {

	@TempDir Path dir;

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// an error dialog would block
	void runInTheCloudThenListAndStopTheJob() throws Exception {
		// The URL is built from the port the service reports through getPort, not from the 0 it
		// was given.
		CloudFDSService service = new CloudFDSService(0, "key-21", dir.resolve("cloud").toFile());
		System.setProperty("eltabex.cloudFDSURL", "http://localhost:" + service.getPort());
		RunFdsTest.room();
		// The saved key is put back in the finally block, since the dialog's OK stores key-21 as
		// the preference.
		String key = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);
		try {
			RunFdsActions.ARunFDSAction run = RunFdsActions.RUN_FDS_CLOUD_ACTION;
			run.d_outFile = new File(dir.toFile(), "model/model.fds");
			run.d_outFile.getParentFile().mkdirs();
			// A FutureTask, so running.get() both waits for the run to end and rethrows any
			// exception from the run's thread here.
			FutureTask<Void> running = new FutureTask<>(run, null);
			Thread runner = new Thread(running);
			runner.start();
			// The user enters the key in the Cloud FDS Parameters dialog and presses OK, once the
			// run's thread waits in the dialog's modal loop: a dialog hidden before then is waited
			// for forever.
			CloudFDSDlg dlg = showing(CloudFDSDlg.class);
			while (runner.getState() != Thread.State.WAITING)
				Thread.sleep(10);
			// The text is set and OK clicked on the event thread, in one step.
			EventQueue.invokeAndWait(() -> {
				find(dlg, JTextField.class).get(0).setText("key-21");
				dlg.getButton(guiDialog.OK).doClick();
			});
			running.get();

			// One folder per uploaded run; its model.fds must match the written input file byte
			// for byte.
			File[] folders = dir.resolve("cloud").toFile().listFiles();
			assertEquals(1, folders.length);
			assertArrayEquals(Files.readAllBytes(run.d_outFile.toPath()), Files.readAllBytes(new File(folders[0], "model.fds").toPath()));
			assertEquals(List.of("model (1)", "RUNNING"), jobs());

			// The run monitor is still showing after the run's thread has finished; its Stop
			// button stops the cloud job.
			FDSRunMonitor monitor = showing(FDSRunMonitor.class);
			EventQueue.invokeAndWait(() -> find(monitor, AbstractButton.class).stream()
					.filter(b -> b.getText().equals("Stop")).findFirst().get().doClick());
			assertEquals(List.of("model (1)", "STOPPED"), jobs());
			// Disposed so no monitor window is left showing for later tests.
			EventQueue.invokeAndWait(monitor::dispose);
		} finally {
			EltaBex.setPref(PyroPrefs.FDSFEA_ApiKey, key, false);
			service.stop();
		}
	}

	/** Opens View FDS Cloud Jobs and reads its rows: job name and status, then closes it. */
	private static List<String> jobs() throws Exception {
		// Queued rather than run with invokeAndWait, because the jobs dialog is modal and would
		// block the call until it closes.
		EventQueue.invokeLater(() -> ((Action) Actions.VIEW_FDS_CLOUD_JOBS_ACTION).actionPerformed(null));
		CloudFDSJobsDlg dlg = showing(CloudFDSJobsDlg.class);
		List<String> rows = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			// The greedy leading .* keeps the text of the last link in the label, trimmed; the
			// label's parent holds the status at child 2.
			for (HTMLLabel name : find(dlg, HTMLLabel.class))
				rows.addAll(List.of(name.getText().replaceAll("(?s).*<a[^>]*>\\s*(.*?)\\s*</a>.*", "$1"),
						((JLabel) name.getParent().getComponent(2)).getText()));
			// Closing ends the dialog's modal loop, so the queued action returns.
			dlg.getButton(guiDialog.OK).doClick();
		});
		return rows;
	}

	/**
	 * The newest showing window of that class, waited for. A window made on another thread is
	 * listed, and reads as showing, while its constructor still runs; it is displayable only once
	 * pack or show has made its peer.
	 */
	private static <T extends Window> T showing(Class<T> type) throws Exception {
		List<T> found = new ArrayList<>();
		while (found.isEmpty())
			EventQueue.invokeAndWait(() -> Arrays.stream(Window.getWindows())
					.filter(w -> type.isInstance(w) && w.isShowing() && w.isDisplayable()).forEach(w -> found.add(type.cast(w))));
		// The last one in Window.getWindows() is taken as the newest.
		return found.get(found.size() - 1);
	}

	/**
	 * Collects every match depth-first, nested containers included, in component order.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
}
