package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class guiTableUtil
{
    /**
     * Returns a guiTable with the specified column names 
     * (<code>colNames</code>) and classes (<code>colClasses</code>).
     * 
     * @return the created guiTable
     */
    public static guiTable fixedColumnTable(
            String[] colNames, Class[] colClasses)
    {
        return fixedColumnTable(
                colNames, 
                colClasses,
                0,
                Integer.MAX_VALUE,
                24);
    }
    
    /**
     * Sets up <code>table</code> with the specified column names 
     * (<code>colNames</code>) and classes (<code>colClasses</code>).
     * 
     * @param table the table to set up
     * 
     * @return the table passed to the method
     */
    public static guiTable fixedColumnTable(
            String[] colNames, Class[] colClasses,
            guiTable table)
    {
        return fixedColumnTable(
                colNames, 
                colClasses,
                0,
                Integer.MAX_VALUE,
                24,
                table);
    }
    
    /**
     * Returns a guiTable with the specified column names 
     * (<code>colNames</code>) and classes (<code>colClasses</code>).
     * 
     * @param tableOptions the options of this table,
     * such as if you want to have rows that can 
     * be cut, copied, and pasted or be inserted
     * 
     * @return the created guiTable
     */
    public static guiTable fixedColumnTable(
            String[] colNames, Class[] colClasses,
            int tableOptions)
    {
        return fixedColumnTable(
                colNames, 
                colClasses,
                0,
                Integer.MAX_VALUE,
                tableOptions);
    }

    /**
     * Returns a new guiTable with the specified columns.
     * 
     * @param columnHeaders the title of each column
     * @param columnClasses the class of each column
     * @param rows the initial number of rows
     * @param maxRows the maximum number of rows in the table
     * @param tableOptions for example, whether we provide buttons
     * to cut,copy,paste or insert and remove rows
     * 
     * @return the created guiTable
     */
    public static guiTable fixedColumnTable(
            String[] columnHeaders, 
            Class[] columnClasses,
            int rows,
            int maxRows, 
            int tableOptions)
    {
        if(columnHeaders.length != columnClasses.length)
            throw new IllegalArgumentException(
                    "Must have same number of column headers as column classes.");
        
        // Create a TableModel.
        guiDefaultTableModel model = new guiDefaultTableModel(
                rows, 
                columnHeaders.length,
                (tableOptions | 8) > 0, 
                maxRows, 
                false, 
                columnHeaders.length);
        
        // Create a table with that model.
        guiTable table = new guiTable(model, tableOptions);
        
        // Set the column headers and classes.
        TableColumnModel tcm = table.getColumnModel();
        // Column i of the column model and model column i line up here because the model was just
        // built with exactly colNames.length columns.
        for(int i = 0; i < columnHeaders.length; i++){
            tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
            model.setColumnClass(i, columnClasses[i]);
        }
        
        return table;
    }
    
    /**
     * Sets the column headers and classes of <code>table</code>, and
     * returns the same table.
     * 
     * @return the table passed to the method
     */
    public static guiTable fixedColumnTable(
            String[] columnHeaders, 
            Class[] columnClasses,
            int rows,
            int maxRows, 
            int tableOptions,
            guiTable table)
    {
        if(columnHeaders.length != columnClasses.length)
            throw new IllegalArgumentException(
                    "Must have same number of column headers as column classes.");
        
        // Create a TableModel.
        guiDefaultTableModel model = new guiDefaultTableModel(
                rows, 
                columnHeaders.length,
                (tableOptions | 8) > 0, 
                maxRows, 
                false, 
                columnHeaders.length);
        
        // Give the table that model.
        table.setModel(model);
        
        // Set the column headers and classes.
        TableColumnModel tcm = table.getColumnModel();
        for(int i = 0; i < columnHeaders.length; i++){
            tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
            model.setColumnClass(i, columnClasses[i]);
        }
        
        return table;
    }

    /**
     * Returns the value at row, col in double format.
     */
    public static double getDouble(TableModel model, int row, int col)
    {
        // Fails if the cell is null or holds a value that isn't a Double.
        return ((Double)model.getValueAt(row, col)).doubleValue();
    }
    
    /**
     * Returns the first row that has a null value in it. If none, -1
     * is returned instead.
     */
    public static int rowWithNullEntry(TableModel model){
        // The search goes row by row, so the first row with any null cell is returned, regardless
        // of column.
        for(int row = 0; row < model.getRowCount(); row++){
            for(int col = 0; col < model.getColumnCount(); col++){
                if(model.getValueAt(row, col) == null)
                    return row;
            }
        }
        return -1;
    }
    
    /**
     * Returns whether the table contains null entries.
     */
    public static boolean containsNull(TableModel model){
        for(int row = 0; row < model.getRowCount(); row++){
            for(int col = 0; col < model.getColumnCount(); col++){
                if(model.getValueAt(row, col) == null)
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Sets a column in the table with the argument double array.
     * The row count is set to the length of the array first.
     */
    public static void setColumnData(
            DefaultTableModel model, 
            int columnIndex,
            double[] data)
    {
        if(model != null && data != null){
            // Setting the row count first drops rows beyond data.length and adds empty rows up to
            // it; a null model or array changes nothing.
            model.setRowCount(data.length);
            for(int i = 0; i < data.length; i++)
                model.setValueAt(Double.valueOf(data[i]), i, columnIndex);
        }
    }
}
