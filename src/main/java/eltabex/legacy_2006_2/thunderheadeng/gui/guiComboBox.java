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
 * A <code>JComboBox</code> that keeps track of whether it has been
 * modified and validates data against an integer range.
 */
public class guiComboBox extends JComboBox
    implements Modifiable, Validateable {
    
    private static final long serialVersionUID = -2137489260497858960L;

    // Default value range is unchecked, so non-numeric items
    // are accepted as well as numeric ones.
    private ValueRange d_range = IntValueRange.createUncheckedRange();
    
    private boolean   d_modified = false;

    
    /**
     * Every constructor calls init, so all four get the modified listener; the range starts
     * unchecked until setRange is called.
     */
    public guiComboBox() {
        init(null);
    }
    
    public guiComboBox(Object [] items) {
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
     * The range argument is ignored here; d_range keeps its field default until setRange replaces
     * it.
     */
    private void init(ValueRange vr) {
        setControls();
        attachModifiedListener();
    }

    /** Sets the value range for this control.
     * 
     * <code>guiComboBox</code> may also be used for non-numeric
     * ranges. To do this, use <code>createUncheckedRange</code>
     * to create the <code>ValueRange</code>. 
     */
    public void setRange(ValueRange vr) {
	// A null range makes the next validateData throw, since it calls checksMax on d_range.
	d_range = vr;
    }
    
    private void attachModifiedListener() {
	addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		// Any action event sets the flag, including ones fired by programmatic selection changes,
		// so callers reset it with setModified(false) after loading values.
		d_modified = true;
	    }
	});
    }
    
    public boolean isModified() {
        return d_modified;
    }
    
    public void setModified(boolean m) {
        d_modified = m;
    }
    
    /** Set up the control's values and text. */
    @SuppressWarnings("unchecked")
    	public void setItems(Object [] items) {
		// Replacing the model does not clear d_modified; the listener stays attached because it
		// belongs to the combo box, not the model.
		setModel(new DefaultComboBoxModel(items));
	}
    
    private void setControls() {
    }
    
    public Dimension getPreferredSize() {
	Dimension d = super.getPreferredSize();
	// Only the height is fixed at 24 pixels; the width still follows the widest item.
	return new Dimension(d.width, 24);
    }
    
    /** Validates the data in the control against the given range.
     * 
     * Returns true if the data is valid, or if the controls
     * are disabled. Otherwise, displays a message box, and returns
     * false if there's a problem.
     */
    public boolean validateData() {
	// Don't bother validating if the control is disabled
	// or the range checks nothing.
	if (!isEnabled() || !(d_range.checksMax() || d_range.checksMin()))
	    return true;
	
	int v = 0;
	try {
	    // With no selection, getSelectedItem returns null; parsing "null"
	    // throws NumberFormatException, which the catch below handles.
	    v = Integer.parseInt(String.valueOf(getSelectedItem()));
	} catch (NumberFormatException e) {
            String msg = "The entry \""
		+ String.valueOf(getSelectedItem())
		+ "\" is invalid." 
		+ "\nPlease enter " + d_range.describeRange() + ".";
            showMessageBox(msg);
            requestFocusHack();
            return false;
	}
	
	// Reached only after a successful parse, so v holds the parsed item rather than the default 0.
	if (!d_range.checkValue(v)) {
            String msg = "The entry \""
		+ getSelectedItem().toString()
		+ "\" is invalid." 
		+ "\nPlease enter " + d_range.describeRange() + ".";
            showMessageBox(msg);
            requestFocusHack();
            return false;
        } else {
            return true;
        }
    }

    /** Shows a warning message if the field was found to be invalid. */
    protected void showMessageBox(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Invalid Entry",
                JOptionPane.WARNING_MESSAGE);
    }
    
    /** Requests focus for this control once Swing has finished
     * processing the pending events.
     */
    protected void requestFocusHack() {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    // Deferred so focus is requested after the modal warning dialog has closed and
                    // its events are processed.
                    guiComboBox.this.requestFocus();
                }
            });
    }

}
