package eltabex.legacy_2006_2.thunderheadeng.gui;

/**
 * Provides interface to get and set modifiable states.
 */
public interface Modifiable
{
    /**
     * Gets the modification state, returns true if the
     * object has been modified.
     * 
     * @see #setModified(boolean)
     */
    public boolean isModified();

    /**
     * Sets the modification state.
     * 
     * @param modified true if a modification has occurred, false otherwise
     * 
     * @see #isModified()
     */
    public void setModified(boolean modified);
}
