package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 * Represents an object that keeps track of its current state, i.e., that it has
 * been modified.
 */
public interface Modifiable {
	
	/**
	 * @return true if the object has been modified
	 */
	boolean isModified();
	
	/**
	 * Set the modifed state of the object
	 * @param b
	 */
	public void setModified(boolean b);
	
}
