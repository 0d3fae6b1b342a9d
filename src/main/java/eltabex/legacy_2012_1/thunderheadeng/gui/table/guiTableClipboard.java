package eltabex.legacy_2012_1.thunderheadeng.gui.table;

/**
 * A guiTableClipboard is used to load objects into a guiTable.
 */
public interface guiTableClipboard 
{
    /**
     * Pastes an object into a cell of a table.
     * 
     * @param copyToTable the table we're pasting into
     * @param object the object we're trying to paste
     * @param pasteIntoRow the row we're pasting into
     * @param pasteIntoColumn the column we're pasting into
     * @return whether the object was pasted successfully
     */
    public boolean pasteObject(
            guiTable copyToTable,
            Object object, 
            int pasteIntoRow, 
            int pasteIntoColumn);
}
