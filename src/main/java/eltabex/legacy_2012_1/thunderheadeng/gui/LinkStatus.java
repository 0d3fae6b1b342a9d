/*
 * Ties components to a toggle button by registering a new RecursiveLinkStatusListener as an item
 * listener on the button on each call. The link2 variants first wrap the components in a
 * ComponentGroup2. The invert flag, where given, is passed through to the listener. Linking the
 * same button twice adds two listeners.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/**
 * Used to "link" various components, such there status is tied to the status of
 * some check box.
 */

public class LinkStatus {

	public static void link(AbstractButton button, boolean invert, Component ...components) {
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, invert, components);
		button.addItemListener(listener);
	}
	
	public static void link(AbstractButton button, Component ...components) {
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, components);
		button.addItemListener(listener);
	}
	
	public static void link(AbstractButton button, ComponentGroup cg) {
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, cg);
		button.addItemListener(listener);
	}
	
	public static void link2(AbstractButton button, Component ...components) {
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, new ComponentGroup2(components));
		button.addItemListener(listener);
	}
	
	public static void link2(AbstractButton button, boolean invert, Component ...components) {
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, new ComponentGroup2(components), invert);
		button.addItemListener(listener);
	}
}
