package eltabex.legacy_2006_2.thunderheadeng.gui;

import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;

/**
 * An extension of the <code>guiField</code> class to
 * accept only valid integers within a prescribed range.
 */
public class guiIntField extends guiField {
    
    private static final long serialVersionUID = -2018094539797374486L;
    
    private int d_value;
    private boolean d_modified;
    private IntValueRange d_range;
    
    /**
     * Constructs a new <code>guiIntField</code> object with an
     * unchecked range.
     */
    public guiIntField() {
        // Delegates with a null range, so the field starts unchecked with value 0.
        this(0);
    }
    
    /**
     * Constructs a new <code>guiIntField</code> object with a
     * range dictated by the specified <code>IntValueRange</code>.
     */
    public guiIntField(IntValueRange valueRange) {
        // The starting value is the minimum brought inside the range; getMinValue must be an
        // Integer or the cast fails.
        this(valueRange.clampValue(valueRange.getMinValue()), valueRange);
    }
    
    /**
     * Constructs a new <code>guiIntField</code> object with the
     * specified value and an unchecked range.
     */
    public guiIntField(int value) {
        this(value, null);
    }

    /**
     * Constructs a new <code>guiIntField</code> object with the
     * specified value and range.
     */
    public guiIntField(int value, IntValueRange valueRange) {
        // init must come first because setValue below checks d_range, which is set just before the
        // call.
        init();
        if (valueRange == null) {
            d_range = IntValueRange.createUncheckedRange();
        } else {
            d_range = valueRange;
        }
        setValue(value);
    }
    
    // Set the control's initial settings.
    private void init() {
        d_value      = 0;
        d_modified   = false;
        
        setHorizontalAlignment(guiField.LEFT);
    }
    
    /**
     * Sets the value range for this control.
     */
    public void setValueRange(IntValueRange range) {
        d_range = range;
        // Clamping keeps the old value only if it is still inside the new range, so setValue
        // cannot throw here.
        setValue(d_range.clampValue(d_value));
    }
    
    /**
     * Sets the integer value of this control.
     *
     * @throws IllegalArgumentException if the value is out of range
     */
    public void setValue(int value) {
        if (!d_range.checkValue(value)) {
            String msg = "Value out of range in guiIntField.setValue()";
            throw new IllegalArgumentException(msg);
        }
        
        // super.setText is used because this class's setText parses the text and calls back into
        // setValue.
        super.setText(Integer.toString(value));
        d_value = value;
    }
    
    /**
     * Sets the text of this control to the specified number, interpreting
     * the text as an integral value.
     */
    public void setText(String text) {
        // Non-numeric text throws NumberFormatException rather than being stored, so this field
        // never shows text from setText that fails to parse.
        int newValue = Integer.parseInt(text);
        setValue(newValue);
    }
    
    /**
     * Returns the integer value of this control.
     */
    public int getValue() {
        return d_value;
    }
    
    /**
     * Validates the contents of this field and optionally modifies it and
     * optionally prompts the user for corrections.
     */
    public boolean validateData(boolean modify, boolean warn) {
        if (!shouldValidate()) {
            return true;
        }
        
        int newValue;
        
        try {
            newValue = Integer.parseInt(getText());
        } catch (NumberFormatException e) {
            if (warn) {
                String msg = "The entry \"" + getText() + "\" is invalid."
                + "\nPlease enter " + d_range.describeRange() + ".";
                showMessageBox(msg);
                requestFocusHack();
            }
            return false;
        }
        
        if (!d_range.checkValue(newValue)) {
            if (warn) {
                String msg = "The entry \"" + getText() + "\" is out of range."
                + "\nPlease enter " + d_range.describeRange() + ".";
                showMessageBox(msg);
                requestFocusHack();
            }
            return false;
        }
        
        if (modify) {
            // The modified flag is only raised when the value actually changes; re-entering the
            // same number leaves it unchanged.
            if (newValue != d_value) {
                setValue(newValue);
                d_modified = true;
            }
        } else {
            // Without modify, the parsed value is adopted silently, so a later isModified compares
            // against it and reports unmodified.
            d_value = newValue;
        }
        
        return true;
    }
    
    /**
     * Validates the data in the control against the specified
     * range of integer values.
     */
    public boolean validateData() {
        return validateData(true, true);
    }
    
    /**
     * Returns true if the control has been marked as modified,
     * or if the current text of the control does not parse to
     * <code>d_value</code>.
     */
    public boolean isModified() {
        if (d_modified) {
            return true;
        }
        
        try {
            // Text typed but not yet validated counts as a change, e.g. value 5 with text "7"
            // returns true.
            int newValue = Integer.parseInt(getText());
            if (newValue != d_value) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            // Unparseable text, including an empty field, is always reported as modified.
            return true;
        }
    }

    /**
     * Sets whether the value in the control has been modified.
     */
    public void setModified(boolean m) {
        d_modified = m;
    }
}
