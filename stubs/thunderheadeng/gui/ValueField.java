// Stand-in for the maker's thunderheadeng library (not available): ValueField, the text field of
// the program's dialogs that edits one typed value (a number, or a UnitDouble shown with its unit):
// the text is read through a format, checked against a filter (range), and changes and commits are
// reported to listeners. Made by ValueFields.
package thunderheadeng.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;


import thunderheadeng.gui.format.AFormat;
import thunderheadeng.util.ValueRange;

/**
 * Text field holding a value of type T. The value follows every valid edit (and is reported to
 * the value change listeners); a commit is reported when the user presses Enter or leaves the
 * field after an edit, a cancel when the user presses Escape. An empty text stands for null,
 * which is accepted only if null is allowed.
 */
public class ValueField<T> extends JTextField implements Modifiable, Validateable
{
	private static final long serialVersionUID = -1885287366275642444L;

	/** Property name of the events sent when the value changes. */
	public static final String VAL_CHANGE = "ValueField.valueChange";
	/** Property name of the events sent when the user commits the value (Enter, leaving). */
	public static final String VAL_COMMIT = "ValueField.valueCommit";
	/** Property name of the events sent when the user cancels the edit (Escape). */
	public static final String VAL_CANCEL = "ValueField.valueCancel";

	private AFormat<T> d_format;
	/** Accepted values (null accepts all), and the text telling what is accepted. */
	private Predicate<? super T> d_filter;
	private String d_filterDesc;
	private boolean d_nullAllowed = false;
	/** The value follows every valid edit (else only validateData, Enter and leaving set it). */
	private boolean d_commitOnValidEdit = true;

	private T d_value;
	/** Text showing d_value exactly as it was set (so an unedited field keeps the exact value). */
	private String d_valueText = "";
	private boolean d_modified = false;
	/** The user changed the value since the last commit. */
	private boolean d_uncommitted = false;
	/** Text set by code, not by the user. */
	private boolean d_settingText = false;
	private Consumer<? super ActionEvent> d_defaultCommand;
	private ActionListener d_defaultCommandListener;

	public ValueField(AFormat<T> format, T value)
	{
		d_format = format;
		setColumns(8);
		setValue(value);

		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e)
			{
				textEdited();
			}

			public void removeUpdate(DocumentEvent e)
			{
				textEdited();
			}

