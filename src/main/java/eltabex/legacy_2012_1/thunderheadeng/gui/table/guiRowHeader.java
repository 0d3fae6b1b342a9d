package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import eltabex.legacy_2012_1.thunderheadeng.gui.ContextMenuListener;

/** 
 * A row header for the <code>guiTable</code>. Used to mimic the look of a 
 * spreadsheet.
 * 
 * This class helps when adding a guiTable to a scrolling dialog. These are the lines:
 * guiRowHeader r=new guiRowHeader(_table);<br>
 * JScrollPane sp_table=new JScrollPane(_table,<br>
 * ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,<br>
 * ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);<br>
 * sp_table.setRowHeaderView(r);<br>
 * sp_table.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, r.getTableHeader());<br>
 * 
 * <code>_table</code> is a guiTable; <code>JScrollPane</code> is in 
 * javax.swing. The corner is the top left corner, directly above the row 
 * headers.
 */

public class guiRowHeader extends JTable
{

    private static final long serialVersionUID = -803426342149240755L;
    
    /** The main guiTable that this is a row header of. */
	private guiTable d_mainTable;
	
	/** The single column displayed in this <code>JTable</code>. */
	private TableColumn d_column;
	
	/** The <code>TableColumnModel</code> to use for this table. */
	private TableColumnModel d_columnModel;
	
	/** The preferred viewport size of the table. */
	private Dimension d_size;
	
	/** 
	 * A listener that listens to this row headers row selection
	 * changes and causes changes in the main table when this changes. 
	 */
	private final RowHeaderSelectionListener d_rowHeaderSelList;
	
	/** 
	 * A listener that listens to the main table selection changes and
	 * causes changes in the row header. 
	 */
	private final MainTableSelectionListener d_mainTableSelList;
	
