/*
 * An integer text field built on guiValueField: values are shown with toString and read with
 * Integer.parseInt. Every constructor chains to the (value, range) form, and the ones that take
 * only an int pass a null range.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.text.ParseException;

import eltabex.legacy_2012_1.thunderheadeng.util.IntVR;
import eltabex.legacy_2012_1.thunderheadeng.util.ValueRange;

/**
 * Text field for entering an integer value-- core class.
 */
public class guiIntField extends guiValueField<Integer> {
  private static final long serialVersionUID = -7905411739313800116L;

  public guiIntField() {
    this(0);
  }

  public guiIntField(IntVR valueRange) {
    // The starting value is the range's minimum, passed through the range's clampValue.
    this(valueRange.clampValue(valueRange.getMinValue()), valueRange);
  }

  public guiIntField(int value) {
    this(value, null);
  }
  
  public guiIntField(int value, IntVR valueRange) {
    super(value, valueRange);
  }
  
  protected String format(Integer value) {
    return value.toString();
  }
  
  public Integer parse(String value)
  throws ParseException, NumberFormatException {
    return(Integer.parseInt(value));
  }
  
  /**
   * Besides the superclass check, text that does not parse (such as "12a") or that parses to a
   * number other than getValue() counts as modified.
   */
  public boolean isModified() { 
    if ( super.isModified() )  return true;
    try {
      int newValue = Integer.parseInt(getText());
      if (newValue == getValue()) return false;
    }
    catch (NumberFormatException e) {
    }
    return true;
  }
  
  /**
   * Returns the unbounded range whatever the value.
   */
  protected ValueRange<Integer> getUncheckedRange(Integer value) {
    return IntVR.unbounded();
  }
}
