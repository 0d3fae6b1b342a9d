package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.ValueRange;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * guiField subclass that holds a typed value which is parsed from and formatted
 * to the field's text.  The value must lie in a given range, and special text
 * entries may stand for specific values.
 */
public abstract class guiValueField<T> extends guiField {
	private static final long serialVersionUID = -1885287366275642444L;

	/** Value of this text field */
	private T d_value;
	/** Legal numerical range for this field */
	private ValueRange<T> d_range;
	/** True only if the field has been modified by the user */
	private boolean d_modified;
	
	/** Map of special values that convey information other than the normal data values */
	private final Map<String,T> d_specialValMap = new LinkedHashMap<String,T>(1);
	
	/** Listener for modifications */
	private DocumentListener d_modListener;
	
	/** Lock for writing to this component (setValue). */
	private final Semaphore d_writeLock = new Semaphore(1);
	
	// ////////////////////////////////////////////////////////////////////////
	// /////////////////////////// INITIALIZATION /////////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	
	/** Subclasses should define a constructor that sets d_range and calls init */
	protected guiValueField() {}
	
	/** Constructor that accepts a value and a range */
	public guiValueField(T value, ValueRange<T> range) {
		init(value, range);
	}
	
	
	/** Associates all of the given aliases with the given value */
	public void aliasValue(T val, String... aliases) {
		for (String alias : aliases) {
			addSpecialValue(alias, val);
		}
	}
	
	/** Adds a string whose value is one of the given special numeric values.  If the string
	 * is actually in text field when a query is made, the associated special numeric value
	 * will be returned.	*/
	public T addSpecialValue(String text, T val) {
		return d_specialValMap.put(text, val);
	}
	
	/** Removes the given text from the special value map.  No-op if the text is not
	 * in the map.	*/
	public T removeSpecialValue(String text) {
		return d_specialValMap.remove(text);
	}
	
	/** Returns the value associated with the given string, or null if the string is not
	 * a special value.	*/
	public T getSpecialValue(String text) {
		return d_specialValMap.get(text);
	}
	

	protected void init(T value, ValueRange<T> range) {
		d_modified = false;
		setHorizontalAlignment(SwingConstants.LEFT);
		
		d_range = range;
		// With no range given, an unbounded range for the value's type is used, so d_range is
		// never null once init has run.
		if (d_range == null) d_range = getUncheckedRange(value);
		setValue(value);

		// Do this last so we don't have an apparent modification with just construction.
		d_modListener = new ModifyListener();
		getDocument().addDocumentListener(d_modListener);
	}
	
	/** Returns the text representation of the given value */
	abstract protected String format(T value);
	
	/** Parses the given text into a value for this field */
	abstract public T parse(String text) throws ParseException;

	/** Returns a range of values with a minimum of -infinity and a max of +infinity for
	 * this field's data type.	*/
	abstract protected ValueRange<T> getUncheckedRange(T value);
	
	
	/** Returns true if this field should attempt to convert any U.S. decimal separators
	 * into locale specific decimal separators.	*/
	public boolean getConvertDecimalToLocaleSeparator() {
		return true;
	}

	/** Returns the current text in this field with all whitespace trimmed from
	 * both sides.	*/
	@Override
	public String getText() {
		return super.getText().trim();
	} 
	
	/** Sets the text of this field to the formatted value.  If the value is a special value,
	 * then the special value is used instead.  If the value
	 * is not a special value and does not lie in the current range,
	 * then an assertion is thrown and nothing is changed.
	 * <br><br>
	 * This method is not reentrant.  It is thread-safe but it bases its thread safety
	 * on the assumption of non-reentrance, so if this method is called from more than
	 * one thread simultaneously, one or the other of them will return immediately
	 * without setting the value.	*/
	public void setValue(T value) {
		// tryAcquire does not block, so a nested call from a document listener fired by
		// super.setText, or a concurrent call, returns at once and the value is left as it was.
		if (!d_writeLock.tryAcquire()) return;
		try {
			boolean specialFound = false;
			String text = "";
			// Special values are matched first and in insertion order, so when two aliases share a
			// value the earliest one added supplies the text.
			for (Map.Entry<String,T> entry : d_specialValMap.entrySet()) {
				if (theUtil.equal(entry.getValue(), value)) {
					specialFound = true;
					text = entry.getKey();
					break;
				}			
			}
			if (!specialFound) {
				// Normal (non special) value
				assert value!=null && d_range.checkValue(value) : "Value cannot be null and must lie in range.";
				text = format(value);
			}
			try {
				super.setText(text);
			} catch (IllegalStateException e) {
				// The text could not be set; leave the value unchanged.
				return;
			}
			// The value and the modified flag are changed only after the text is set, because
			// setting the text fires the modify listener and would otherwise leave the field
			// marked as modified.
			d_value = value;
			d_modified = false;
			
		} finally {
			d_writeLock.release();
		}
	}
	
