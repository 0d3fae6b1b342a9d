// Stand-in for the maker's thunderheadeng library (not available): guiDialog, the program's dialog
// with a central pane and a row of standard buttons (OK, Apply, Reset, Cancel, Close, Help); OK and
// Apply validate the pane first, the result of doModal tells which button closed the dialog.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;


/**
 * Modal dialog with an optional row of standard buttons under a central pane. Validation and
 * modified state are delegated to that pane, and button presses are passed on to registered
 * DlgListeners.
 */
public class guiDialog extends JDialog implements Modifiable, Validateable
{
	private static final long serialVersionUID = -5778852173570800106L;

	// Possible buttons (and results of doModal)
	public static final int OK = 1;
	public static final int APPLY = 2;
	public static final int RESET = 4;
	public static final int CANCEL = 8;
	public static final int CLOSE = 16;
	public static final int HELP = 32;

	private JPanel d_btnPanel;
	private guiPanel d_dialogPane;
	protected int d_status;

	private Window d_owner;
	private final List<DlgListener> d_listeners = new ArrayList<>();
	private JButton d_helpButton;
	private JButton d_okButton;
	private JButton d_cancelButton;
	private JButton d_closeButton;
	private JButton d_resetButton;
	private JButton d_applyButton;
	/** Shared by Escape, the window's close box and the Cancel button. */
	protected CancelListener d_cancelListener;

	private boolean d_minimumSizeEnabled = false;
	private boolean d_disposeAfterModal;

	public guiDialog(Window owner)
	{
		this(owner, "", 0);
	}

	public guiDialog(Window owner, String title)
	{
		this(owner, title, 0);
	}

	/**
	 * @param buttons the buttons to show, an or-ed set of OK, APPLY, RESET, CANCEL, CLOSE, HELP
	 */
	public guiDialog(Window owner, String title, int buttons)
	{
		super(owner, title);
		// Hiding the dialog disposes it; call setDisposeAfterModal(false) to reuse it.
		d_disposeAfterModal = true;
		init(owner, buttons);
	}

