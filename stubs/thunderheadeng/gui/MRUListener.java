// Stand-in for the maker's thunderheadeng library (not available): told when an item of an MRUMenu
// is chosen.
package thunderheadeng.gui;

public interface MRUListener
{
	/**
	 * Opens the chosen file.
	 * @return true if it was opened (the file moves to the top of the list), false to remove it
	 */
	public boolean itemSelected(int index, String name);
}
