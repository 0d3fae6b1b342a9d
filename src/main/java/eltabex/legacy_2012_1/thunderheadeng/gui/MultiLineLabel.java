package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.LookAndFeel;

/**
 * Implements a multi-line label. The label can have one or more lines of text, with
 * word wrap around a fixed column width.
 * 
 * The style and interface are kept as simple as possible.
 */

public class MultiLineLabel extends JTextArea {
	private static final long serialVersionUID = -8312833966576394895L;

	public MultiLineLabel(String text) {
		super(text);
		setLineWrap(true); 

		// Null highlighter and no editing make the text area behave like a label with no selection
		// or typing.
		setWrapStyleWord(true);  // Default is to cut words on wrap--not desired.
		
		setHighlighter(null);
		setEditable(false);
	}
	
	@Override
	public void setColumns(int cols) {
		super.setColumns(cols);
	}
	
	public void setPreferredWidth(int width) {
		int colWidth = this.getColumnWidth();
		Insets h = this.getInsets();
		// Integer division rounds down, e.g. width 200, insets 5 + 5, column width 10 gives 19
		// columns. Widths narrower than the insets give 0.
		int cols = Math.max(0, (width - h.left - h.right) / colWidth);
		this.setColumns(cols);
	}
	
	/** Overridded to ensure that the Label-specific UI defaults are respected */
	@Override
	public void updateUI() {
		// Runs again on each look-and-feel change, so the label border, colours and font replace
		// the text-area defaults after super has installed them.
		super.updateUI();
		LookAndFeel.installBorder(this, "Label.border");
		LookAndFeel.installColorsAndFont(this, "Label.background", "Label.foreground", "Label.font");
	}

	public static void main(String[] argv) {
        guiDialog dlg = new guiDialog((guiDialog) null, "Message", 16);
        
        dlg.getDialogPane().add(new MultiLineLabel("Now is the time for all good men to come to the aid of their party.  Now is the time for all good men to come to the aid of their party.  Now is the time for all good men to come to the aid of their party.  "));
        dlg.pack();
        dlg.setVisible(true);

	}
}
