package eltabex;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JProgressBar;
import javax.swing.Timer;

import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.license3.LicenseManager;

/**
 * Shown while all floating licenses are in use and the license request waits in the license
 * server's queue. The dialog closes by itself (result OK) once the request leaves the queue, or
 * when the user cancels. It only waits: whether a license was granted is for the caller to check.
 */
public class FloatingWaitDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** How often the queue state is checked, in milliseconds. */
	private static final int POLL_MS = 1000;

	private final LicenseManager d_licenseMgr;
	private final Timer d_timer;

	public FloatingWaitDlg(Window owner, LicenseManager licenseMgr) {
		// Only a Cancel button. OK comes from the timer or from the early return in doModal.
		super(owner, Intl.intl("Waiting for License"), CANCEL);
		d_licenseMgr = licenseMgr;

		MultiLineLabel msg = new MultiLineLabel(Intl.intl(
			"All floating licenses are in use. EltaBex is waiting in the license server's queue and "
			+ "will start when a license becomes available."));
		msg.setColumns(35);
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		getDialogPane().add(msg, BorderLayout.CENTER);
		getDialogPane().add(progress, BorderLayout.SOUTH);

		// A Swing Timer fires on the event dispatch thread, so endModal runs on the GUI thread. It
		// polls once a second.
		d_timer = new Timer(POLL_MS, e -> {
			if (!d_licenseMgr.inQueue())
				endModal(OK);
		});
	}

	@Override
	public int doModal() {
		// The request may have left the queue before the dialog is shown.
		if (!d_licenseMgr.inQueue()) {
			// The dialog was never shown, but it is disposed so its window resources are released.
			dispose();
			return OK;
		}
		d_timer.start();
		try {
			return super.doModal();
		} finally {
			// Stopped in finally so polling ends on cancel, on OK and on an exception alike.
			d_timer.stop();
		}
	}
}
