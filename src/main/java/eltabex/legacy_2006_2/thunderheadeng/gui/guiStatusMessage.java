package eltabex.legacy_2006_2.thunderheadeng.gui;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import eltabex.legacy_2006_2.thunderheadeng.util.WeakHashSet;

/**
 *  Document holding a status message.  Registered listeners are
 *  notified whenever the message changes.
 */
public class guiStatusMessage extends PlainDocument {
    /**
     * Holds the status text, with listeners kept weakly so an unreferenced status bar is not held
     * alive by this document.
     */
    private static final long serialVersionUID = -3390780791164567347L;
    /**
     * The listener objects that want to be notified when the message
     * changes.
     */
    private final WeakHashSet<guiStatusMessageListener> d_listeners =
        new WeakHashSet<guiStatusMessageListener>();

    public void setMessage(String message) {
        try {
            writeLock();
            
            // Remember the old message and set the new one.
            String oldMessage = getText(0, getLength());
            // The old text is read before removal, so listeners receive both the old and the new
            // value.
            remove(0, getLength());
            insertString(0, message, null);
            
            // Listeners are notified after unlocking, so they may read this document without
            // deadlocking.
            writeUnlock();
            
            // Notify listeners
            for (guiStatusMessageListener listener : d_listeners)
                listener.statusMessageChanged(oldMessage, message);
        }
        catch (BadLocationException e) {
            // This should only occur if there's a bug in our code.
            System.out.println(e.offsetRequested()); 
            e.printStackTrace();
            assert(false);
        }
    }

    /**
     * Add a new status message listener object.
     */
    public void addStatusListener(guiStatusMessageListener listener) {
        // A listener that is only referenced from here may be dropped by the garbage collector.
        d_listeners.add(listener);
    }

    /**
     * Remove the given status listener object from the observer set.
     */
    public void removeStatusListener(guiStatusMessageListener listener) {
        d_listeners.remove(listener);
    }
}
