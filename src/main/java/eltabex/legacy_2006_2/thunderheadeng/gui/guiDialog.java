/*
 * Builds a dialog that holds a caller-filled pane above a right-aligned row of standard buttons
 * chosen by a bit mask. The OK, Apply, Close and Cancel buttons, the Escape key and the window's
 * close box set d_status and notify each registered DlgListener through fireButtonPressed; OK,
 * Cancel and Close also hide the dialog. doModal and doModeless pack or size the dialog, center it
 * and show it, and a modal show blocks until the dialog is hidden, so doModal returns the status
 * the hiding handler set. Hiding disposes the dialog unless setDisposeAfterModal(false) was
 * called, and validation and the modified flag are forwarded to the pane.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class guiDialog extends JDialog implements Modifiable {
    private static final long serialVersionUID = -9121253956771601671L;

    // button types
    public static final int OK = 0x1;
    /**
     * Each button type is a separate bit, so several can be ORed into the buttons argument, for
     * example OK | CANCEL = 0x9 creates both; getButton and fireButtonPressed expect a single
     * flag.
     */
    public static final int APPLY = 0x2;
    public static final int RESET = 0x4;
    public static final int CANCEL = 0x8;
    public static final int CLOSE = 0x10;
    public static final int HELP = 0x20;

    // controls
    private JPanel d_btnPanel;
    /**
     * Holds the caller's controls; validateData, isModified and setModified forward to it.
     */
    private guiPanel d_dialogPane;

    // status for modality
    protected int d_status;
    /**
     * Used by center(); when it is null the dialog is centered on the screen instead.
     */
    private Window d_owner = null;
    /**
     * Holds DlgListener objects, called in the order they were added.
     */
    private Vector d_listeners = new Vector();

    // constructor
    public guiDialog(JFrame owner) {
        // A zero mask creates no buttons; setButtons or addButton can add them later.
        this(owner, "", 0);
    }

    public guiDialog(JFrame owner, String title) {
        this(owner, title, 0);
    }

    public guiDialog(JDialog owner, String title, int buttons) {
        super(owner, title);
        init(owner, buttons);
    }

    public guiDialog(JFrame owner, String title, int buttons) {
        super(owner, title);
        init(owner, buttons);
    }

    /**
     * The cancel listener must exist before the buttons are built, because CancelBtn registers
     * d_cancelListener in its constructor.
     */
    private void init(Window owner, int buttons) {
        d_owner = owner;

        setResizable(false);
        setModal(true);

        // set button panel and add buttons
        JPanel btnHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        d_btnPanel = new JPanel(new java.awt.GridLayout(1, 0, 5, 5));
        btnHolder.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));
        btnHolder.add(d_btnPanel);

        // set dialog pane
        d_dialogPane = new guiPanel(new java.awt.BorderLayout());
        d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));
        getContentPane().add(d_dialogPane, BorderLayout.CENTER);
        getContentPane().add(btnHolder, BorderLayout.SOUTH);

        // register keyboard action for Cancel button (= Esc)
        d_cancelListener = new CancelListener();
        getRootPane().registerKeyboardAction(d_cancelListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(d_cancelListener);

//      add buttons
        if ((buttons & APPLY) != 0) {
            JButton button = d_applyButton = new ApplyBtn(this);
            addButton(button);
            // APPLY is checked before OK, so when both are requested OK becomes the default
            // button. Buttons always appear in the order Apply, OK, Reset, Cancel, Close, Help,
            // whatever order the mask is written in.
            this.getRootPane().setDefaultButton(button);
        }
        if ((buttons & OK) != 0) {
            JButton button = d_okButton = new OkBtn(this);
            addButton(button);
            this.getRootPane().setDefaultButton(button);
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
        // A zero size marks the size as unset, which makes beginShowing pack the dialog.
        setSize(0,0);
    }

    /**
     * Returns null for a button that was not requested, or for a combined mask such as 0x9.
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
        }
        return null;
    }

    /**
     * Defines the buttons manually
     * @param buttons the buttons to set
     */
    public void setButtons(JComponent[] buttons) {
        // Removes the standard buttons as well, but getButton still returns their old references.
        d_btnPanel.removeAll();
        for (int i = 0; i < buttons.length; i++) {
            addButton(buttons[i]);

        }
    }

    /**
     * Adds a button
     * @param button the button to add
     */
    public void addButton(JComponent button) {

        // add a cancel button to get minimum size
        JButton tmpButton = new JButton("Cancel");

        // and set the button size to be >= to the cancel button
        Dimension minSize = tmpButton.getPreferredSize();
        // A narrower button takes the whole preferred size of a plain Cancel button, height
        // included; for example, a 40-pixel-wide button next to a 75-pixel Cancel is set to
        // Cancel's full size.
        if ((button.getPreferredSize().getWidth() < minSize.width))
            button.setPreferredSize(minSize);

        d_btnPanel.add(button);
    }

    public guiPanel getDialogPane() {
        return d_dialogPane;
    }

    // setHelp Id string for the Dialog
    public void setHelpIDString(String id) {

    }

    /**
     * centers the dialog
     */
    public void center() {
        // center the window on it's parent
        Dimension dialogSize = getSize();
        // On the screen, a 400x300 dialog on a 1920x1080 screen is placed at (760, 390).
        if (d_owner == null) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Point location = new Point(0, 0);
            setLocation(location.x + screenSize.width / 2 - dialogSize.width / 2, location.y + screenSize.height / 2
                    - dialogSize.height / 2);
        } else {
            Dimension screenSize = d_owner.getSize();
            Point location = d_owner.getLocation();
            int cenX = location.x + screenSize.width / 2;
            int cenY = location.y + screenSize.height / 2;
            Dimension crtSize = Toolkit.getDefaultToolkit().getScreenSize();
            // The shift is how far the right or bottom edge would pass the screen edge; Math.min
            // only moves the dialog back when it is positive. For example, owner center x 1800,
            // dialog width 400, screen width 1920 gives shiftX 80 and ulX min(1600, 1520) = 1520.
            // Math.max then keeps the corner on screen.
            int shiftX = cenX + dialogSize.width / 2 - crtSize.width;
            int shiftY = cenY + dialogSize.height / 2 - crtSize.height;
            int ulX = Math.min(cenX - dialogSize.width / 2, (cenX - dialogSize.width / 2) - shiftX);
            int ulY = Math.min(cenY - dialogSize.height / 2, (cenY - dialogSize.height / 2) - shiftY);
            setLocation(Math.max(0, ulX), Math.max(0, ulY));
        }
    }

    private void beginShowing() {
        // Defaults to CANCEL, so a show that ends without a button handler setting the status
        // reports a cancel.
        d_status = CANCEL;
        Dimension setSize = getSize();
        // Packs when no size was set, or in minimum-size mode, so the preferred size is computed
        // before it is used as the minimum.
        if ((setSize.width == 0 || setSize.height == 0) || d_minimumSizeEnabled) {
            pack();
        }
        // size the dialog if we're forcing a minimum size

        if (d_minimumSizeEnabled) {
            // The minimum is the packed preferred size, so processComponentEvent can keep the
            // dialog from shrinking below it.
            setMinimumSize(getPreferredSize());
        }

        // A size the caller set explicitly is restored after packing and wins over the packed
        // size.
        if ((setSize.width != 0 && setSize.height != 0)) {
            setSize(setSize);
        }

        //		move the dialog accordingly
        center();
        // For a modal dialog this call blocks until the dialog is hidden.
        setVisible(true);
    }

    /**
     * Returns false and changes nothing when the dialog is already showing.
     */
    public boolean doModeless() {
        if (isVisible()) {
            return false;
        }
        setModal(false);
        beginShowing();
        return true;
    }

    // show the dialog modally
    public int doModal() {

        setModal(true);
        beginShowing();
        return d_status;
    }

    /*****************************************************************************************************************
     * set whether or not the dialog box should be disposed when it is hidden. 
     *@param dispose disposes dialog after
     ****************************************************************************************************************/
    private boolean d_disposeAfterModal = true;
    /**
     * Applies to every hide, modeless shows included, because setVisible checks it.
     */
    public void setDisposeAfterModal(boolean dispose) {
        d_disposeAfterModal = dispose;
    }

    // handle cancel button and window closing events

    private class CancelListener extends java.awt.event.WindowAdapter implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            cancel();
        }

        public void windowClosing(java.awt.event.WindowEvent e) {
            cancel();
        }

        /**
         * Shared by the Escape key, the window close box and the Cancel button.
         */
        private void cancel() {
            d_status = CANCEL;
            fireButtonPressed(CANCEL);
            setVisible(false);
        }
    }
    // cancel listener
    protected CancelListener d_cancelListener;

    private boolean d_minimumSizeEnabled = false;

    /**
     * set minimum size of the dialog box
     */
    public void setMinimumSizeEnabled(boolean enabled) {
        // Enabling these events makes processComponentEvent run without a registered listener; the
        // flag also forces beginShowing to pack.
        if (enabled)
            enableEvents(java.awt.AWTEvent.COMPONENT_EVENT_MASK | java.awt.AWTEvent.FOCUS_EVENT_MASK
                    | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK | java.awt.AWTEvent.WINDOW_EVENT_MASK);
        else
            disableEvents(java.awt.AWTEvent.COMPONENT_EVENT_MASK | java.awt.AWTEvent.FOCUS_EVENT_MASK
                    | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK | java.awt.AWTEvent.WINDOW_EVENT_MASK);

        d_minimumSizeEnabled = enabled;
    }

    /**
     * After any component event, a dimension below the minimum is raised to it; for example,
     * 300x200 with a minimum of 350x180 becomes 350x200.
     */
    protected void processComponentEvent(java.awt.event.ComponentEvent e) {
        super.processComponentEvent(e);
        // if the width of the dialog is less than the minimum width, set
        // it to the minimum width
        Dimension d = this.getSize();
        Dimension minSize = this.getMinimumSize();

        if (d.width < minSize.width)
            d.width = minSize.width;
        if (d.height < minSize.height)
            d.height = minSize.height;
        setSize(d);
    }

    // operations
    public int getStatus() {
        return d_status;
    }

    /**
     * Validates the data in the dialog pane.
     */
    public boolean validateData() {
        return d_dialogPane.validateData();
    }

    /**
     * Pass through the Modified function to the dialog pane.
     */
    public boolean isModified() {
        return d_dialogPane.isModified();
    }

    public void setModified(boolean modified) {
        d_dialogPane.setModified(modified);
    }

    // listeners
    public void addDlgListener(DlgListener l) {
        d_listeners.add(l);
    }

    public void removeDlgListener(DlgListener l) {
        d_listeners.remove(l);
    }

    /**
     * Codes that are not one of the six flags notify no one.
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
            case RESET:
                l.resetPressed();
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
            }
        }
    }
    
    /**
     * Hiding disposes the dialog when d_disposeAfterModal is set, whether the hide comes from a
     * button, the Escape key or a direct call.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        
        // By default, dispose the dialog whenever it is hidden.
        if (!visible) {
            if (d_disposeAfterModal) {
                dispose();
            }
        }
    }


    // implementation

    // controls
    private JButton d_helpButton;
    private JButton d_okButton;
    private JButton d_cancelButton;
    private JButton d_closeButton;
    private JButton d_resetButton;
    private JButton d_applyButton;

    // ok
    public static class OkBtn extends JButton {
        private static final long serialVersionUID = -1186375968506063135L;
        private guiDialog d_dlg;

        public OkBtn(guiDialog dlg) {
            super("OK");
            d_dlg = dlg;
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // When validation fails, the dialog stays open and the status is not changed.
                    if (d_dlg.validateData()) {
                        d_dlg.d_status = OK;
                        d_dlg.fireButtonPressed(OK);
                        d_dlg.setVisible(false);
                    }
                }
            });
        }
    }

    // apply
    public static class ApplyBtn extends JButton {
        private static final long serialVersionUID = 8450936287931651030L;
        private guiDialog d_dlg;

        public ApplyBtn(guiDialog dlg) {
            super("Apply");
            d_dlg = dlg;
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Apply validates and notifies but leaves the dialog open.
                    if (d_dlg.validateData()) {
                        d_dlg.d_status = APPLY;
                        d_dlg.fireButtonPressed(APPLY);
                    }
                }
            });
        }
    }

    // reset
    public static class ResetBtn extends JButton {
        private static final long serialVersionUID = -1747371388125153307L;
        private guiDialog d_dlg;

        public ResetBtn(guiDialog dlg) {
            super("Reset");
            d_dlg = dlg;
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Reset only notifies listeners; it neither validates nor changes the status.
                    d_dlg.fireButtonPressed(RESET);
                }
            });
        }
    }

    // cancel
    public static class CancelBtn extends JButton {
        private static final long serialVersionUID = -2693966101802036331L;
        private guiDialog d_dlg;

        public CancelBtn(guiDialog dlg) {
            super("Cancel");
            d_dlg = dlg;
            // Relies on d_cancelListener already being set on the dialog it is given.
            addActionListener(d_dlg.d_cancelListener);
        }
    }

    // Close
    public static class CloseBtn extends JButton {
        private static final long serialVersionUID = -5503470940940567407L;
        private guiDialog d_dlg;

        public CloseBtn(guiDialog dlg) {
            super("Close");
            d_dlg = dlg;
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Close does not validate the pane before hiding.
                    d_dlg.d_status = CLOSE;
                    d_dlg.fireButtonPressed(CLOSE);
                    d_dlg.setVisible(false);
                }
            });
        }
    }

    // Help
    public static class HelpBtn extends JButton {
        private static final long serialVersionUID = 208177938893573209L;
        private guiDialog d_dlg;

        public HelpBtn(guiDialog dlg) {
            super("Help");
            d_dlg = dlg;
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    d_dlg.fireButtonPressed(HELP);
                }
            });
        }
    }

    protected void showMessageBox(String msg) {
        // Uses the dialog as the parent of the warning box.
        guiDialog.showInvalidEntryMessage(this, msg);
    }

    /**
     * Shows an "Invalid Entry" warning message box relative to the given parent component.
     */
    public static void showInvalidEntryMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }

    //  Once again, working around a Swing bug.
    protected void requestFocusHack() {
        // Defers requestFocus until the events already queued have been processed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                requestFocus();
            }
        });
    }
}
