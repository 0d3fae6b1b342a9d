package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * guiPanel which includes a checkbox and double field. Checking the checkbox
 * will disable the double field.
 */

public class guiCheckBoxDoubleField extends guiPanel implements Modifiable, Validateable {

	/** Serial ID. */
	private static final long serialVersionUID = -4049406558113963406L;

	/**
	 * The checkbox.
	 */
	private guiCheckBox d_checkBox;

	/**
	 * The double field.
	 */
	private guiDoubleField d_doubleField;

	/** Constructor. */
	public guiCheckBoxDoubleField(String checkBoxText, double dfInit) {
		d_checkBox = new guiCheckBox(checkBoxText);
		d_doubleField = new guiDoubleField(dfInit);
		setLayout(new FlowLayout(FlowLayout.LEFT, 12, 0));

		add(d_checkBox);
		add(d_doubleField);

		d_checkBox.addActionListener(new CheckBoxListener());
	}

	/**
	 * Inspect modification state.
	 *
	 * @return boolean Return true if modified since
	 * last reset, otherwise false.
	 */
	public boolean isModified(){
		return d_checkBox.isModified() || d_doubleField.isModified();
	}
	
	/**
	 * Set modification state.
	 */
	public void setModified(boolean modified){
		d_checkBox.setModified(modified);
		d_doubleField.setModified(modified);
	}

	/**
	 * Do all child objects have valid data.
	 */
	public boolean validateData(boolean warn, boolean modify){
		// A checked box disables the number, so it is treated as valid whatever it holds.
		if (d_checkBox.isSelected())
			return true;
		else 
			return d_doubleField.validateData(warn, modify);
	}
	
	/**
	 * Handler for events that occur when for the checkbox click.
	 */
	private class CheckBoxListener implements ActionListener {
		/** {@inheritDoc} */
		public void actionPerformed(ActionEvent evt) {
			updateCheck();
		}
	}

	/**
	 * Update gui field enabled state on checkbox changes.
	 */
	public void updateCheck() {
		// Calling setChecked does not fire this update, so callers must call updateCheck
		// afterwards to keep the field's enabled state in step.
		d_doubleField.setEnabled(!d_checkBox.isSelected());
	}

	/**
	 * Get checked status from check box.
	 */
	public boolean isChecked() {
		return d_checkBox.isSelected();
	}
	
	/**
	 * Set checked status within check box.
	 */
	public void setChecked(boolean checked) {
		d_checkBox.setSelected(checked);
	}

	/**
	 * Get double value within double field.
	 */
	public double getValue() {
		// This assumes getValue on the field returns a non-null Number.
		return d_doubleField.getValue().doubleValue();
	}
	
	/**
	 * Set double value within inner double field.
	 */
	public void setValue(double value) {
		d_doubleField.setValue(value);
	}

	/**
	 * Get inner checkbox for modification.
	 */
	public guiCheckBox getCheckBox() {
		return d_checkBox;
	}
	
	/**
	 * Get inner double field for modification.
	 */
	public guiDoubleField getDoubleField() {
		return d_doubleField;
	}
}
