package eltabex.legacy_2006_2.thunderheadeng.gui;

import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;

/**
 *	A text entry field for accepting integer input. An IntValueRange may
 *	be specified to restrict user-input values to proper bounds.
 */
public class guiIntField extends guiField {
    /**
     * Integer field whose value always lies in d_range; text that does not parse only counts as
     * invalid when validated.
     */
    private static final long serialVersionUID = -2018094539797374486L;
    private int d_value;
    private boolean d_modified;
    private IntValueRange d_range;

    public guiIntField() {
        this(0);
    }

    public guiIntField(IntValueRange valueRange) {
        // Starts at the minimum value clamped into the range.
        this(valueRange.clampValue(valueRange.getMinValue()).intValue(),
                valueRange);
    }

    public guiIntField(int value) {
        this(value, null);
    }

    public guiIntField(int value, IntValueRange valueRange) {
        init();

        if (valueRange == null)
            d_range = IntValueRange.createUncheckedRange();
        else
            d_range = valueRange;

        setValue(value);
    }

    private void init() {
        d_value = 0;
        d_modified = false;
        setHorizontalAlignment(LEFT);
    }

    /**
     * Changes the valid range for this field. The current value is
     * immediately clamped to the range specified.
     */
    public void setValueRange(IntValueRange range) {
        d_range = range;
        // Clamping first means changing the range never throws, even if the old value is outside
        // the new bounds.
        setValue(d_range.clampValue(d_value));
    }

    /**
     * Sets the value of this field. The value must be within the
     * currently-designated valid range for this instance.
     */
    public void setValue(int value) {
        // Out-of-range values throw rather than being clamped, so callers must clamp first.
        if (!d_range.checkValue(value)) {
            String msg = "Value out of range in guiIntField.setValue()";
            throw new IllegalArgumentException(msg);
        }

        super.setText(Integer.toString(value));
        d_value = value;
    }


    /**
     * Sets the value of this field. The value must be within the
     * currently-designated valid range for this instance.
     */
    @Override
    public void setText(String text) {
        // Throws NumberFormatException for non-numeric text, so only numeric strings may be set
        // programmatically.
        int newValue = Integer.parseInt(text);
        setValue(newValue);
    }

    /**
     * Returns the value of this field.
     */
    public int getValue() { return d_value; }

    public boolean validateData(boolean modify, boolean warn) {
        if (!shouldValidate()) return true;

        // Validate field contents.
        int newValue;
        try {
            newValue = Integer.parseInt(getText());
        }
        catch (NumberFormatException e) {
            // Could not read numeric value from field.
            if (warn) {
                String msg = "The entry \"" + getText() + "\" is invalid.\n" +
                "Please enter " + d_range.describeRange() + ".";
                showMessageBox(msg);
                // Returns focus to the field so the user can correct the entry.
                requestFocusHack();
            }

            return false;
        }

        if (!d_range.checkValue(newValue))  {
            // Value in field is out of range.
            if (warn) {
                String msg = "The entry \"" + getText() + "\" is out of range.\n" +
                "Please enter " + d_range.describeRange() + ".";
                showMessageBox(msg);
                requestFocusHack();
            }

            return false;
        }

        if (modify) {
            // Set the member data, which will mark this field as modified if
            // necessary.
            if (newValue != d_value) {
                setValue(newValue);
                d_modified = true;
            }
        }
        else {
            // If we shouldn't modify, just build the member data directly.
            d_value = newValue;
        }

        return true;
    }

    public boolean validateData() {
        return validateData(true, true);
    }

    /**
     * Text that differs from the stored value, or that does not parse, counts as modified even
     * before validation.
     */
    public boolean isModified() {
        if (d_modified) return true;

        try {
            int newValue = Integer.parseInt(getText());
            if (newValue != d_value) return true;

            return false;
        }
        catch (NumberFormatException e) {
            return true;
        }
    }

    public void setModified(boolean modified) {
        d_modified = modified;
    }
}