			public void changedUpdate(DocumentEvent e)
			{
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e)
			{
				if(!e.isTemporary() && e.getCause() != FocusEvent.Cause.MOUSE_EVENT)
					selectAll();
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if(!e.isTemporary() && d_uncommitted && check(getText()) == null)
					commit();
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				// With a default command, Enter runs that command instead (see setDefaultCommand).
				if(e.getKeyCode() == KeyEvent.VK_ENTER && d_defaultCommand == null && check(getText()) == null)
					commit();
				else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
					firePropertyChange(VAL_CANCEL, null, d_value);
			}
		});
	}

	/** @return the format that turns values into text and back */
	public AFormat<T> getFormat()
	{
		return d_format;
	}

	/** Replaces the format; the current value is shown again with it. */
	public void setFormat(AFormat<T> format)
	{
		d_format = format;
		showValue(d_value);
	}

	/** Values are accepted only if the filter accepts them; its toString tells what it wants. */
	public void setFilter(Predicate<? super T> filter)
	{
		d_filter = filter;
		d_filterDesc = null;
		if(filter != null)
		{
			try
			{
				if(filter.getClass().getMethod("toString").getDeclaringClass() != Object.class)
					d_filterDesc = filter.toString();
			}
			catch(NoSuchMethodException e)
			{
			}
		}
	}

	/** Values are accepted only inside the range. */
	public void setFilter(ValueRange<T> range)
	{
		d_filter = (range == null) ? null : v -> range.checkValue(v);
		d_filterDesc = (range == null) ? null
				: String.format("Please enter %s.", range.describeRange());
	}

	/** Whether an empty field (null value) is accepted. */
	public void setNullAllowed(boolean allowed)
	{
		d_nullAllowed = allowed;
	}

	/**
	 * Whether the value follows every valid edit (the default), or changes only when the text is
	 * validated, committed with Enter or left.
	 */
	public void setCommitOnValidEdit(boolean enabled)
	{
		d_commitOnValidEdit = enabled;
	}

	/** @return true if the field shows no text */
	public boolean isEmpty()
	{
		return getText().trim().isEmpty();
	}

	/** @return the value: the one set, or the last valid one entered */
	public T getValue()
	{
		return d_value;
	}

	/** Shows the value; the field is then not modified. */
	public void setValue(T value)
	{
		showValue(value);
		d_modified = false;
		d_uncommitted = false;
	}

	/** Shows a plain number (for a quantity: the number in the display unit). */
	public void setValue(double number)
	{
		setValue(d_format.fromNumber(number));
	}

	private void showValue(T value)
	{
		String text = d_format.formatValue(value);
		setTextQuietly(text);
		d_valueText = text;
		changeValue(value);
	}

	/** Sets the text as if typed, but without marking the field modified. */
	@Override
	public void setText(String text)
	{
		setTextQuietly(text);
		if(check(getText()) == null)
		{
			T value = parseAccepted(getText());
			d_valueText = getText();
			changeValue(value);
		}
	}

	private void setTextQuietly(String text)
	{
		d_settingText = true;
		try
		{
			super.setText(text);
		}
		finally
		{
			d_settingText = false;
		}
	}

	/** The user edited the text: the value follows when the text is valid. */
	private void textEdited()
	{
		if(d_settingText)
			return;
		d_modified = true;
		String text = getText();
		if(!d_commitOnValidEdit)
			d_uncommitted = true;
		else if(check(text) == null)
		{
			T value = parseAccepted(text);
			if(!Objects.equals(value, d_value))
				d_uncommitted = true;
			changeValue(value);
		}
	}

	private void changeValue(T value)
	{
		T old = d_value;
		d_value = value;
		if(!Objects.equals(old, value))
			firePropertyChange(VAL_CHANGE, old, value);
	}

	private void commit()
	{
		changeValue(parseAccepted(getText()));
		d_uncommitted = false;
		firePropertyChange(VAL_COMMIT, null, d_value);
	}

	/** @return the accepted value of the text, or null if there is none (or it is invalid) */
	private T parseAccepted(String text)
	{
		if(text.equals(d_valueText))
			return d_value;
		try
		{
			T value = d_format.parseValue(text);
			return (value == null || d_filter == null || d_filter.test(value)) ? value : null;
		}
		catch(ParseException | RuntimeException e)
		{
			return null;
		}
	}

	/** @return null if the text gives an accepted value, else the message telling what is wrong */
	private String check(String text)
	{
		T value;
		if(text.equals(d_valueText))
			value = d_value;
		else
		{
			try
			{
				value = d_format.parseValue(text);
			}
			catch(ParseException | RuntimeException e)
			{
				String msg = String.format("The entry \"%s\" is invalid.", text.trim());
				return e.getLocalizedMessage() == null ? msg : msg + "\n" + e.getLocalizedMessage();
			}
		}
		if(value == null)
			return d_nullAllowed ? null : "Please enter a value.";
		if(d_filter != null && !d_filter.test(value))
		{
			String msg = String.format("The entry \"%s\" is out of range.", text.trim());
			if(d_filterDesc != null)
				return d_filterDesc.startsWith("<html>") ? d_filterDesc : msg + "\n" + d_filterDesc;
			return msg;
		}
		return null;
	}

	/**
	 * Checks the text. If it is valid its value becomes the field's value; if not, the user is told
	 * (showWarn) and the focus comes back to the field (allowModify). Disabled fields are valid.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(!isEnabled())
			return true;
		String text = getText();
		String error = check(text);
		if(error == null)
		{
			changeValue(parseAccepted(text));
			return true;
		}
		if(showWarn)
		{
			Window parent = SwingUtilities.getWindowAncestor(this);
			JOptionPane.showMessageDialog(parent, error, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
		}
		if(allowModify)
			SwingUtilities.invokeLater(this::requestFocusInWindow);
		return false;
	}

	/** The user edited the field since setValue or setModified(false). */
	public boolean isModified()
	{
		return d_modified;
	}

	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	/** Listens to the events of one kind: VAL_CHANGE, VAL_COMMIT or VAL_CANCEL. */
	public void addValueListener(String kind, PropertyChangeListener l)
	{
		addPropertyChangeListener(kind, l);
	}

	public void removeValueListener(String kind, PropertyChangeListener l)
	{
		removePropertyChangeListener(kind, l);
	}

	public void addValueChangeListener(PropertyChangeListener l)
	{
		addValueListener(VAL_CHANGE, l);
	}

	public void removeValueChangeListener(PropertyChangeListener l)
	{
		removeValueListener(VAL_CHANGE, l);
	}

	public void addValueCommitListener(PropertyChangeListener l)
	{
		addValueListener(VAL_COMMIT, l);
	}

	public void removeValueCommitListener(PropertyChangeListener l)
	{
		removeValueListener(VAL_COMMIT, l);
	}

	/**
	 * Makes Enter run the command (when the text is valid) instead of committing the value and
	 * pressing the dialog's default button; null restores that.
	 */
	public void setDefaultCommand(Consumer<? super ActionEvent> command)
	{
		if(d_defaultCommandListener != null)
			removeActionListener(d_defaultCommandListener);
		d_defaultCommand = command;
		d_defaultCommandListener = null;
		if(command != null)
		{
			d_defaultCommandListener = e -> {
				if(validateData(true, true))
				{
					d_uncommitted = false;
					command.accept(e);
				}
			};
			addActionListener(d_defaultCommandListener);
		}
	}
}
