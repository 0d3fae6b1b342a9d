// Stand-in for the maker's thunderheadeng library (not available): guiFormattedFld, a formatted
// text field whose text a Format turns into a value of type T (an empty entry is not allowed).
package thunderheadeng.gui;

import java.awt.Dimension;
import java.text.Format;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.InternationalFormatter;

/**
 * Text field that parses its text with a Format; the value is committed when the focus is lost.
 */
public class guiFormattedFld<T> extends JFormattedTextField
{
	private static final long serialVersionUID = 5328550564285487691L;

	public guiFormattedFld(Format format, T initValue)
	{
		super(new DefaultFormatterFactory(new InternationalFormatter(format)
		{
			private static final long serialVersionUID = 1L;

			/** An empty entry (which parses to null) is rejected. */
			@Override
			public Object stringToValue(String text) throws ParseException
			{
				Object value = super.stringToValue(text);
				if(value == null)
					throw new ParseException("Empty values are not allowed.", 0);
				return value;
			}
		}));
		// keeps the look-and-feel height, at a fixed preferred width
		setPreferredSize(new Dimension(90, getPreferredSize().height));
		setHorizontalAlignment(JFormattedTextField.LEFT);
		setFocusLostBehavior(JFormattedTextField.COMMIT);
		setValue(initValue);
	}
}
