package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;

/**
 * Marks itself modified on any action event, which includes programmatic selection changes, not
 * only user edits.
 */
public class guiComboBox extends JComboBox implements Modifiable, Validateable {
    private static final long serialVersionUID = -2137489260497858960L;
    /**
     * Starts unchecked, so validateData accepts any entry until setRange supplies limits.
     */
    private ValueRange 	d_range = IntValueRange.createUncheckedRange();
    private boolean d_modified = false;

    public guiComboBox() {
        super();
        init(null);
    }

    public guiComboBox(Object[] items) {
        super(items);
        init(null);
    }

    public guiComboBox(Vector items) {
        super(items);
        init(null);
    }

    public guiComboBox(ComboBoxModel aModel) {
        super(aModel);
        init(null);
    }

    /**
     * The range argument is ignored; limits come only from setRange.
     */
    private void init(ValueRange vr) {
        setControls();
        attachModifiedListener();
    }

    public void setRange(ValueRange vr) {
        d_range = vr;
    }

    private void attachModifiedListener() {
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                d_modified = true;
            }
        });
    }

    public boolean isModified() {
        return d_modified;
    }

    public void setModified(boolean modified) {
        d_modified = modified;
    }

    /**
     * Set the dropdown menu items
     * @param items
     */
    public void setItems(Object[] items) {
        setModel(new DefaultComboBoxModel(items));
    }

    // Intentionally left empty; the preferred height is fixed in getPreferredSize().
    private void setControls() {
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Height is pinned at 24 pixels while the width still follows the look and feel.
        return new Dimension(d.width, 24);
    }

    public boolean validateData() {

        // Disabled boxes, and ranges that check neither bound, skip parsing entirely, so
        // non-numeric items pass.
        if (isEnabled() && (d_range.checksMax() || d_range.checksMin())) {
            int value = 0;
            try {
                // The selected item's text must parse as an int; an empty or missing selection
                // fails here.
                value = Integer.parseInt(getSelectedItem().toString());
            } catch (NumberFormatException e) {
                String msg = "The entry \"" + getSelectedItem().toString() + "\" is invalid.\n"
                        + "Please enter " + d_range.describeRange() + ".";

                showMessageBox(msg);
                // Focus is requested later on the event queue so it lands after the message box
                // has closed.
                requestFocusHack();
                return false;
            }

            if (!d_range.checkValue(value)) {
                String msg = "The entry \"" + getSelectedItem().toString() + "\" is invalid.\n"
                        + "Please enter " + d_range.describeRange() + ".";

                showMessageBox(msg);
                requestFocusHack();
                return false;
            }

        }
        return true;
    }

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
}
