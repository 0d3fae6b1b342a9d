package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 * A MRUListener is notified when an item is selected from the MRU menu. The 
 * return value of the listener is used by the MRUMenu to determine whether or
 * not an attempt to open the item was sucessful. 
 */
public interface MRUListener {
	/**
	 * Returning true marks the file as used; false removes it from the list.
	 */
	public boolean itemSelected(int index, String name);
}
