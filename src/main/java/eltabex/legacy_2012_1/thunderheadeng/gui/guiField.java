package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

import eltabex.Intl;

/**
 * The basic text field implementation, with common functions such as focus
 * handling, right-click menu, etc.
 * 
 */
abstract public class guiField extends JTextField implements Modifiable, Validateable {

    private static final long serialVersionUID = -8798676699661380879L;

    // action string constants for the text field
    private static final String CUT = "cut-to-clipboard";
    private static final String COPY = "copy-to-clipboard";
    private static final String PASTE = "paste-from-clipboard";
    private static final String DELETE_SELECTION = "delete-selection";
    private static final String SELECT_ALL = "select-all";
    /** Should select all text when focus is gained? */
    private boolean d_selectAll;
    /** Automatically validate the field when focus is lost? */
    private boolean d_validate = false;
    private Map<Object, Action> d_rightClickMenuActions;
    private JPopupMenu d_rightClickMenu;

    /**
     * Instantiate a new guiField with a preferred width of 90. The focus
     * listener and the mouse listener for the right-click menu are added.
     */
    public guiField() {
        d_selectAll = true;

        Dimension d = getPreferredSize();
        // Only the width is forced to 90; the height keeps the look-and-feel's preferred height so
        // the field lines up with other components in a row.
        setPreferredSize(new Dimension(90, d.height));
        setHorizontalAlignment(LEFT);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // make sure to do the select all stuff on the Swing thread
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (d_selectAll) {
                            selectAll();
                        }
                    }
                });
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Temporary losses, such as a popup menu or another window taking focus, do not
                // reset select-all or trigger validation, so opening the right-click menu never
                // validates the field.
                if (!e.isTemporary()) {
                    d_selectAll = true;
                    // validate when focus is lost using the generic
                    // validateData function
                    if (d_validate) {
                        validateData();
                    }
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A mouse press means the user is placing the caret, so the select-all queued by
                // the focus gain this press causes must not override it; focusLost later sets the
                // flag back to true.
                d_selectAll = false;
                // The popup trigger arrives on press on some platforms and on release on others,
                // so both handlers check it.
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                Component c = e.getComponent();
                // Disabled fields get no context menu; read-only fields still get one so Copy and
                // Select All stay available.
                if (c.isEnabled() && e.isPopupTrigger()) {
                    JPopupMenu menu = getRightClickMenu();
                    menu.setLocation(e.getPoint());
                    menu.show(c, e.getX(), e.getY());
                }
            }
        });
    }

    private JPopupMenu getRightClickMenu() {
        // The menu and its actions are built once, on the first popup, and reused afterwards; only
        // their enabled states are refreshed on each call.
        if (d_rightClickMenu == null) {
            d_rightClickMenu = new JPopupMenu();
            d_rightClickMenuActions = new HashMap<Object, Action>();

            // The editor-kit actions act on the focused text component, not on this field
            // directly; the popup trigger gives this field focus, so they apply to it.
            Action cut = new DefaultEditorKit.CutAction();
            cut.putValue(Action.NAME, Intl.intl("Cut"));
            Action copy = new DefaultEditorKit.CopyAction();
            copy.putValue(Action.NAME, Intl.intl("Copy"));
            Action paste = new DefaultEditorKit.PasteAction();
            paste.putValue(Action.NAME, Intl.intl("Paste"));
            Action delete = new AbstractAction(Intl.intl("Delete")) {
                private static final long serialVersionUID = 1398582832918844675L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    replaceSelection(""); // remove selected text
                }
            };
            Action selectAll = new AbstractAction(Intl.intl("Select All")) {
                private static final long serialVersionUID = -5283032343778516000L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    selectAll();
                }
            };
            // The map keys match the editor-kit action names so each menu action can be looked up
            // for the enabled-state update below.
            d_rightClickMenuActions.put(CUT, cut);
            d_rightClickMenuActions.put(COPY, copy);
            d_rightClickMenuActions.put(PASTE, paste);
            d_rightClickMenuActions.put(DELETE_SELECTION, delete);
            d_rightClickMenuActions.put(SELECT_ALL, selectAll);

            d_rightClickMenu.add(cut);
            d_rightClickMenu.add(copy);
            d_rightClickMenu.add(paste);
            d_rightClickMenu.add(delete);
            d_rightClickMenu.addSeparator();
            d_rightClickMenu.add(selectAll);
        }
        // update enabled states
        String selText = getSelectedText();
        boolean canEdit = isEnabled() && isEditable();
        // getSelectedText returns null when nothing is selected, so a null check is the test for
        // "has a selection".
        d_rightClickMenuActions.get(CUT).setEnabled(selText != null && canEdit);
        d_rightClickMenuActions.get(COPY).setEnabled(selText != null);
        d_rightClickMenuActions.get(PASTE).setEnabled(canEdit);
        d_rightClickMenuActions.get(DELETE_SELECTION).setEnabled(selText != null && canEdit);
        // Select All is disabled for an empty field and when the whole text is already selected.
        d_rightClickMenuActions.get(SELECT_ALL).setEnabled(!getText().isEmpty()
                && (selText == null || selText.length() < getText().length()));
        return d_rightClickMenu;
    }

    /**
     * Set whether to automatically validate the field when focus is lost.
     */
    public void setAutoValidate(boolean flag) {
        d_validate = flag;
    }

    /**
     * Are we currently in a state where validation should take place? The
     * default works unless the field is currently disabled.
     * 
     * @return enabled state of the field
     */
    protected boolean shouldValidate() {
        return isEnabled();
    }

    protected void showMessageBox(String msg) {
        showMessageBox(msg, false);
    }

    /**
     * Show a modal message box prompting the user to fix the invalid entry. If
     * removeListeners is false, clicking OK will cause the focus listeners to
     * fire and (possibly) reshow the message box.
     * 
     * @param msg
     *            Message to display to the user.
     * @param removeListeners
     *            Remove FocusListeners while the message box is shown so that
     *            the validation does not occur again upon closing the message
     *            box?
     */
    protected void showMessageBox(String msg, boolean removeListeners) {
        // This stays null when listeners are not removed; it is only read under the same flag.
        FocusListener[] focusListeners = null;
        if (removeListeners) {
            focusListeners = getFocusListeners();
            for (FocusListener listener : focusListeners) {
                removeFocusListener(listener);
            }
        }

        // The dialog is parented to the field's window, or to no window if the field is not yet in
        // one.
        Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
        // This call blocks until the user closes the dialog, so the listeners are re-added only
        // after it is dismissed.
        JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);

        if (removeListeners) {
            for (FocusListener listener : focusListeners) {
                addFocusListener(listener);
            }
        }
    }

    protected void requestFocusHack() {
        // request the focus later on the Swing thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                requestFocus();
            }
        });
    }

    /**
     * Validate the field's contents, telling the user about invalid entries.
     */
    public boolean validateData() {
        // Both flags are true, meaning the user is told about invalid entries.
        return validateData(true, true);
    }

}
