// Stand-in for the maker's thunderheadeng library (not available): guiTextField, a text field for
// String values with optional length checking and modified tracking.
package thunderheadeng.gui;

import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;


/**
 * A text field for entering String values, with validity and range checking. The value is the
 * text last set or last accepted by validateData.
 */
public class guiTextField extends JTextField implements Modifiable, Validateable
{
	private static final long serialVersionUID = -6437890900648627242L;

	/** The value stored in the text field. */
	private String d_value = "";
	/** Minimum number of characters allowed if rangechecking is on. */
	private int d_minChars = 0;
	/** Maximum number of characters allowed if rangechecking is on. */
	private int d_maxChars = Integer.MAX_VALUE;
	/** Turn validity rangechecking true or false. */
	private boolean d_rangeCheck = false;
	/** Has the value been modified from what was set with setValue()? */
	private boolean d_modified = false;

	public guiTextField()
	{
		this("");
	}

	public guiTextField(String value)
	{
		setHorizontalAlignment(SwingConstants.LEFT);
		setValue(value);
		// Select the whole text when the field is entered with the keyboard.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e)
			{
				if(!e.isTemporary() && e.getCause() != FocusEvent.Cause.MOUSE_EVENT)
					selectAll();
			}
		});
	}

	/**
	 * Sets the value; null is stored as "". With rangechecking on, an out-of-range value throws
	 * IllegalArgumentException and nothing changes.
	 */
	public void setValue(String value)
	{
		String tmpValue = (value == null) ? "" : value;
		if(d_rangeCheck && !rangeCheck(tmpValue))
			throw new IllegalArgumentException("Value out of range in guiTextField.setValue()");
		super.setText(tmpValue);
		d_value = tmpValue;
	}

	/** Same as setValue. */
	@Override
	public void setText(String value)
	{
		setValue(value);
	}

	/** @return the value last set or accepted by validateData(…, true) */
	public String getValue()
	{
		return d_value;
	}

	protected boolean shouldValidate()
	{
		return isEnabled();
	}

	/**
	 * Checks the typed text; with allowModify the text becomes the value.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(!shouldValidate())
			return true;
		String newValue = getText();
		if(d_rangeCheck && !rangeCheck(newValue))
		{
			if(showWarn)
			{
				String msg = "The entry " + "\"" + newValue + "\" " + "is invalid."
						+ "\n" + String.format("Please enter an expression containing %d to %d characters.",
								d_minChars, d_maxChars);
				Window parent = SwingUtilities.getWindowAncestor(this);
				JOptionPane.showMessageDialog(parent, msg, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
				SwingUtilities.invokeLater(this::requestFocus);
			}
			return false;
		}
		if(allowModify)
		{
			if(!d_value.equals(newValue))
				d_modified = true;
			d_value = newValue;
		}
		return true;
	}

	private boolean rangeCheck(String value)
	{
		return value.length() >= d_minChars && value.length() <= d_maxChars;
	}

	/** True if set modified or if the typed text differs from the value. */
	public boolean isModified()
	{
		return d_modified || !d_value.equals(getText());
	}

	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	public void setMinChars(int min)
	{
		d_minChars = min;
	}

	public void setRangeCheck(boolean check)
	{
		d_rangeCheck = check;
	}
}
