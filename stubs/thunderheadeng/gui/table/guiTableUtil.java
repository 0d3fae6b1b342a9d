// Stand-in for the maker's thunderheadeng library (not available): guiTableUtil, helpers that build
// guiTables with fixed, typed columns and read values from table models.
package thunderheadeng.gui.table;

import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class guiTableUtil
{
	/** Default options of the tables made here: an add row and row numbers. */
	private static final int DEFAULT_OPTIONS = guiTable.CAN_ADD_ROW | guiTable.SHOW_ROW_HEADERS;

	private guiTableUtil()
	{
	}

	/** A table with the columns given, no rows, an add row and row numbers. */
	public static guiTable fixedColumnTable(String[] colNames, Class<?>[] colClasses)
	{
		return fixedColumnTable(colNames, colClasses, 0, Integer.MAX_VALUE, DEFAULT_OPTIONS);
	}

	/** A table with the columns given, no rows and the guiTable options given. */
	public static guiTable fixedColumnTable(String[] colNames, Class<?>[] colClasses, int tableOptions)
	{
		return fixedColumnTable(colNames, colClasses, 0, Integer.MAX_VALUE, tableOptions);
	}

	/**
	 * A new guiTable with the columns given.
	 * @param rows the initial number of (empty) rows
	 * @param maxRows the largest number of rows
	 * @param tableOptions the guiTable options (CAN_ADD_ROW etc.)
	 */
	public static guiTable fixedColumnTable(String[] columnHeaders, Class<?>[] columnClasses, int rows, int maxRows, int tableOptions)
	{
		if(columnHeaders.length != columnClasses.length)
			throw new IllegalArgumentException("Must have same number of column headers as column classes.");
		guiDefaultTableModel model = new guiDefaultTableModel(rows, columnHeaders.length, true, maxRows, false, columnHeaders.length);
		for(int i = 0; i < columnHeaders.length; i++)
			model.setColumnClass(i, columnClasses[i]);
		guiTable table = new guiTable(model, tableOptions);
		TableColumnModel tcm = table.getColumnModel();
		for(int i = 0; i < columnHeaders.length; i++)
			tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
		return table;
	}

	/** The value at row, col as a double (the cell must hold a Number). */
	public static double getDouble(TableModel model, int row, int col)
	{
		return ((Number)model.getValueAt(row, col)).doubleValue();
	}

	/** True if any cell of the model is null. */
	public static boolean containsNull(TableModel model)
	{
		for(int row = 0; row < model.getRowCount(); row++)
		{
			for(int col = 0; col < model.getColumnCount(); col++)
			{
				if(model.getValueAt(row, col) == null)
					return true;
			}
		}
		return false;
	}
}
