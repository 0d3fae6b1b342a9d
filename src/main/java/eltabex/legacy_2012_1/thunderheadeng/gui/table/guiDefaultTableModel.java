package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A <code>DefaultTableModel</code> that provides additional functionality
 * for use in a <code>Table</code>.
 * 
 * @see guiTable
 */
public class guiDefaultTableModel extends DefaultTableModel
										implements ResizableTableModel
{
	
    private static final long serialVersionUID = -5736190724477829675L;

    /** 
	 * The maximum number of rows that we can have; cannot exceed 
	 * <code>Integer.MAX_VALUE</code>.
	 * 
	 * @see #getMaxRows 
	 */
	private int d_maxRows;
	
	/** 
	 * The maximum number of columns that we can have; cannot exceed 
	 * <code>Integer.MAX_VALUE</code>.
	 */
	private int d_maxColumns;
	
	/** 
	 * Whether we're allowed to add rows. 
	 */
	private boolean d_canAddRows;
	
	/** 
	 * Whether we're allowed to add columns. 
	 */
	private boolean d_canAddColumns;
	
	/** 
	 * The <code>Class</code> of the cells in each column. 
	 * 
	 * @see #getColumnClass
	 * @see #setColumnClass
	 */
	private Vector d_columnClasses;
	
	/**
	 * Constructor. Creates an empty <code>guiDefaultTableModel</code> 
	 * (with <code>0</code> rows and columns). It allows rows and columnst 
	 * to be added, and to as many as <code>Integer.MAX_VALUE</code>.
	 */
	public guiDefaultTableModel()
	{
		this(0,0);
	}
	
	/**
	 * Constructor. Creates an a <code>guiDefaultTableModel</code> with 
	 * the specified number of rows and columns. It allows rows and columnst 
	 * to be added, and to as many as <code>Integer.MAX_VALUE</code>.
	 */
	public guiDefaultTableModel(int rows, int columns)
	{
		this(rows,columns, true, Integer.MAX_VALUE, true, Integer.MAX_VALUE);
	}
	
	/**
	 * Constructor. Creates a model with the specified number of rows and 
	 * columns. Whether we can add rows and columns and the maximum number
	 * of rows and columns is also specified.
	 * 
	 * @param rows the number of rows in the table
	 * @param columns the number of columns in the table
	 * @param canAddRows whether rows can be added
	 * @param maxRows the maximum number of rows you can have; cannot exceed 
	 * <code>Integer.MAX_VALUE</code>
	 * @param canAddColumns whether columns can be added
	 * @param maxColumns the maximum number of columns you can have; cannot 
	 * exceed <code>Integer.MAX_VALUE</code>
	 */
	public guiDefaultTableModel(int rows, int columns, 
			boolean canAddRows, int maxRows, boolean canAddColumns, int maxColumns)
	{
		super(rows, columns);
		d_canAddRows = canAddRows;
		d_maxRows = maxRows;
		d_canAddColumns = canAddColumns;
		d_maxColumns = maxColumns;
		// The vector starts at one null entry per column so getColumnClass can index any existing
		// column; a null entry means fall back to the superclass class.
		d_columnClasses = new Vector(columns);
		d_columnClasses.setSize(columns);
	}
	
	/**
	 * Returns the maximum number of rows this table can have.
	 */
	public int getMaxRows()
	{
		return d_maxRows;
	}
	
	/**
	 * Returns the class set for the column, or the superclass default if
	 * none was set. Indices past the last column use the last column.
	 * 
	 * @param columnIndex the index of the column
	 */
	public Class getColumnClass(int columnIndex)
	{
		// An index past the end is mapped to the last column, recursively once; with zero columns
		// this asks for index -1 and the vector lookup fails.
		if(columnIndex >= getColumnCount())
			return getColumnClass(getColumnCount()-1);
		if(d_columnClasses.size() < getColumnCount())
			d_columnClasses.setSize(getColumnCount());
		Class c = (Class)d_columnClasses.get(columnIndex);
		if(c == null)
			return super.getColumnClass(columnIndex);
		else
			return c;
	}
	
	/**
	 * Sets the class of the column at <code>columnIndex</code> to 
	 * <code>colClass</code>.
	 * 
	 * @param columnIndex the index of the column to set
	 */
	public void setColumnClass(int columnIndex, Class colClass)
	{
		d_columnClasses.set(columnIndex, colClass);
	}
	
	/**
	 * Sets the class of every column to 
	 * <code>colClass</code>.
	 */
	public void setColumnClass(Class colClass)
	{
		int max = getColumnCount();
		for(int i=0; i<max; i++)
			setColumnClass(i,colClass);
	}
	
	public void setColumnCount(int count) 
	{
		// The class vector is resized before the superclass call, so the view reacting to the
		// column change can already read a class for every new column. Growing adds null entries,
		// shrinking drops the trailing classes.
		d_columnClasses.setSize(count);
		super.setColumnCount(count);
	}

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	    // See if all is ok. If not then don't take action.
	    boolean ok = true;
	    // Writing past the last row grows the table to exactly rowIndex+1 rows when adding rows is
	    // allowed and the index is below the maximum; otherwise the write is dropped without an
	    // error.
	    if(rowIndex >= getRowCount())
	    {
	        if(d_canAddRows && rowIndex < d_maxRows)
	            setRowCount(rowIndex+1);
	        else
	            ok = false;
	    }
	    // Both checks run even if the row check already failed, so a row can be added and the
	    // column refused; the table then keeps the new empty row while the value is discarded.
	    if(columnIndex >= getColumnCount())
	    {
	        if(d_canAddColumns && columnIndex < d_maxColumns)
	            setColumnCount(columnIndex+1);
	        else
	            ok = false;
	    }
	    if(ok)
			super.setValueAt(aValue, rowIndex, columnIndex);
	}
	
	/**
	 * Insertion is skipped silently when adding rows is off or the table is already at d_maxRows,
	 * so a caller can't tell whether the row went in.
	 */
	public void insertRow(int row, Vector rowData)
	{
		// Don't insert the row if we can't add rows.
	    if(d_canAddRows && getRowCount() < d_maxRows)
	        super.insertRow(row, rowData);
	}

}
