/*
 * Asks the user to pick one of several strings in a modal option dialog, parented to the given
 * component or to none.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import eltabex.legacy_2012_1.thunderheadeng.util.IResponder;

public class guiResponder implements IResponder<String> {
	public guiResponder() {
		this(null);
	}
	
	public guiResponder(Component parent) {
		d_parent = parent;
	}

	/**
	 * Blocks until the dialog closes. Returns the chosen string, or null when
	 * no choice was made.
	 */
	public String getResponse(Object desc, Object message, String defChoice, String... choices) {
		// The buttons come from choices, with defChoice as the initial one. The dialog title is
		// desc's toString, so desc must not be null.
		JOptionPane optionPane = new JOptionPane(message,
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, choices, defChoice);
		JDialog optionDlg = optionPane.createDialog(d_parent, desc.toString());
		optionDlg.setVisible(true);
		Object value = optionPane.getValue();
		return (value instanceof String) ? (String)value : null;
	}

	private final Component d_parent;
}