	private void init(Window owner, int buttons)
	{
		d_owner = owner;
		setResizable(false);
		setModal(true);

		JPanel btnHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		d_btnPanel = new JPanel(new GridLayout(1, 0, 5, 5));
		btnHolder.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));
		btnHolder.add(d_btnPanel);

		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));

		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(btnHolder, BorderLayout.SOUTH);

		d_cancelListener = new CancelListener();
		getRootPane().registerKeyboardAction(d_cancelListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(d_cancelListener);

		if((buttons & APPLY) != 0)
		{
			d_applyButton = new ApplyBtn(this);
			addButton(d_applyButton);
			getRootPane().setDefaultButton(d_applyButton);
		}
		if((buttons & OK) != 0)
		{
			d_okButton = new OkBtn(this);
			addButton(d_okButton);
			getRootPane().setDefaultButton(d_okButton);
		}
		if((buttons & RESET) != 0)
			addButton(d_resetButton = new ResetBtn(this));
		if((buttons & CANCEL) != 0)
			addButton(d_cancelButton = new CancelBtn(this));
		if((buttons & CLOSE) != 0)
			addButton(d_closeButton = new CloseBtn(this));
		if((buttons & HELP) != 0)
			addButton(d_helpButton = new HelpBtn(this));

		// A zero size makes prepareSize pack the dialog when it is first shown; a size set before
		// then is kept.
		setSize(0, 0);
	}

	/** @return the button (OK, APPLY, …) or null if the dialog has none */
	public JButton getButton(int button)
	{
		switch(button)
		{
			case OK: return d_okButton;
			case APPLY: return d_applyButton;
			case RESET: return d_resetButton;
			case CANCEL: return d_cancelButton;
			case CLOSE: return d_closeButton;
			case HELP: return d_helpButton;
			default: return null;
		}
	}

	/** Replaces the whole button row. */
	public void setButtons(JComponent[] buttons)
	{
		d_btnPanel.removeAll();
		for(JComponent b : buttons)
			addButton(b);
	}

	/** Adds a button to the row; it is made at least as wide as a Cancel button. */
	public void addButton(JComponent button)
	{
		Dimension minSize = new JButton("Cancel").getPreferredSize();
		if(button.getPreferredSize().getWidth() < minSize.width)
			button.setPreferredSize(minSize);
		d_btnPanel.add(button);
	}

	public guiPanel getDialogPane()
	{
		return d_dialogPane;
	}

	/**
	 * Packs when no size has been set or a minimum size is enforced, then puts back any explicit
	 * size.
	 */
	private void prepareSize()
	{
		Dimension setSize = getSize();
		boolean noSize = setSize.width == 0 || setSize.height == 0;
		if(noSize || d_minimumSizeEnabled)
			pack();
		if(d_minimumSizeEnabled)
			setMinimumSize(getPreferredSize());
		if(!noSize)
			setSize(setSize);
	}

	private void beginShowing()
	{
		// Closing the window any other way reports a cancel.
		d_status = CANCEL;
		prepareSize();
		setLocationRelativeTo(d_owner);
		setVisible(true);
	}

	/** Shows the dialog without blocking; false if it is already showing. */
	public boolean doModeless()
	{
		if(isVisible())
			return false;
		setModal(false);
		beginShowing();
		return true;
	}

	/**
	 * Shows the dialog and blocks until it is hidden.
	 * @return the button that closed it (OK, CANCEL, CLOSE, …)
	 */
	public int doModal()
	{
		setModal(true);
		beginShowing();
		return d_status;
	}

	/** Hides the dialog, and doModal returns the given status. */
	protected void endModal(int status)
	{
		d_status = status;
		setVisible(false);
	}

	public void setDisposeAfterModal(boolean dispose)
	{
		d_disposeAfterModal = dispose;
	}

	/** When enabled, the dialog cannot be made smaller than its preferred size. */
	public void setMinimumSizeEnabled(boolean enabled)
	{
		d_minimumSizeEnabled = enabled;
		if(!enabled)
			setMinimumSize(null);
	}

	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return d_dialogPane.validateData(showWarn, allowModify);
	}

	/** Fills the fields from the data; a hook for subclasses (the dialog itself never calls it). */
	public void loadValues()
	{
	}

	public boolean isModified()
	{
		return d_dialogPane.isModified();
	}

	public void setModified(boolean modified)
	{
		d_dialogPane.setModified(modified);
	}

	public void addDlgListener(DlgListener l)
	{
		d_listeners.add(l);
	}

	/** Tells the listeners that the button was pressed. */
	protected void fireButtonPressed(int button)
	{
		for(DlgListener l : new ArrayList<>(d_listeners))
		{
			switch(button)
			{
				case OK: l.okPressed(); break;
				case APPLY: l.applyPressed(); break;
				case CANCEL: l.cancelPressed(); break;
				case CLOSE: l.closePressed(); break;
				case HELP: l.helpPressed(); break;
				case RESET: l.resetPressed(); break;
			}
		}
	}

	/** Every hide path goes through here, so the dialog is disposed when it is hidden. */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if(!visible && d_disposeAfterModal)
			dispose();
	}

	/**
	 * Reports an invalid field: shows msg if warn, moves the focus to the field if modify.
	 * @return false, so that validateData can return this call's result
	 */
	protected boolean invalidateFld(boolean warn, boolean modify, Component field, String msg)
	{
		if(warn)
			showMessageBox(msg);
		if(modify && field != null)
			field.requestFocus();
		return false;
	}

	/** Same as invalidateFld for a value field; with modify its text is also selected for retyping. */
	protected boolean invalidateFormattedFld(boolean warn, boolean modify, ValueField<?> field, String msg)
	{
		invalidateFld(warn, modify, field, msg);
		if(modify && field != null)
			field.selectAll();
		return false;
	}

	protected void showMessageBox(String msg)
	{
		showInvalidEntryMessage(this, msg);
	}

	public static void showInvalidEntryMessage(Component parent, String message)
	{
		JOptionPane.showMessageDialog(parent, message, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
	}

	/** Requests the focus after the pending events are processed. */
	protected void requestFocusHack()
	{
		SwingUtilities.invokeLater(this::requestFocus);
	}

	/**
	 * Sets the size from two integer preferences; a missing or bad preference keeps that
	 * dimension.
	 */
	public void loadPreferredSize(String preferenceNameX, String preferenceNameY)
	{
		if(Application.getApp() == null)
			return;
		Dimension dim = getSize();
		boolean changed = false;
		try
		{
			dim.width = Integer.parseInt(Application.getApp().getPreference(preferenceNameX));
			changed = true;
		}
		catch(Exception e)
		{
		}
		try
		{
			dim.height = Integer.parseInt(Application.getApp().getPreference(preferenceNameY));
			changed = true;
		}
		catch(Exception e)
		{
		}
		if(changed)
			setSize(dim);
	}

	/** Stores the size in two preferences. */
	public void savePreferredSize(String preferenceNameX, String preferenceNameY)
	{
		if(Application.getApp() == null)
			return;
		Dimension d = getSize();
		Application.getApp().setPreference(preferenceNameX, Integer.toString(d.width));
		Application.getApp().setPreference(preferenceNameY, Integer.toString(d.height));
	}

	/** Cancels the dialog when Escape is hit or the window is closed. */
	protected class CancelListener extends WindowAdapter implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			cancel(true);
		}

		@Override
		public void windowClosing(WindowEvent e)
		{
			cancel(false);
		}

		private void cancel(boolean hide)
		{
			d_status = CANCEL;
			fireButtonPressed(CANCEL);
			if(hide)
				setVisible(false);
		}
	}

	/** Validates the dialog, then closes it with OK. */
	public static class OkBtn extends JButton
	{
		private static final long serialVersionUID = 6613577892314070488L;

		public OkBtn(final guiDialog dlg)
		{
			super("OK");
			addActionListener(e -> {
				if(dlg.validateData(true, true))
				{
					dlg.d_status = OK;
					dlg.fireButtonPressed(OK);
					dlg.setVisible(false);
				}
			});
		}
	}

	/** Validates the dialog and tells the listeners; the dialog stays open. */
	public static class ApplyBtn extends JButton
	{
		private static final long serialVersionUID = -6968857708775987036L;

		public ApplyBtn(final guiDialog dlg)
		{
			super("Apply");
			addActionListener(e -> {
				if(dlg.validateData(true, true))
				{
					dlg.d_status = APPLY;
					dlg.fireButtonPressed(APPLY);
				}
			});
		}
	}

	public static class ResetBtn extends JButton
	{
		private static final long serialVersionUID = 6299199455642133480L;

		public ResetBtn(final guiDialog dlg)
		{
			super("Reset");
			addActionListener(e -> dlg.fireButtonPressed(RESET));
		}
	}

	/** Same as Escape. */
	public static class CancelBtn extends JButton
	{
		private static final long serialVersionUID = 5844836095025038200L;

		public CancelBtn(guiDialog dlg)
		{
			super("Cancel");
			addActionListener(dlg.d_cancelListener);
		}
	}

	public static class CloseBtn extends JButton
	{
		private static final long serialVersionUID = 7466172221605359340L;

		public CloseBtn(final guiDialog dlg)
		{
			super("Close");
			addActionListener(e -> {
				dlg.d_status = CLOSE;
				dlg.fireButtonPressed(CLOSE);
				dlg.setVisible(false);
			});
		}
	}

	public static class HelpBtn extends JButton
	{
		private static final long serialVersionUID = 5199882236744880672L;

		public HelpBtn(final guiDialog dlg)
		{
			super("Help");
			addActionListener(e -> dlg.fireButtonPressed(HELP));
		}
	}
}
