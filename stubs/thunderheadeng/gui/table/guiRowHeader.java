// Stand-in for the maker's thunderheadeng library (not available): guiRowHeader, the column of
// row numbers shown left of a guiTable ("*" on its add row); selecting numbers selects whole rows.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

class guiRowHeader extends JTable
{
	private static final long serialVersionUID = -803426342149240755L;

	private final guiTable d_mainTable;
	private boolean d_syncing;

	guiRowHeader(guiTable mainTable)
	{
		d_mainTable = mainTable;
		setModel(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount()
			{
				return d_mainTable.getRowCount();
			}

			@Override
			public int getColumnCount()
			{
				return 1;
			}

			@Override
			public Object getValueAt(int row, int column)
			{
				return d_mainTable.isAddRow(row) ? "*" : Integer.toString(row + 1);
			}
		});
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// numbers look like column header cells
		setDefaultRenderer(Object.class, new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				JComponent c = (JComponent)d_mainTable.getTableHeader().getDefaultRenderer()
						.getTableCellRendererComponent(table, value, isSelected, false, -1, column);
				c.setBorder(new EmptyBorder(0, 3, 0, 3));
				c.setEnabled(isEnabled());
				return c;
			}
		});

		// rows picked here are selected whole in the main table
		getSelectionModel().addListSelectionListener(e -> {
			if(d_syncing || e.getValueIsAdjusting() && getSelectedRowCount() == 0)
				return;
			d_syncing = true;
			try
			{
				if(d_mainTable.isEditing())
					d_mainTable.getCellEditor().stopCellEditing();
				d_mainTable.clearSelection();
				for(int row : getSelectedRows())
				{
					if(row < d_mainTable.getRowCount())
						d_mainTable.addRowSelectionInterval(row, row);
				}
				if(getSelectedRowCount() > 0 && d_mainTable.getColumnCount() > 0)
					d_mainTable.setColumnSelectionInterval(0, d_mainTable.getColumnCount() - 1);
			}
			finally
			{
				d_syncing = false;
			}
		});
		// a selection made in the main table clears this one
		ListSelectionListener mainListener = e -> {
			if(d_syncing)
				return;
			d_syncing = true;
			clearSelection();
			d_syncing = false;
		};
		d_mainTable.getSelectionModel().addListSelectionListener(mainListener);
		d_mainTable.getColumnModel().getSelectionModel().addListSelectionListener(mainListener);
	}

	/** Updates the numbers after the main table changed. */
	void mainTableChanged()
	{
		((AbstractTableModel)getModel()).fireTableDataChanged();
	}

	@Override
	public boolean isFocusable()
	{
		return false;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		int width = getFontMetrics(getFont()).stringWidth(Integer.toString(Math.max(d_mainTable.getRowCount(), 10))) + 10;
		getColumnModel().getColumn(0).setPreferredWidth(width);
		return new Dimension(width, getRowHeight());
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		d.width = getPreferredScrollableViewportSize().width;
		return d;
	}

	/** Delete removes the selected rows of the main table. */
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
	{
		if(e.getKeyCode() == KeyEvent.VK_DELETE && pressed && !ks.isOnKeyRelease())
		{
			d_mainTable.removeSelectedRows();
			d_mainTable.requestFocus();
			e.consume();
			return true;
		}
		return super.processKeyBinding(ks, e, condition, pressed);
	}
}
