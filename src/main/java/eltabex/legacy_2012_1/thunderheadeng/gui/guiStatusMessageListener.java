/*
 * Receives a guiStatusMessage's old and new text after each change.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

public interface guiStatusMessageListener {
	public void statusMessageChanged(String oldMessage, String newMessage);
}
