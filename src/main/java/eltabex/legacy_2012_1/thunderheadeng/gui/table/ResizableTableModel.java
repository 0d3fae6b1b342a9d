package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import javax.swing.table.TableModel;

/**
 * A table model whose rows can be inserted and removed, up to getMaxRows rows.
 */
public interface ResizableTableModel extends TableModel
{
	/** Removes the row at the index. */
	void removeRow(int row);

	/** Inserts a row with the given values (one per column, null for empty) at the index. */
	void insertRow(int row, Object[] rowData);

	/** The largest number of rows the model may have. */
	int getMaxRows();
}
