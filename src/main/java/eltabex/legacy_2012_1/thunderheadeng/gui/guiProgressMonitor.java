/*
 * Shows a progress dialog that opens and closes itself as the progress value changes. Each
 * setProgress or setIndeterminate call runs checkProgress, which opens the dialog through show
 * while the value is below the maximum or the bar is indeterminate, and closes it once a
 * determinate bar reaches the maximum. A background thread waits on the modal dialog and marks the
 * monitor cancelled when the dialog ends with any status other than guiDialog.OK, and callers poll
 * isCancelled. The same labels and bar go into each dialog that createDialog builds.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import eltabex.Intl;

public class guiProgressMonitor {
	/**
	 * parentComponent must be a JFrame or JDialog, because createDialog casts it to one of them.
	 * Setting the range here does not call checkProgress, so nothing is shown until the first
	 * setProgress or setIndeterminate.
	 */
	public guiProgressMonitor(Component parentComponent, String message, String note, int min, int max) {
		assert parentComponent instanceof JFrame || parentComponent instanceof JDialog;
		d_cancelled = false;
		d_showingProgress = false;
		
		d_parent = parentComponent;
		d_title = Intl.intl("Progress");
		d_note = note;
		d_message = message;
		d_progBar = new JProgressBar();
		setMinimum(min);
		setMaximum(max);
		
		d_noteLbl = new guiLabel(d_note);
		d_messageLbl = new guiLabel(d_message);
		
		// Placeholder dialog, so setMessage and setNote have something to repaint before show
		// builds the real one.
		d_dialog = new guiDialog(null);
	}
	
	public void setIndeterminate(boolean indeterminate) {
		d_progBar.setIndeterminate(indeterminate);
		checkProgress();
	}
	
	public boolean isIndeterminate() {
		return d_progBar.isIndeterminate();
	}
	
	public void show() {
		// Set before the thread starts, so further checkProgress calls do not open a second
		// dialog.
		d_showingProgress = true;
		d_dialog = createDialog();
		// show returns at once. The thread waits on doModal and turns any non-OK end into a
		// cancel, which stops checkProgress from reopening the dialog.
		new Thread() {
			public void run() {
				int result = d_dialog.doModal();
				if ( result != guiDialog.OK ) {
					d_cancelled = true;
					d_showingProgress = false;
				}
			}
		}.start();
	}
	
	public void close() {
		close(16);
	}
	
	private void close(int status) {
		d_showingProgress = false;
		d_dialog.endModal(status);
	}
	
	public int getMaximum() {
		return d_progBar.getMaximum();
	}
	
	public void setMaximum(int maximum) {
		d_progBar.setMaximum(maximum);
	}
	
	public int getMinimum() {
		return d_progBar.getMinimum();
	}
	
	public void setMinimum(int minimum) {
		d_progBar.setMinimum(minimum);
	}
	
	public String getMessage() { return d_message; }
	
	public void setMessage(String message) {
		d_message = message;
		d_messageLbl.setText(message);
		d_dialog.repaint();
	}
	
	public String getNote() { return d_note; }
	
	public void setNote(String note) {
		d_note = note;
		d_noteLbl.setText(note);
		d_dialog.repaint();
	}
	
	public boolean isCancelled() { return d_cancelled; }
	
	public void setProgress(int nv) {
		d_progBar.setValue(nv);
		checkProgress();
	}
	
	private guiDialog createDialog() {
		guiDialog dialog = d_parent instanceof JFrame ? 
				new guiDialog((JFrame)d_parent, d_title, 8)
				: new guiDialog((JDialog)d_parent, d_title, 8);

		Icon icon = UIManager.getIcon("OptionPane.informationIcon");
		guiLabel iconLbl = new guiLabel(icon);
		d_progBar.setPreferredSize(new Dimension(200, d_progBar.getPreferredSize().height));
		
		guiPanel iconPanel = new guiPanel(new BorderLayout());
		iconPanel.add(iconLbl, BorderLayout.NORTH);
		
		guiPanel messagePanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(messagePanel, d_messageLbl, 0, 0, 1, 1, 0, 6, 6, 0, 0, 1.0, 1.0, GridBagConstraints.WEST);
		GridBagUtil.add(messagePanel, d_noteLbl, 0, 1, 1, 1, 0, 6, 6, 0, 0, 1.0, 1.0, GridBagConstraints.WEST);
		GridBagUtil.add(messagePanel, d_progBar, 0, 2, 1, 1, 0, 6, 0, 0, 2, 1.0, 1.0, GridBagConstraints.WEST);
		
		guiPanel cp = dialog.getDialogPane(); 
		cp.setLayout(new BorderLayout());
		cp.add(iconPanel, BorderLayout.WEST);
		cp.add(messagePanel, BorderLayout.CENTER);
		
		dialog.setResizable(true);
		return dialog;
	}
	
	private void checkProgress() {
		if ( !d_showingProgress ) {
			// Example with range 0..10: setProgress(3) opens the dialog and setProgress(10) closes
			// it with status 1. A later setProgress(5) opens a new dialog unless the user
			// cancelled.
			if ( !d_cancelled && ( d_progBar.getValue() < d_progBar.getMaximum() || d_progBar.isIndeterminate() ) )
				show();
		} else {
			if ( d_progBar.getValue() >= d_progBar.getMaximum() && !d_progBar.isIndeterminate() )
				close(1);
		}
	}
	
	private guiDialog d_dialog;
	private guiLabel d_noteLbl;
	private guiLabel d_messageLbl;
	private JProgressBar d_progBar;
	private boolean d_indeterminate;
	/**
	 * Volatile because the modal thread writes these flags while the caller's thread reads them.
	 */
	private volatile boolean d_cancelled;
	private volatile boolean d_showingProgress;
	private Component d_parent;
	private String d_title;
	private String d_note;
	private String d_message;
}
