// Stand-in for the maker's thunderheadeng library (not available): MultiLineLabel, a read-only
// label whose text wraps at word boundaries over several lines.
package thunderheadeng.gui;

import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.LookAndFeel;

/**
 * A multi-line label: a text area that wraps words, cannot be edited or selected, and looks like a
 * label. The wrap width is given in columns or in pixels.
 */
public class MultiLineLabel extends JTextArea
{
	private static final long serialVersionUID = -8312833966576394895L;

	public MultiLineLabel(String text)
	{
		super(text);
		setLineWrap(true);
		setWrapStyleWord(true);
		setHighlighter(null);
		setEditable(false);
	}

	/**
	 * Sets the wrap width in pixels, as the number of whole columns that fit inside the insets.
	 */
	public void setPreferredWidth(int width)
	{
		Insets h = getInsets();
		setColumns(Math.max(0, (width - h.left - h.right) / getColumnWidth()));
	}

	/** Installs the label border, colours and font over the text-area defaults. */
	@Override
	public void updateUI()
	{
		super.updateUI();
		LookAndFeel.installBorder(this, "Label.border");
		LookAndFeel.installColorsAndFont(this, "Label.background", "Label.foreground", "Label.font");
	}
}
