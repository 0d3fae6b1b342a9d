/*
 * Builds a dialog with a content pane in the centre and a right-aligned row of standard buttons
 * along the bottom, chosen by OR-ing the button flags. Each button, Escape and the window's close
 * box record a status code in d_status, notify the registered DlgListeners in order, and most then
 * hide the dialog. setVisible disposes on hide unless told otherwise, and doModal returns d_status
 * once the modal show ends. Validation and the modified flag are passed to the content pane. The
 * dialog size can be packed, kept above a minimum, or saved to and restored from application
 * preferences.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import eltabex.Intl;

import thunderheadeng.gui.Application;

public class guiDialog extends JDialog implements Modifiable, Validateable {

	private static final long serialVersionUID = -5778852173570800106L;

	// Possible Buttons
	public static final int OK = 1;
	/**
	 * The flags are distinct powers of two, so a set of buttons is their sum: OK|CANCEL is 9 and
	 * builds an OK and a Cancel button.
	 */
	public static final int APPLY = 2;
	public static final int RESET = 4;
	public static final int CANCEL = 8;
	public static final int CLOSE = 16;
	public static final int HELP = 32;

	// Dialog level variables
	private JPanel d_btnPanel;
	private guiPanel d_dialogPane;
	/**
	 * Last button code recorded; doModal returns it after the dialog is hidden.
	 */
	protected int d_status;

	private Window d_owner = null;
	/**
	 * Holds DlgListener objects, called in the order they were added.
	 */
	private Vector d_listeners = new Vector();   // Modal listeners
	private JButton d_helpButton;
	private JButton d_okButton;
	private JButton d_cancelButton;
	private JButton d_closeButton;
	private JButton d_resetButton;
	private JButton d_applyButton;
	protected CancelListener d_cancelListener; // common for all modal dialogs

	private boolean d_minimumSizeEnabled = false;

	/**
	 * True by default from the constructor, so each hide also disposes the dialog.
	 */
	private boolean d_disposeAfterModal;

	private final WaitCursorMgr d_waitCursorMgr;

	public guiDialog(Window owner) {
		this(owner, "", 0);
	}

	public guiDialog(Window owner, String title) {
		this(owner, title, 0);
	}

	public guiDialog(Window owner, String title, int buttons) {
		super(owner, title);
		d_disposeAfterModal = true;
		init(owner, buttons);
		d_waitCursorMgr = new WaitCursorMgr(this);
	}
	
	private void init(Window owner, int buttons) {
		d_owner = owner;

		// Modal by default; doModal and doModeless each set the mode again before showing.
		setResizable(false);
		setModal(true);

		// Layout both panels
		JPanel btnHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

		// One row with as many equal-width columns as there are buttons, so every button takes the
		// width of the widest.
		d_btnPanel = new JPanel(new GridLayout(1, 0, 5, 5));

		btnHolder.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));

		btnHolder.add(d_btnPanel);

		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));

		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(btnHolder, BorderLayout.SOUTH);

		// Listen for escape + cancel (below)
		d_cancelListener = new CancelListener();

		// The cancel listener must exist before any button is built, because CancelBtn registers
		// this same object as its action listener.
		getRootPane().registerKeyboardAction(d_cancelListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(d_cancelListener);

		// Create all the requested buttons
		if ((buttons & APPLY) != 0) {
			JButton button = d_applyButton = new ApplyBtn(this);

			addButton(button);
			getRootPane().setDefaultButton(button);
		}

		// OK is checked after Apply, so when both flags are given OK ends up as the default button
		// for Enter.
		if ((buttons & OK) != 0) {
			JButton button = d_okButton = new OkBtn(this);

			addButton(button);
			getRootPane().setDefaultButton(button);
		}

		if ((buttons & RESET) != 0) {
			JButton button = d_resetButton = new ResetBtn(this);

			addButton(button);
		}

		if ((buttons & CANCEL) != 0) {
			JButton button = d_cancelButton = new CancelBtn(this);
			addButton(button);
		}

		if ((buttons & CLOSE) != 0) {
			JButton button = d_closeButton = new CloseBtn(this);

			addButton(button);
		}

		if ((buttons & HELP) != 0) {
			d_helpButton = new HelpBtn(this);
			addButton(d_helpButton);

		}

		// A zero size makes prepareSize pack the dialog the first time it is shown, unless a
		// caller sets a size first.
		setSize(0, 0);
	}

	public WaitCursorMgr getWaitCursorMgr() {
		return d_waitCursorMgr;
	}

	public void beginWaitCursor() {
		d_waitCursorMgr.beginWaitCursor();
	}

	public void beginWaitCursor(boolean delay) {
		d_waitCursorMgr.beginWaitCursor(delay);
	}

	public void beginWaitCursor(int delay) {
		d_waitCursorMgr.beginWaitCursor(delay);
	}

	public void endWaitCursor() {
		d_waitCursorMgr.endWaitCursor();
	}

	public void setDialogComponent(JComponent comp) {
		getDialogPane().add(comp, BorderLayout.CENTER);
	}

	/**
	 * Each panel is wrapped in a left-aligned FlowLayout with 12-pixel gaps, so it keeps its
	 * preferred size instead of stretching to fill the tab; names[i] becomes the title of tab i.
	 */
	public void setDialogComponents(JComponent[] panels, String[] names) {
		assert panels != null && names != null;
		assert panels.length == names.length;

		JTabbedPane tabs = new JTabbedPane();
		for (int i = 0; i < panels.length; i++) {
			FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 12, 12);
			guiPanel insetPanel = new guiPanel(layout);
			insetPanel.add(panels[i]);
			tabs.add(names[i], insetPanel);
		}
		setDialogComponent(tabs);
	}

	/**
	 * Takes a single flag; a combined value such as 9, or a button that was never built, gives
	 * null.
	 */
	public JButton getButton(int button) {
		switch (button) {
			case OK:
				return d_okButton;
			case APPLY:
				return d_applyButton;
			case RESET:
				return d_resetButton;
			case CANCEL:
				return d_cancelButton;
			case CLOSE:
				return d_closeButton;
			case HELP:
				return d_helpButton;
			default:
				return null;
		}
	}

	/**
	 * Only the panel is cleared; the button fields still refer to the old buttons, so getButton
	 * keeps returning them.
	 */
	public void setButtons(final JComponent[] buttons) {
		d_btnPanel.removeAll();
		for (int i = 0; i < buttons.length; i++)
			addButton(buttons[i]);
	}

	/**
	 * The temporary Cancel button is never shown; it only measures the width a localized Cancel
	 * label needs, and a narrower button takes that whole size, height included.
	 */
	public void addButton(final JComponent button) {
		JButton tmpButton = new JButton(Intl.intl("Cancel"));
		Dimension minSize = tmpButton.getPreferredSize();

		// Keep every button at least as wide as a Cancel button
		if (button.getPreferredSize().getWidth() < minSize.width) {
			button.setPreferredSize(minSize);
		}

		d_btnPanel.add(button);
	}

	public guiPanel getDialogPane() {
		return d_dialogPane;
	}

	public void setHelpIDString(String id) {
	}

	/**
	 * Packs when no size has been set or when minimum sizing is on, then puts back any size the
	 * caller set. For example, with setSize(400, 300) and minimum sizing on, the dialog packs,
	 * records the packed size as its minimum, and returns to 400x300.
	 */
	public void prepareSize() {
		Dimension setSize = getSize();
		if (setSize.width == 0 || setSize.height == 0 || d_minimumSizeEnabled)
			pack();

		if (d_minimumSizeEnabled)
			setMinimumSize(getPreferredSize());

		if (setSize.width == 0 || setSize.height == 0)
			;
		else {
			setSize(setSize);
		}

	}

	private void beginShowing() {
		// Set before showing so that a close that bypasses every button still reports CANCEL.
		d_status = CANCEL; // In case the window is closed
		prepareSize();
		setLocationRelativeTo(d_owner);
		setVisible(true);
	}

	public boolean doModeless() {
		// Returns false without showing the dialog again while it is already on screen.
		if (isVisible())
			return false; // only one of us allowed

		setModal(false); // Turn off modal mode

		beginShowing();

		return true;
	}

	public int doModal() {
		setModal(true);

		// For a modal dialog setVisible(true) blocks until the dialog is hidden, so the status
		// returned is the one set by the button that closed it.
		beginShowing();

		return d_status;
	}

	protected void endModal(int status) {
		d_status = status;
		setVisible(false); // Enable parent and disappear
	}

	public void setDisposeAfterModal(boolean dispose) {
		d_disposeAfterModal = dispose;
	}

	/**
	 * The same event mask is enabled or disabled, so processComponentEvent only clamps the size
	 * while minimum sizing is on.
	 */
	public void setMinimumSizeEnabled(boolean enabled) {
		// component, focus, mouse motion and window events
		if (enabled)
			enableEvents(101L);
		else
			disableEvents(101L);
		d_minimumSizeEnabled = enabled;
	}

	/**
	 * Pushes the dialog back to at least its minimum size after each component event; a width of
	 * 150 against a minimum of 200 becomes 200.
	 */
	protected void processComponentEvent(ComponentEvent e) {
		super.processComponentEvent(e);
		Dimension d = getSize();
		Dimension minSize = getMinimumSize();
		if (d.width < minSize.width)
			d.width = minSize.width;
		if (d.height < minSize.height)
			d.height = minSize.height;
		setSize(d);
	}

	public int getStatus() {
		return d_status;
	}

	@Deprecated
	public final boolean validateData() throws Exception {
		throw new Exception("No. You lose.");
	}

	public boolean validateData(boolean showWarn, boolean modifyData) {
		return d_dialogPane.validateData(showWarn, modifyData);
	}

	public boolean isModified() {
		return d_dialogPane.isModified();
	}

	public void setModified(boolean modified) {
		d_dialogPane.setModified(modified);
	}

	public void addDlgListener(DlgListener l) {
		d_listeners.add(l);
	}

	public void removeDlgListener(DlgListener l) {
		d_listeners.remove(l);
	}

	/**
	 * A code that is not one of the six flags reaches no listener method.
	 */
	protected void fireButtonPressed(int button) {
		for (int i = 0; i < d_listeners.size(); i++) {
			DlgListener l = (DlgListener) d_listeners.get(i);
			switch (button) {
				case OK:
					l.okPressed();
					break;
				case APPLY:
					l.applyPressed();
					break;
				case CANCEL:
					l.cancelPressed();
					break;
				case CLOSE:
					l.closePressed();
					break;
				case HELP:
					l.helpPressed();
					break;
				case RESET:
					l.resetPressed();
					break;

			}
		}
	}

	/**
	 * Every hide path, including the buttons, Escape and endModal, goes through here, so a
	 * disposing dialog releases its resources on each hide.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible && d_disposeAfterModal)
			dispose();
	}

	/**
	 * Always returns false, so a validateData body can end with return invalidateFld(...) once it
	 * finds a bad field.
	 */
	protected boolean invalidateFld(boolean warn, boolean modify, guiField field, String msg) {
		if (warn)
			showMessageBox(msg);

		if (modify)
			field.requestFocus();

		return false; // Return value for the validateData routine
	}

	protected void showMessageBox(String msg) {
		showInvalidEntryMessage(this, msg);
	}

	public static void showInvalidEntryMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
		return;
	}

	// Cancels the dialog when ESCAPE is hit or the window is closed
	private class CancelListener extends WindowAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			cancel(true);
		}

		public void windowClosing(WindowEvent e) {
			// JDialog's default close operation already hides the window, and that hide still goes
			// through the overridden setVisible.
			cancel(false /*no need to hide dialog*/);
		}

		private void cancel(boolean hide) {
			d_status = CANCEL;
			fireButtonPressed(CANCEL);
			if (hide)
				setVisible(false);
		}
	}

	public static class OkBtn extends JButton {
		private static final long serialVersionUID = 6613577892314070488L;
		private guiDialog d_dlg;

		public OkBtn(guiDialog dlg) {
			super(Intl.intl("OK"));
			d_dlg = dlg;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					 
					// With both flags true a failed check shows its warning and moves focus to the
					// bad field, and the dialog stays open.
					if (d_dlg.validateData(true, true)) {
						d_dlg.d_status = OK;
						d_dlg.fireButtonPressed(OK);
						d_dlg.setVisible(false);
					}
				}
			});
		}
	}

	public static class ApplyBtn extends JButton {
		private static final long serialVersionUID = -6968857708775987036L;
		private guiDialog d_dlg;

		public ApplyBtn(guiDialog dlg) {
			super(Intl.intl("Apply"));
			d_dlg = dlg;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Same check as OK, but the dialog stays open after a successful Apply.
					if (d_dlg.validateData(true, true)) {
						d_dlg.d_status = APPLY;
						d_dlg.fireButtonPressed(APPLY);
					}
				}
			});
		}
	}

	public static class ResetBtn extends JButton {
		private static final long serialVersionUID = 6299199455642133480L;
		private guiDialog d_dlg;

		public ResetBtn(guiDialog dlg) {
			super("Reset");
			d_dlg = dlg;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Reset only notifies the listeners; it leaves d_status and the visibility
					// unchanged.
					d_dlg.fireButtonPressed(RESET);
				}
			});

		}
	}

	public static class CancelBtn extends JButton {
		private static final long serialVersionUID = 5844836095025038200L;
		private guiDialog d_dlg;

		public CancelBtn(guiDialog dlg) {
			super(Intl.intl("Cancel"));
			d_dlg = dlg;
			// Shares the Escape path, so clicking Cancel sets CANCEL, notifies the listeners and
			// hides the dialog.
			addActionListener(d_dlg.d_cancelListener);
		}
	}

	public static class CloseBtn extends JButton {
		private static final long serialVersionUID = 7466172221605359340L;
		private guiDialog d_dlg;

		public CloseBtn(guiDialog dlg) {
			super(Intl.intl("Close"));
			d_dlg = dlg;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Close skips validation, unlike OK.
					d_dlg.d_status = CLOSE;
					d_dlg.fireButtonPressed(CLOSE);
					d_dlg.setVisible(false);
				}
			});
		}
	}

	public static class HelpBtn extends JButton {
		private static final long serialVersionUID = 5199882236744880672L;
		private guiDialog d_dlg;

		public HelpBtn(guiDialog dlg) {
			super(Intl.intl("Help"));
			d_dlg = dlg;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					d_dlg.fireButtonPressed(HELP);
				}
			});
		}
	}

	protected void requestFocusHack() {
		// The focus request is queued to run on the event thread after the events already pending.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				requestFocus();
			}
		});
	}

	/**
	 * Each preference is read and parsed on its own; a missing or unparseable value leaves that
	 * side unchanged. With X "640" and Y "abc", the width becomes 640, the height keeps its
	 * current value, and the new size is applied.
	 */
	public void loadPreferredSize(String preferenceNameX, String preferenceNameY) {
		if (Application.getApp() != null) {
			Dimension dim = this.getSize();
			boolean sizeChanged = false;
			String sizeXS = Application.getApp().getPreference(preferenceNameX);
			if (sizeXS != null) {
				try {
					Integer sizeX = Integer.valueOf(sizeXS);
					dim.width = sizeX.intValue();
					sizeChanged = true;
				}
				catch (Exception e) {
				}
			}
			String sizeYS = Application.getApp().getPreference(preferenceNameY);
			if (sizeYS != null) {
				try {
					Integer sizeY = Integer.valueOf(sizeYS);
					dim.height = sizeY.intValue();
					sizeChanged = true;
				}
				catch (Exception e) {
				}
			}
			if (sizeChanged) {
				this.setSize(dim);
			}
		}
	}

	/**
	 * Stores the current width and height as decimal strings under the two given names, in the
	 * form loadPreferredSize reads back.
	 */
	public void savePreferredSize(String preferenceNameX, String preferenceNameY) {
		if (Application.getApp() != null) {
			Dimension d = this.getSize();
			Application.getApp().setPreference(preferenceNameX, Integer.valueOf(d.width).toString());
			Application.getApp().setPreference(preferenceNameY, Integer.valueOf(d.height).toString());
		}
	}

	/**
	 * Shows one OK-only dialog with a long button as its content and prints the status returned by
	 * the first modal show.
	 */
	public static void main(String[] argv) {
		guiDialog dlg = new guiDialog((JDialog) null, "hi there", OK);
		dlg.getDialogPane().add(new JButton("Now is the time for all good men to come to the aid of their party."));
		System.out.println(dlg.doModal());
		dlg.doModal();
		dlg.doModal();
		dlg.doModal();
	}

}
