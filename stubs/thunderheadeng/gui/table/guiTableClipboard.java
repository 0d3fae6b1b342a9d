// Stand-in for the maker's thunderheadeng library (not available): guiTableClipboard, how a
// copied object is pasted into a cell of a guiTable.
package thunderheadeng.gui.table;

public interface guiTableClipboard
{
	/**
	 * Pastes an object into a cell (view row and column) of the table.
	 * @return whether the object was pasted
	 */
	boolean pasteObject(guiTable copyToTable, Object object, int pasteIntoRow, int pasteIntoColumn);
}