	/**
	 * Constructor.
	 * 
	 * @param mainTable the table that this is the row header of
	 */
	public guiRowHeader(guiTable mainTable)
	{
		super();
		setModel(new guiRowHeaderModel());
		d_mainTable=mainTable;
		
		// The size object is created once and reused; getPreferredScrollableViewportSize updates
		// it in place and returns the same instance.
		d_size = new Dimension(
		        getColumn().getPreferredWidth(), 
		        getRowHeight());
		
		// Stop this table listening to its own model.
		getModel().removeTableModelListener(this);
		
		// Create a default renderer like for other tables.
		setDefaultRenderer(Object.class,
				getTableHeader().getDefaultRenderer());
		
		// Create a cell renderer that sets up the cell the way we want.
		setDefaultRenderer(
			Object.class,
			new TableCellRenderer() {
				public Component getTableCellRendererComponent(
						JTable table,
						Object value,
						boolean isSelected,
						boolean hasFocus,
						int row,
						int column)
				{
					// The header renderer is reused so the row numbers look like column header
					// cells; the border only adds a 3 pixel left inset.
					JComponent b=(JComponent)getTableHeader()
						.getDefaultRenderer().getTableCellRendererComponent(
								table, value, isSelected, hasFocus, row, column);

					b.setBorder(new EmptyBorder(0,3,0,0));
					b.setEnabled(isEnabled());
					return b;
				}
			}
		);
		
		// Create focus listeners.
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e)
			{
				// If the row header gains focus, then stop editing 
				// the active cell in the main table, if there is one.
				TableCellEditor e2 = d_mainTable.getCellEditor();
				if(e2 != null)
					e2.stopCellEditing();
			}
		});
		
		// Create a mouse listener for the usual menu.
		addMouseListener(new ContextMenuListener(mainTable));
		
		d_rowHeaderSelList = new RowHeaderSelectionListener();
		d_mainTableSelList = new MainTableSelectionListener();
		// Each listener is attached to both the row and the column selection models, so a change
		// in either direction is mirrored.
		getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
		getColumnModel().getSelectionModel()
			.addListSelectionListener(d_rowHeaderSelList);
		d_mainTable.getSelectionModel()
			.addListSelectionListener(d_mainTableSelList);
		d_mainTable.getColumnModel().getSelectionModel()
			.addListSelectionListener(d_mainTableSelList);
	}
	
	private class RowHeaderSelectionListener implements ListSelectionListener
	{
        /**
         * The opposite listener is detached while the main table is changed; otherwise its
         * clearSelection would fire back into this header and wipe the rows just selected.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            // Turn off similar listeners during this operation.
            d_mainTable.getSelectionModel()
                .removeListSelectionListener(d_mainTableSelList);
            d_mainTable.getColumnModel().getSelectionModel()
                .removeListSelectionListener(d_mainTableSelList);
            
            d_mainTable.clearSelection();
            
            // If a row in this table is selected, then
            // select it in the main table.
            int[] selectedRows = getSelectedRows();
            for(int row : selectedRows)
            {
                d_mainTable.addRowSelectionInterval(row, row);
            }
            
            // Select all the columns too.
            d_mainTable.setColumnSelectionInterval(
                    0, 
                    d_mainTable.getColumnCount()-1);
            
            // Turn the original listeners back on.
            d_mainTable.getSelectionModel()
                .addListSelectionListener(d_mainTableSelList);
            d_mainTable.getColumnModel().getSelectionModel()
                .addListSelectionListener(d_mainTableSelList);
        }
	}
	
	private class MainTableSelectionListener implements ListSelectionListener
	{
        /**
         * A selection made directly in the main table always clears the header's own selection;
         * the header only shows rows selected from the header itself.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            // Turn off similar listeners during this operation.
            getSelectionModel().removeListSelectionListener(d_rowHeaderSelList);
            getColumnModel().getSelectionModel().
                removeListSelectionListener(d_rowHeaderSelList);
            
            clearSelection();
            
            // Turn the original listeners back on.
            getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
            getColumnModel().getSelectionModel()
                .addListSelectionListener(d_rowHeaderSelList);
        }
	}
	
	/**
	 * Passes the event on to the superclass.
	 */
	public void tableChanged(TableModelEvent e)
	{
		super.tableChanged(e);
		return;
	}
	
	/**
	 * This table isn't focusable.
	 */
	public boolean isFocusable()
	{
		return false;
	}
	
	/**
	 * Returns the column used to display <code>guiRowHeader</code>s.
	 * 
	 * @return the column used to display <code>guiRowHeader</code>s
	 */
	private TableColumn getColumn()
	{
		if(d_column == null)
		    d_column = new guiRowHeaderColumn();
    		
		return d_column;
	}
	
	/**
	 * Returns the <code>TableColumnModel</code> that always returns
	 * the same column, no matter what parameter you send it it.
	 * 
	 * @see #getColumn
	 */
	public TableColumnModel getColumnModel()
	{
		// Every column index resolves to the single lazily created column, so the model's one
		// column always maps to it.
		if(d_columnModel == null)
			  d_columnModel=new DefaultTableColumnModel() {
                private static final long serialVersionUID = 4078290809039133028L;

                public TableColumn getColumn(int columnIndex)
			    {
			      return guiRowHeader.this.getColumn();
			    }
		};
		
		return d_columnModel;
	}
	
	public Dimension getPreferredScrollableViewportSize()
	{
	    d_size.setSize(getColumn().getWidth(), getRowHeight());
		return d_size;
	}	
	
	protected boolean processKeyBinding(
	        KeyStroke ks, KeyEvent e, int condition, boolean pressed)
	{
	    // Delete removes the main table's selected rows and returns focus there, since this header
	    // never takes focus itself.
	    if(e.getKeyCode() == KeyEvent.VK_DELETE &&
	            pressed && !ks.isOnKeyRelease()){
	        System.out.println("Delete.");
	        d_mainTable.removeSelectedRows();
	        d_mainTable.requestFocus();
	        e.consume();
            return true;
	    }
	    
	    return super.processKeyBinding(ks, e, condition, pressed);
	}
	
	/** A table model that shows the row headers */
	class guiRowHeaderModel extends AbstractTableModel
	{
        private static final long serialVersionUID = -4074248857584272038L;

        public int getRowCount()
		{
			if(d_mainTable == null)
				return 0;
			else
				return d_mainTable.getRowCount();
		}
		
		public int getColumnCount()
		{
			return 1;
		}
		
		public Object getValueAt(int row, int column)
		{
		    // The insertion row shows an asterisk; other rows show one-based numbers, e.g. row 0
		    // shows 1.
		    if(d_mainTable.isAddRow(row))
		        return new String("*");
		    else
		        return (row+1);
		}
	}
	
	class guiRowHeaderColumn extends TableColumn
	{
        private static final long serialVersionUID = -4855081633492660015L;
        private TableCellRenderer d_cellRenderer;
	    private Component d_componentRenderer;
	    
	    public guiRowHeaderColumn()
	    {
	        super();
	        d_componentRenderer = new JButton();
	        
	        d_cellRenderer = new TableCellRenderer(){
                public Component getTableCellRendererComponent(
                        JTable table,
                        Object value, 
                        boolean isSelected, 
                        boolean hasFocus, 
                        int row, 
                        int column)
                {
                    JButton b = (JButton)d_componentRenderer;
                    // This adds a new label to the shared button on every call, so its children
                    // keep growing.
                    b.add(new JLabel(Integer.toString(row)));
                    return d_componentRenderer;
                }
	        };
	    }
        
        /**
         * Returns a width wide enough for the largest row number, or
         * 10 if the header has no graphics yet.
         */
        public int getWidth()
        {
            Graphics g = getGraphics();
            if(g != null){
                // The width is measured for the widest number shown; when an insertion row exists
                // the last row shows "*", so e.g. 12 rows measure "11", plus 8 pixels of padding.
                int longestRowNumber = getRowCount();
                if(d_mainTable.canAddRow() && longestRowNumber > 0)
                    longestRowNumber--;
                return guiRowHeader.this.getGraphics().getFontMetrics()
                    .stringWidth(Integer.toString(longestRowNumber))+8;
            }
            else
                return 10;
        }
	}

}
