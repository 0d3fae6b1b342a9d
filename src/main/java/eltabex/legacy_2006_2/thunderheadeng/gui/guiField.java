package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply validateData and the modified tracking.
 */
public abstract class guiField extends JTextField implements Modifiable, Validateable {
    private static final long serialVersionUID = 4602297863292747647L;
    private boolean d_selectAll;
    private boolean d_validate = false;

    /**
     * Creates a guiField
     */
    public guiField() {
        d_selectAll = true;
        Dimension d = this.getPreferredSize();
        // Fixed preferred width of 90 pixels; the height stays at the look and feel value.
        setPreferredSize(new Dimension(90, d.height));
        setHorizontalAlignment(LEFT);
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {

                // user has not yet chosen to select a different section of text,
                // right now, select all
                SwingUtilities.invokeLater(new Runnable() {
                    // Deferred so the select-all runs after Swing has finished placing the caret
                    // for the focus event.
                    public void run() {
                        if (d_selectAll)
                            selectAll();
                    }
                });
            }

            public void focusLost(FocusEvent e) {
                // Temporary focus losses, such as a popup or a window switch, neither reset
                // selection nor trigger validation.
                if (!e.isTemporary()) {
                    d_selectAll = true;
                    if (d_validate) {
                        validateData();
                    }
                }
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // user has selected a section of text with the mouse, reset
                // the select-all flag.
                d_selectAll = false;
            }
        });
    }

    /**
     * By default, data validation is called when requested by the dialog.
     * 
     * If true, automatically call "validateData" when focus is lost.
     */
    public void setAutoValidate(boolean flag) {
        d_validate = flag;
    }

    //	Returns true if the data should be validated. False otherwise.
    protected boolean shouldValidate() {
        // Disabled fields are never validated.
        return isEnabled();
    }

    /**
     * Shows a Warning message box to the screen
     * 
     * @param msg message to be displayed
     */
    protected void showMessageBox(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }

    // Once again, working around a Swing bug.
    protected void requestFocusHack() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                requestFocus();
            }
        });
    }

    /**
     * Sets the preferred height of the field to 24 pixels.
     */
    private void setControls() {
        setPreferredSize(new Dimension(getPreferredSize().width, 24));
    }

}
