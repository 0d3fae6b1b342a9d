// Stand-in for the maker's thunderheadeng library (not available): guiDefaultTableModel, a
// DefaultTableModel with per-column classes, limits on the numbers of rows and columns, and
// growth when a cell past the end is written.
package thunderheadeng.gui.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class guiDefaultTableModel extends DefaultTableModel implements ResizableTableModel
{
	private static final long serialVersionUID = -5736190724477829675L;

	private final int d_maxRows;
	private final int d_maxColumns;
	private final boolean d_canAddRows;
	private final boolean d_canAddColumns;
	/** The class of each column; null means Object. */
	private final Vector<Class<?>> d_columnClasses;

	public guiDefaultTableModel()
	{
		this(0, 0);
	}

	public guiDefaultTableModel(int rows, int columns)
	{
		this(rows, columns, true, Integer.MAX_VALUE, true, Integer.MAX_VALUE);
	}

	public guiDefaultTableModel(int rows, int columns, boolean canAddRows, int maxRows, boolean canAddColumns, int maxColumns)
	{
		super(rows, columns);
		d_canAddRows = canAddRows;
		d_maxRows = maxRows;
		d_canAddColumns = canAddColumns;
		d_maxColumns = maxColumns;
		d_columnClasses = new Vector<Class<?>>(columns);
		d_columnClasses.setSize(columns);
	}

	@Override
	public int getMaxRows()
	{
		return d_maxRows;
	}

	/** The class set for the column (indices past the end use the last column). */
	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		if(columnIndex >= getColumnCount())
			columnIndex = getColumnCount() - 1;
		Class<?> c = columnIndex >= 0 && columnIndex < d_columnClasses.size() ? d_columnClasses.get(columnIndex) : null;
		return c == null ? super.getColumnClass(Math.max(columnIndex, 0)) : c;
	}

	public void setColumnClass(int columnIndex, Class<?> colClass)
	{
		if(columnIndex >= d_columnClasses.size())
			d_columnClasses.setSize(columnIndex + 1);
		d_columnClasses.set(columnIndex, colClass);
	}

	/** Sets the class of every column. */
	public void setColumnClass(Class<?> colClass)
	{
		for(int i = 0; i < getColumnCount(); i++)
			setColumnClass(i, colClass);
	}

	@Override
	public void setColumnCount(int count)
	{
		// the classes are there before the views hear of the new columns
		d_columnClasses.setSize(count);
		super.setColumnCount(count);
	}

	/** Writing past the last row or column grows the table if allowed; else nothing is written. */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		boolean ok = true;
		if(rowIndex >= getRowCount())
		{
			if(d_canAddRows && rowIndex < d_maxRows)
				setRowCount(rowIndex + 1);
			else
				ok = false;
		}
		if(columnIndex >= getColumnCount())
		{
			if(d_canAddColumns && columnIndex < d_maxColumns)
				setColumnCount(columnIndex + 1);
			else
				ok = false;
		}
		if(ok)
			super.setValueAt(aValue, rowIndex, columnIndex);
	}

	/** Inserts the row unless rows can't be added or the table is full. */
	@Override
	public void insertRow(int row, Vector<?> rowData)
	{
		if(d_canAddRows && getRowCount() < d_maxRows)
			super.insertRow(row, rowData);
	}
}