	/** Sets the value of this field to the parsed value of the given text.	 If the text
	 * specifies a special value then that value is set.	 Otherwise if the text can be
	 * parsed as a value then this field is set to that value.  Otherwise nothing is
	 * changed and the method returns.	*/
	@Override
	public void setText(String text) {
		// Text that cannot be parsed is dropped without a message, and the old text and value stay
		// in place.
		Pair<T,Exception> valResult = getValue(text);
		if (valResult.v2==null) setValue(valResult.v1);
	}
	
	/** Returns a pair containing the value represented by the given text
	 * and an exception (or null if there was no exception).  The value is
	 * null if an exception occurred.	 */
	protected Pair<T,Exception> getValue(String text) {
		// A special text wins over parsing, so an alias that also parses as a number keeps its
		// special value.
		if (d_specialValMap.containsKey(text)) {
			T specialVal = d_specialValMap.get(text);
			return new Pair<T,Exception>(specialVal, null);
		}
		try {
			T value = parse(text);
			return new Pair<T,Exception>(value, null);
		} catch (Exception e) {
			return new Pair<T,Exception>(null, e);
		}
	}
	
	
	/** Returns the value of this field.	Only valid when validateData has been
	 * called and true has been returned.	*/
	public T getValue() { return d_value; }

	/** Returns the range of this field.	*/
	public ValueRange<T> getValueRange() { return d_range; }
	
	/** Sets the valid range of this number field.  If the current value is not within the
	 * given range then it is clamped to be.	*/
	public void setValueRange(ValueRange<T> range) {
		d_range = range;
		if (d_range == null) d_range = getUncheckedRange(d_value);
		// A null range falls back to an unbounded range here too; the clamped value goes through
		// setValue, which also clears the modified flag.
		setValue( d_range.clampValue(d_value) );
	}
	
	/** Sets up and returns a default parse exception for use when getValue or parse
	 * throws an exception.	 */
	protected ParseException getDefaultNumParseException() {
		String msg = String.format(
	    		Intl.intl("The entry \"%1$s\" is invalid. \nPlease enter %2$s."), 
	    		getText(), d_range.describeRange()
	    );	    
		return new ParseException(msg, 0);
	}
	
	/** Validates the current text.  If warn is true, a message is shown for invalid
	 * entries.  If modify is true and the field was modified, the value is set from the
	 * text; otherwise the parsed value is stored without touching the text.	*/
	@Override
	public boolean validateData(boolean warn, boolean modify) {
		
		// Do we need to validate?
		if(!shouldValidate()) return true;
		
		Pair<T,Exception> newValueResult = getValue( getText() );
		if (newValueResult.v2 != null) {
			if (warn) {
				showMessageBox(newValueResult.v2.getLocalizedMessage(), true);
				requestFocusHack();
			}
			return false;
		}
		
		T newValue = newValueResult.v1;
		
		// value within range?
		if (newValue==null || d_range.checkValue(newValue)) {
			if (modify) { 
				if ( isModified() ) {
					// setValue clears d_modified, so it is set again here to keep the edit visible
					// to callers that check isModified after validating.
					setValue(newValue);	// This resets d_modified == false
					setModified(true);
				}
			}
			else { 
				// Only the value is stored here; the text and the modified flag stay as the user
				// left them.
				d_value = newValue;
			}
			return true;
		}
		else {
			if (warn) {
				String msg = String.format(
				    	Intl.intl("The entry \"%1$s\" is out of range. \nPlease enter %2$s."), 
				    	getText(), d_range.describeRange());
				showMessageBox(msg, true);
				requestFocusHack();
			}
			return false;
		}
	}

	
	/** Returns true if the field has been modified by the user */
	@Override
	public boolean isModified() { return d_modified; }

	/** Sets the modified status of this field. */
	@Override
	public void setModified(boolean modified) { d_modified=modified; }

	
	/** If emptyAllowed is true, then an empty text box is added to the special value list.
	 * Otherwise any previous empty value is completely removed from the special value list.	*/
	public void setEmptyAllowed(boolean emptyAllowed) {
		// Mapping "" to null lets an empty field validate and makes getValue return null.
		if (emptyAllowed) addSpecialValue("", null);
		else removeSpecialValue("");
	}
	
	/** Return true if empty values are allowed in this field. If empty values are allowed
	 * then getValue() will return null. */
	public boolean getEmptyAllowed() {
		return d_specialValMap.containsKey("");
	}
	
	
	/** Return true if this field is currently empty. */
	public boolean isEmpty() {
		return getText().equals("");
	}

	
	/**
	 * Any document change marks the field as modified, and that includes text set by code once
	 * init has finished.
	 */
	private class ModifyListener implements DocumentListener {
		@Override
		public void changedUpdate(DocumentEvent e) {
			d_modified = true;
		}
		
		@Override
		public void insertUpdate(DocumentEvent e) {
			d_modified = true;
		}
		
		@Override
		public void removeUpdate(DocumentEvent e) {
			d_modified = true;
		}
	}
}
