package eltabex.legacy_2006_2.thunderheadeng.gui;

/**
 *  Interface a GUI class can use to get notification of when
 *  a status message changes.  A status message is a value
 *  set by an application to give an indication of what the
 *  last action or currently selected functionality is.
 */
public interface guiStatusMessageListener {
    /**
     * Called after the text has changed; oldMessage is the full previous text.
     */
    public void statusMessageChanged(String oldMessage, String newMessage);
}
