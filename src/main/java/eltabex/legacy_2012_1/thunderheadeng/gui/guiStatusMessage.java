/*
 * Document holding one status line. setMessage swaps its text and then calls each registered
 * listener with the old and new text.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import eltabex.legacy_2012_1.thunderheadeng.util.WeakHashSet;

public class guiStatusMessage extends PlainDocument {
	public void setMessage(String message) {
		try {
			// The lock covers only the swap. Listeners run after it is released and see the new
			// text.
			writeLock();
			String oldMessage = this.getText(0, this.getLength());
			remove(0, getLength());
			insertString(0, message, null);
			writeUnlock();
			
			for(guiStatusMessageListener listener : d_listeners)
				listener.statusMessageChanged(oldMessage, message);
		} catch (BadLocationException e) {
			System.out.println(e.offsetRequested());
			e.printStackTrace();
			assert(false);
		}
	}
	
	public void addStatusListener(guiStatusMessageListener listener) {
		d_listeners.add(listener);
	}
	
	public void removeStatusListener(guiStatusMessageListener listener) {
		d_listeners.remove(listener);
	}
	
	private static final long serialVersionUID = 8963755989068934411L;
	private final WeakHashSet<guiStatusMessageListener> d_listeners = new WeakHashSet<guiStatusMessageListener>();
}
