/*
 * Radio button with a 2-pixel-tighter left margin that records whether its selection changed since
 * setModified last cleared it.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton implements Modifiable {
	public guiRadioButton() {
		setMargin(new Insets(0, -2, 0, 0));
	}
	
	public guiRadioButton(String label) {
		super(label);
		setMargin(new Insets(0, -2, 0, 0));
	}
	
	public guiRadioButton(String label, boolean selected) {
		super(label, selected);
		setMargin(new Insets(0, -2, 0, 0));
	}
	
	/**
	 * Every item state change marks the button modified, including changes made by setSelected in
	 * code. The flag is set before listeners are told.
	 */
	protected void fireItemStateChanged(ItemEvent event) {
		d_modified = true;
		super.fireItemStateChanged(event);
	}
	
	public boolean isModified() { return d_modified; }
	public void setModified(boolean modified) { d_modified = modified; }
	
	private static final long serialVersionUID = -7587698413891883842L;
	private boolean d_modified = false;
}
