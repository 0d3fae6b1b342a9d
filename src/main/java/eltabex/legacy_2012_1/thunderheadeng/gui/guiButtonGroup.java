package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** Button group to ensure uniqueness in exclusive selection. */
public class guiButtonGroup extends ButtonGroup {

	/** Serial ID for checking compatibility among versions. */
	private static final long serialVersionUID = -5380670344452268101L;

	/** Create a button group, initialize with buttons to add, if any. */
	public guiButtonGroup(AbstractButton... btns) {
		// Buttons are added in the order they are given, and passing no buttons leaves the group
		// empty.
		for (AbstractButton btn : btns)
			add(btn);
	}
	
}
