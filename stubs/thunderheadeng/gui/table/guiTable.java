// Stand-in for the maker's thunderheadeng library (not available): guiTable, a JTable with an
// optional "add row" below the last row, row numbers, click-to-sort columns, cut/copy/paste of
// cells and cell editors/renderers for numbers and unit values.
package thunderheadeng.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntBinaryOperator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.Validateable;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;

public class guiTable extends JTable implements Modifiable, Validateable
{
	private static final long serialVersionUID = -9003580211472127340L;

	public static final KeyStroke PASTE_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
	public static final KeyStroke COPY_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
	public static final KeyStroke CUT_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
	public static final KeyStroke DELETE_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

	private static final int ROW_UP = -1;
	private static final int ROW_DOWN = 1;

	// sort options, combined with |
	public static final int CAN_SORT_NONE = 1;
	public static final int CAN_SORT_ASCENDING = 2;
	public static final int CAN_SORT_DESCENDING = 4;
	public static final int CAN_SORT_ALL = CAN_SORT_NONE | CAN_SORT_ASCENDING | CAN_SORT_DESCENDING;

	public static final int CAN_ADD_ROW = 8;
	public static final int SHOW_ROW_HEADERS = 16;
	public static final int ASCENDING = 1;
	public static final int DESCENDING = 2;
	public static final int NONE = 0;

	public static final String COL_SEPARATOR = "\t";
	public static final String ROW_SEPARATOR = "\n";

	private static final DataFlavor GUITABLE_DATA_FLAVOR = new DataFlavor(TableObjectSelection.class, "guiTable Object Selection");

	private final TableAction d_removeRowCmd = new TableAction("Remove Row", null, () -> removeSelectedRows());
	private final TableAction d_insertRowCmd = new TableAction("Insert Row", null, () -> insertRow()) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean isEnabled() { return guiTable.this.isEnabled() && getSortOrder() == NONE; }
	};
	private final TableAction d_moveRowUpCmd = new TableAction("Move Up", null, () -> moveRows(ROW_UP)) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean isEnabled() { return guiTable.this.isEnabled() && getSortOrder() == NONE; }
	};
	private final TableAction d_moveRowDownCmd = new TableAction("Move Down", null, () -> moveRows(ROW_DOWN)) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean isEnabled() { return guiTable.this.isEnabled() && getSortOrder() == NONE; }
	};
	private final TableAction d_cutCmd = new TableAction("Cut", CUT_ACCEL, () -> cut());
	private final TableAction d_copyCmd = new TableAction("Copy", COPY_ACCEL, () -> copy());
	private final TableAction d_pasteCmd = new TableAction("Paste", PASTE_ACCEL, () -> paste());
	private final TableAction d_deleteCmd = new TableAction("Delete", DELETE_ACCEL, () -> delete());
	private final TableAction d_enableSortCmd = new TableAction("Sort", null, () -> toggleSort());

	private TableModel d_baseModel;
	// maps between model and view rows; may be null while JTable's constructor runs
	private SortMod d_sortMod;

	private HashMap<TableColumn, guiTableClipboard> d_clipboards = new HashMap<TableColumn, guiTableClipboard>();
	private final guiTableClipboard d_defaultClipboard = new DefaultTableClipboard();

	private final boolean d_canAddRow;
	private final boolean d_showRowHeaders;
	private final guiRowHeader d_rowHeader;
	private boolean d_canResize; // set by setModel, also while the super constructor runs
	private Object[] d_tempRowValues; // the add row, waiting to be committed
	private boolean d_addRowModified;
	private int d_sortOptions;
	private int d_lastSortColumn;
	/** While true, model changes do not resort the rows (set during paste and delete). */
	private boolean d_delaySort;
	private int d_rowLimit = Integer.MAX_VALUE;
	private boolean d_nullValuesAllowed = true;
	private boolean d_isModified;
	private final Set<Integer> d_uneditableCols = new HashSet<Integer>();

	public guiTable()
	{
		this(new guiDefaultTableModel(), CAN_SORT_ASCENDING | CAN_SORT_DESCENDING);
	}

	public guiTable(TableModel model, int options)
	{
		super(model);

		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(true);
		d_canAddRow = (options & CAN_ADD_ROW) > 0;
		// committing the add row inserts into the model
		if(d_canAddRow && !d_canResize)
			throw new IllegalArgumentException("model must implement ResizableTableModel if canAddRow==true");
		d_rowHeader = new guiRowHeader(this);

		d_showRowHeaders = (options & SHOW_ROW_HEADERS) > 0;
		d_sortOptions = options & CAN_SORT_ALL;

		// clicking a column header changes the sorting
		if(d_sortOptions > 0)
			getTableHeader().addMouseListener(new SortListener());

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) { showPopup(e); }
			@Override
			public void mouseReleased(MouseEvent e) { showPopup(e); }
		});

		allocateTempRowValues();

		setDefaultEditor(Double.class, new guiDoubleEditor());
		setDefaultRenderer(Double.class, new guiDoubleRenderer());
		setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());

		d_enableSortCmd.putValue(Action.SELECTED_KEY, (d_sortOptions & (CAN_SORT_ASCENDING | CAN_SORT_DESCENDING)) > 0);

		// the first allowed order after NONE
		setSortOrder(getNextAllowedSortOption(true));

		for(TableAction a : new TableAction[] { d_pasteCmd, d_copyCmd, d_cutCmd, d_deleteCmd })
		{
			getInputMap().put((KeyStroke)a.getValue(Action.ACCELERATOR_KEY), a.getValue(Action.NAME));
			getActionMap().put(a.getValue(Action.NAME), a);
		}
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		updateColumnHeaders();
	}

	public void setNullValuesAllowed(boolean allowed)
	{
		d_nullValuesAllowed = allowed;
	}

	private void allocateTempRowValues()
	{
		d_tempRowValues = allocateRow();
		d_addRowModified = false;
	}

	private Object[] allocateRow()
	{
		return new Object[getColumnModel().getColumnCount()];
	}

	public int autoSizeColumns()
	{
		return autoSizeColumns(true, getPreferredScrollableViewportSize().height);
	}

	public int autoSizeColumns(int preferredScrollHeight)
	{
		return autoSizeColumns(true, preferredScrollHeight);
	}

	public int autoSizeColumns(boolean includeTableValues)
	{
		return autoSizeColumns(includeTableValues, getPreferredScrollableViewportSize().height);
	}

	public int autoSizeColumns(boolean includeTableValues, int preferredScrollHeight)
	{
		return autoSizeColumns(includeTableValues, preferredScrollHeight, null);
	}

	/**
	 * Sets each column's preferred width to fit its header and (optionally) its cells, then the
	 * viewport to the summed width and the given height.
	 * @param widthAdjuster if not null, maps (view column, computed width) to the width to use
	 * @return the preferred width of the table
	 */
	public int autoSizeColumns(boolean includeTableValues, int preferredScrollHeight, IntBinaryOperator widthAdjuster)
	{
		JLabel tempLabel = new JLabel();
		for(int col = 0; col < getColumnCount(); col++)
		{
			TableColumn tc = getColumnModel().getColumn(col);
			TableCellRenderer headerRenderer = tc.getHeaderRenderer();
			if(headerRenderer == null)
				headerRenderer = getTableHeader().getDefaultRenderer();
			Object headerObject = tc.getHeaderValue();

			int preferredWidth = 0;
			if(headerRenderer != null)
			{
				Component c = headerRenderer.getTableCellRendererComponent(this, headerObject, false, false, -1, col);
				preferredWidth = c.getPreferredSize().width + 20;
			}
			else if(headerObject != null)
			{
				tempLabel.setText(headerObject.toString());
				preferredWidth = tempLabel.getPreferredSize().width + 20;
			}

			if(includeTableValues)
			{
				for(int row = 0; row < getRowCount(); row++)
				{
					Object value = getValueAt(row, col);
					TableCellRenderer renderer = getCellRenderer(row, col);
					if(renderer != null)
					{
						Component c = renderer.getTableCellRendererComponent(this, value, false, false, row, col);
						if(c != null)
							preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width + 20);
					}
					// an editor such as a combo box can be wider than its renderer
					TableCellEditor editor = getCellEditor(row, col);
					if(editor != null)
					{
						Component c = editor.getTableCellEditorComponent(this, value, false, row, col);
						if(c != null)
							preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width + 20);
					}
				}
			}
			if(widthAdjuster != null)
				preferredWidth = widthAdjuster.applyAsInt(col, preferredWidth);
			tc.setPreferredWidth(preferredWidth);
		}

		setPreferredScrollableViewportSize(new Dimension(getPreferredSize().width, preferredScrollHeight));
		return getPreferredSize().width;
	}

	/** True for the empty row shown below the model's rows, where a new row is typed in. */
	public boolean isAddRow(int row)
	{
		if(!d_canAddRow || d_baseModel == null)
			return false;
		int modelRows = d_baseModel.getRowCount();
		return row == modelRows
				&& ((ResizableTableModel)d_baseModel).getMaxRows() > modelRows
				&& row < d_rowLimit;
	}

	/** Removes all rows (and what was typed in the add row). */
	public void clearRows()
	{
		if(isEditing())
			getCellEditor().cancelCellEditing();
		allocateTempRowValues();
		if(d_baseModel instanceof javax.swing.table.DefaultTableModel)
			((javax.swing.table.DefaultTableModel)d_baseModel).setRowCount(0);
		else if(d_canResize)
		{
			ResizableTableModel mod = (ResizableTableModel)d_baseModel;
			for(int row = mod.getRowCount() - 1; row >= 0; row--)
				mod.removeRow(row);
		}
		repaint();
	}

	/** Shows changed column headers (header values set on the columns). */
	public void forceColumnUpdate()
	{
		if(getTableHeader() != null)
		{
			getTableHeader().resizeAndRepaint();
			getTableHeader().revalidate();
		}
		revalidate();
		repaint();
	}

	public void setRowLimit(int rowLimit)
	{
		d_rowLimit = rowLimit;
	}

	@Override
	public void setModel(TableModel model)
	{
		// called from the super constructor too, before the fields are initialized
		if(d_sortMod == null)
			d_sortMod = new SortMod();
		d_baseModel = model;
		d_canResize = model instanceof ResizableTableModel;
		super.setModel(model);
		resort();
	}

	@Override
	protected void configureEnclosingScrollPane()
	{
		super.configureEnclosingScrollPane();
		if(!d_showRowHeaders)
			return;
		Container p = SwingUtilities.getUnwrappedParent(this);
		if(p instanceof JViewport)
		{
			Container gp = p.getParent();
			if(gp instanceof JScrollPane)
			{
				JScrollPane scrollPane = (JScrollPane)gp;
				JViewport viewport = scrollPane.getViewport();
				if(viewport == null || SwingUtilities.getUnwrappedView(viewport) != this)
					return;
				scrollPane.setRowHeaderView(getRowHeader());
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if(d_rowHeader != null)
			d_rowHeader.setEnabled(enabled);
		if(getTableHeader() != null)
			getTableHeader().setEnabled(enabled);
		super.setEnabled(enabled);
		refreshActions();
	}

	/** Buttons of the commands follow their enabled state. */
	private void refreshActions()
	{
		for(TableAction a : new TableAction[] { d_removeRowCmd, d_insertRowCmd, d_moveRowUpCmd, d_moveRowDownCmd,
				d_cutCmd, d_copyCmd, d_pasteCmd, d_deleteCmd, d_enableSortCmd })
		{
			// null while the super constructor runs
			if(a != null)
				a.refresh();
		}
	}

	@Override
	public Color getBackground()
	{
		if(isEnabled())
			return super.getBackground();
		// a disabled table takes its parent's background
		Container parent = getParent();
		return parent != null ? parent.getBackground() : super.getBackground();
	}

	@Override
	public void setRowHeight(int row, int rowHeight)
	{
		super.setRowHeight(row, rowHeight);
		if(d_rowHeader != null)
			d_rowHeader.setRowHeight(row, rowHeight);
	}

	@Override
	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		if(d_rowHeader != null)
			d_rowHeader.setRowHeight(rowHeight);
	}

	@Override
	public void setRowMargin(int rowMargin)
	{
		super.setRowMargin(rowMargin);
		if(d_rowHeader != null)
			d_rowHeader.setRowMargin(rowMargin);
	}

	private void showPopup(MouseEvent e)
	{
		if(!e.isPopupTrigger())
			return;
		JPopupMenu menu = getContextMenu(e);
		if(menu != null)
			menu.show(this, e.getX(), e.getY());
	}

	/** The context menu for a right click: cut/copy/paste, and row commands if rows can be added. */
	public JPopupMenu getContextMenu(MouseEvent e)
	{
		if(!isEnabled())
			return null;
		int row = rowAtPoint(e.getPoint());
		int col = columnAtPoint(e.getPoint());
		// commands act on the clicked cell
		if(row >= 0 && col >= 0 && !isCellSelected(row, col))
		{
			setRowSelectionInterval(row, row);
			setColumnSelectionInterval(col, col);
		}
		List<Action> commands = new ArrayList<Action>(Arrays.asList(d_cutCmd, d_copyCmd, d_pasteCmd));
		if(canAddRow())
			commands.addAll(Arrays.asList(d_insertRowCmd, d_removeRowCmd, d_moveRowUpCmd, d_moveRowDownCmd));
		JPopupMenu menu = new JPopupMenu();
		for(Action a : commands)
			menu.add(a);
		return menu;
	}

	public boolean canAddRow()
	{
		return d_canAddRow;
	}

	public Component getRowHeader()
	{
		return d_rowHeader;
	}

	@Override
	public int getRowCount()
	{
		int numRows = super.getRowCount();
		// the add row is one more row in the view
		if(isAddRow(numRows))
			numRows++;
		return numRows;
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		if(isAddRow(row))
			return d_tempRowValues[convertColumnIndexToModel(col)];
		return super.getValueAt(row, col);
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		// an empty string is stored as null
		if("".equals(value))
			value = null;
		if(isAddRow(row))
		{
			d_tempRowValues[convertColumnIndexToModel(col)] = value;
			d_addRowModified = value != null;
			repaint(getCellRect(row, col, true));
		}
		else
			super.setValueAt(value, row, col);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return super.isCellEditable(row, column) && !d_uneditableCols.contains(column);
	}

	/** Makes a (view) column read-only, or editable again. */
	public void setColumnEditable(int col, boolean editable)
	{
		if(editable)
			d_uneditableCols.remove(col);
		else
			d_uneditableCols.add(col);
	}

	@Override
	public int convertColumnIndexToModel(int viewColumnIndex)
	{
		if(viewColumnIndex >= getColumnModel().getColumnCount() && d_canResize)
			return viewColumnIndex;
		return super.convertColumnIndexToModel(viewColumnIndex);
	}

	@Override
	public int convertRowIndexToView(int modelRowIndex)
	{
		return d_sortMod == null ? modelRowIndex : d_sortMod.getSortIndex(modelRowIndex);
	}

	@Override
	public int convertRowIndexToModel(int viewRowIndex)
	{
		return d_sortMod == null ? viewRowIndex : d_sortMod.getModelIndex(viewRowIndex);
	}

	public Action getRemoveRowCommand()
	{
		return d_removeRowCmd;
	}

	public Action getInsertRowCommand()
	{
		return d_insertRowCmd;
	}

	public Action getMoveRowUpCommand()
	{
		return d_moveRowUpCmd;
	}

	public Action getMoveRowDownCommand()
	{
		return d_moveRowDownCmd;
	}

	public Action getEnableSortCommand()
	{
		return d_enableSortCmd;
	}

	public Action getDeleteCommand()
	{
		return d_deleteCmd;
	}

	public Action getCutCommand()
	{
		return d_cutCmd;
	}

	public Action getCopyCommand()
	{
		return d_copyCmd;
	}

	public Action getPasteCommand()
	{
		return d_pasteCmd;
	}

	protected void lockSort()
	{
		d_delaySort = true;
	}

	protected void freeSort()
	{
		d_delaySort = false;
	}

	/** Inserts an empty row above the selected one (commits the add row if it was typed in). */
	private void insertRow()
	{
		if(!d_canResize)
			return;
		int insertRow = getSelectedRow();
		if(isAddRow(insertRow) && (d_addRowModified || isEditing()))
		{
			validateData(false, true);
			return;
		}
		if(insertRow < 0)
			insertRow = getRowCount() == 0 ? 0 : getRowCount() - 1;
		if(getCellEditor() != null)
			getCellEditor().stopCellEditing();
		((ResizableTableModel)d_baseModel).insertRow(insertRow, allocateRow());
		setRowSelectionInterval(insertRow, insertRow);
	}

	private void toggleSort()
	{
		boolean allowed = Boolean.TRUE.equals(d_enableSortCmd.getValue(Action.SELECTED_KEY));
		// the check box has already changed the selected state
		if(!allowed)
		{
			d_sortOptions = CAN_SORT_NONE;
			setSortOrder(NONE);
		}
		else
			d_sortOptions |= CAN_SORT_ALL;
		repaint();
	}

	/** Moves the selected rows one row up (-1) or down (1). Needs a ResizableTableModel. */
	public void moveRows(int direction)
	{
		int[] rows = getSelectedRows();
		if(rows.length == 0)
			return;
		if(!d_canResize)
			throw new UnsupportedOperationException("Moving rows needs a ResizableTableModel.");
		Arrays.sort(rows);
		int lastRow = rows.length - 1;
		// the add row cannot be moved or moved into
		if(isAddRow(rows[lastRow]))
			lastRow--;
		if(lastRow < 0)
			return;
		if((direction == ROW_UP && rows[0] == 0)
				|| (direction == ROW_DOWN && (rows[lastRow] == getRowCount() - 1 || isAddRow(rows[lastRow] + 1))))
			return;
		if(getCellEditor() != null)
			getCellEditor().stopCellEditing();

		ResizableTableModel mod = (ResizableTableModel)d_baseModel;
		Object[][] rowData = new Object[lastRow + 1][];
		// remove from the bottom up, reinsert from the top down shifted by direction
		for(int i = lastRow; i >= 0; i--)
		{
			rowData[i] = getModelRowData(rows[i]);
			mod.removeRow(rows[i]);
		}
		for(int i = 0; i <= lastRow; i++)
			mod.insertRow(rows[i] + direction, rowData[i]);

		ListSelectionModel lsm = getSelectionModel();
		lsm.clearSelection();
		for(int i = 0; i <= lastRow; i++)
			lsm.addSelectionInterval(rows[i] + direction, rows[i] + direction);
	}

	private Object[] getModelRowData(int row)
	{
		Object[] data = new Object[d_baseModel.getColumnCount()];
		for(int c = 0; c < data.length; c++)
			data[c] = d_baseModel.getValueAt(row, c);
		return data;
	}

	/** Clears the editable selected cells. */
	public void delete()
	{
		requestFocus();
		lockSort();
		boolean modified = false;
		for(int r : getSelectedRows())
		{
			for(int c : getSelectedColumns())
			{
				if(isCellEditable(r, c) && getValueAt(r, c) != null)
				{
					modified = true;
					setValueAt(null, r, c);
				}
			}
		}
		freeSort();
		if(modified)
			resort();
	}

	public void removeSelectedRows()
	{
		if(!d_canResize)
			return;
		ResizableTableModel mod = (ResizableTableModel)d_baseModel;
		int[] rows = getSelectedRows();
		if(rows.length == 0)
			return;
		Arrays.sort(rows);
		int currRow = rows.length - 1;
		if(isEditing())
			getCellEditor().cancelCellEditing();
		// the add row is not part of the model - just clear its values
		if(isAddRow(rows[currRow]))
		{
			allocateTempRowValues();
			repaint();
			currRow--;
		}
		int[] modelRows = new int[currRow + 1];
		for(int i = 0; i < modelRows.length; i++)
			modelRows[i] = convertRowIndexToModel(rows[i]);
		Arrays.sort(modelRows);
		for(int i = modelRows.length - 1; i >= 0; i--)
			mod.removeRow(modelRows[i]);
		if(rows[0] >= 0 && rows[0] < getRowCount())
			setRowSelectionInterval(rows[0], rows[0]);
		resort();
	}

	/**
	 * Stops editing (commits the add row when allowModify) and, if blank cells are not allowed,
	 * checks for them.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(allowModify)
		{
			TableCellEditor ed = getCellEditor();
			if(ed != null && !ed.stopCellEditing())
			{
				int r = getEditingRow();
				int c = getEditingColumn();
				flagInvalidCell(r, c, showWarn, allowModify, String.format("Invalid value in cell, [%s].", formatCellName(r, c)));
				return false;
			}
			if(d_canAddRow && d_canResize && d_addRowModified)
			{
				// the pending add row becomes a model row
				ResizableTableModel mod = (ResizableTableModel)d_baseModel;
				Object[] values = d_tempRowValues;
				allocateTempRowValues();
				mod.insertRow(d_baseModel.getRowCount(), values);
				int last = convertRowIndexToView(d_baseModel.getRowCount() - 1);
				if(last >= 0)
					setRowSelectionInterval(last, last);
				if(getSelectedColumn() == getColumnCount() - 1)
					setColumnSelectionInterval(0, 0);
			}
		}

		if(!d_nullValuesAllowed)
		{
			TableModel model = getModel();
			for(int row = 0; row < model.getRowCount(); ++row)
			{
				for(int col = 0; col < model.getColumnCount(); ++col)
				{
					if(model.getValueAt(row, col) == null)
					{
						int viewRow = convertRowIndexToView(row);
						int viewCol = convertColumnIndexToView(col);
						flagInvalidCell(viewRow, viewCol, showWarn, allowModify,
								String.format("Error: Blank value in cell, [%s].", formatCellName(viewRow, viewCol)));
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		super.tableChanged(e);
		// a structure change: the add row gets the new column count
		if(e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW)
			allocateTempRowValues();
		if(!d_delaySort)
			resort();
		if(d_rowHeader != null)
		{
			d_rowHeader.mainTableChanged();
			d_rowHeader.revalidate();
			d_rowHeader.repaint();
		}
		d_isModified = true;
	}

	/** Selects the text of text editors when editing starts; editors follow the enabled state. */
	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int column)
	{
		Component c = super.prepareEditor(editor, row, column);
		if(c instanceof JTextComponent)
			((JTextComponent)c).selectAll();
		if(c != null)
			c.setEnabled(isEnabled());
		return c;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component c = super.prepareRenderer(renderer, row, column);
		c.setEnabled(isEnabled());
		return c;
	}

	/** Key strokes go to combo box editors, so that their own key bindings work. */
	@Override
	public boolean getSurrendersFocusOnKeystroke()
	{
		return getEditorComponent() instanceof JComboBox;
	}

	/** Enter (or Tab on the last column) on a typed-in add row commits it. */
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
	{
		if((e.getKeyCode() == KeyEvent.VK_ENTER
				|| e.getKeyCode() == KeyEvent.VK_TAB && getSelectedColumn() == getColumnCount() - 1)
				&& !ks.isOnKeyRelease()
				&& isAddRow(getSelectedRow())
				&& (d_addRowModified || isEditing()))
		{
			validateData(false, true);
			return true;
		}
		return super.processKeyBinding(ks, e, condition, pressed);
	}

	/** Selects a bad cell (bringing its tab to the front) and/or tells the user. -1 means all. */
	public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg)
	{
		if(allowModify)
		{
			selectEnclosingTabs(this);
			requestFocus();
			if(getRowSelectionAllowed() && getRowCount() > 0)
			{
				if(row == -1)
					setRowSelectionInterval(0, getRowCount() - 1);
				else
					setRowSelectionInterval(row, row);
			}
			if(getColumnSelectionAllowed() && getColumnCount() > 0)
			{
				if(col == -1)
					setColumnSelectionInterval(0, getColumnCount() - 1);
				else
					setColumnSelectionInterval(col, col);
			}
		}
		if(showWarn)
		{
			Window parent = SwingUtilities.getWindowAncestor(this);
			JOptionPane.showMessageDialog(parent, msg, "Invalid Entry", JOptionPane.ERROR_MESSAGE);
		}
	}

	private static void selectEnclosingTabs(Component c)
	{
		Component child = c;
		for(Container p = c.getParent(); p != null; child = p, p = p.getParent())
		{
			if(p instanceof JTabbedPane)
				((JTabbedPane)p).setSelectedComponent(child);
		}
	}

	@Override
	public boolean isModified()
	{
		return d_isModified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_isModified = modified;
	}

	// ***** clipboard

	/** The clipboard set for the column, or the default clipboard. */
	public guiTableClipboard getClipboard(int viewColumn)
	{
		guiTableClipboard cb = d_clipboards.get(getColumnModel().getColumn(viewColumn));
		return cb == null ? d_defaultClipboard : cb;
	}

	public void setClipboard(Class<?> columnClass, guiTableClipboard cb)
	{
		for(int m = 0; m < getColumnCount(); m++)
		{
			if(getColumnClass(m).equals(columnClass))
				setClipboard(m, cb);
		}
	}

	public void setClipboard(int viewColumn, guiTableClipboard cb)
	{
		d_clipboards.put(getColumnModel().getColumn(viewColumn), cb);
	}

	/** Makes the column a choice of the given values (combo box editor, pasting limited to them). */
	@SafeVarargs
	public final <T> void setColumnOptions(int column, T... options)
	{
		setColumnOptions(column, Arrays.asList(options));
	}

	public <T> void setColumnOptions(int column, Collection<T> options)
	{
		ComboBoxTableCell<T> cell = new ComboBoxTableCell<T>(options);
		setClipboard(column, new LimitedTableClipboard(options));
		getColumnModel().getColumn(column).setCellRenderer(cell);
		getColumnModel().getColumn(column).setCellEditor(cell);
	}

	/** Copies the selected cells: as objects for guiTables and as tab separated text. */
	public boolean copy()
	{
		int[] selCols = getSelectedColumns();
		int[] selRows = getSelectedRows();
		if(selCols.length == 0 || selRows.length == 0)
			return false;
		Arrays.sort(selRows);
		Arrays.sort(selCols);

		TableObjectSelection objRep = new TableObjectSelection();
		for(int row : selRows)
		{
			for(int col : selCols)
			{
				Object value = getValueAt(row, col);
				if(value instanceof Serializable || value == null)
					objRep.setObject(row, col, (Serializable)value);
			}
		}

		StringBuilder strRep = new StringBuilder();
		for(int row = selRows[0]; row <= selRows[selRows.length - 1]; row++)
		{
			for(int col = selCols[0]; col <= selCols[selCols.length - 1]; col++)
			{
				Object value = getValueAt(row, col);
				if(value != null)
					strRep.append(value);
				strRep.append(COL_SEPARATOR);
			}
			strRep.append(ROW_SEPARATOR);
		}

		ObjectSelection sel = new ObjectSelection(objRep, strRep.toString(), GUITABLE_DATA_FLAVOR);
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		cb.setContents(sel, sel);
		return true;
	}

	public boolean cut()
	{
		copy();
		delete();
		return true;
	}

	/** Pastes the clipboard with its top left cell at the selected cell. */
	public void paste()
	{
		int pasteRow = Math.max(getSelectedRow(), 0);
		int pasteCol = Math.max(getSelectedColumn(), 0);

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		TableObjectSelection objSel = getClipboardContents(clipboard.getContents(this));
		if(objSel == null || objSel.getAvailableRows().isEmpty())
			return;

		// rows are not resorted while the cells are written
		lockSort();
		List<String> noPasteCells = new ArrayList<String>();
		try
		{
			Set<Integer> rows = objSel.getAvailableRows();
			int firstRow = rows.iterator().next();
			int firstCol = objSel.getObjectsForRow(firstRow).keySet().iterator().next();
			for(int row : rows)
			{
				for(Map.Entry<Integer, Serializable> entry : objSel.getObjectsForRow(row).entrySet())
				{
					int curPasteRow = row - firstRow + pasteRow;
					int curPasteCol = entry.getKey() - firstCol + pasteCol;
					if(curPasteRow < getRowCount() && curPasteCol < getColumnCount() && isCellEditable(curPasteRow, curPasteCol))
					{
						if(!getClipboard(curPasteCol).pasteObject(this, entry.getValue(), curPasteRow, curPasteCol))
							noPasteCells.add(formatCellName(curPasteRow, curPasteCol));
					}
				}
			}
		}
		finally
		{
			freeSort();
		}
		resort();
		revalidate();
		repaint();

		if(!noPasteCells.isEmpty())
		{
			StringBuilder message = new StringBuilder("The copied values could not be pasted into the following cells:\n");
			for(String cell : noPasteCells)
				message.append(cell).append('\n');
			JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), message.toString(), "Paste Warning", JOptionPane.WARNING_MESSAGE);
		}
	}

	protected String formatCellName(int row, int col)
	{
		Object headerVal = col >= 0 && col < getColumnCount() ? getColumnModel().getColumn(col).getHeaderValue() : null;
		if(headerVal != null)
			return String.format("Column \"%s\", Row %d", headerVal, row + 1);
		return String.format("Column %1$d, Row %2$d", col + 1, row + 1);
	}

	private static TableObjectSelection getClipboardContents(Transferable contents)
	{
		if(contents == null)
			return null;
		try
		{
			if(contents.isDataFlavorSupported(GUITABLE_DATA_FLAVOR))
				return (TableObjectSelection)contents.getTransferData(GUITABLE_DATA_FLAVOR);
			if(contents.isDataFlavorSupported(DataFlavor.stringFlavor))
				return parsePastedString((String)contents.getTransferData(DataFlavor.stringFlavor));
		}
		catch(IOException | UnsupportedFlavorException e)
		{
			// nothing usable on the clipboard
		}
		return null;
	}

	/** Tab separated cells, new line separated rows; empty cells and rows keep their place. */
	private static TableObjectSelection parsePastedString(String text)
	{
		TableObjectSelection objSel = new TableObjectSelection();
		String[] lines = text.split(ROW_SEPARATOR, -1);
		int numLines = lines.length;
		// a trailing new line gives no extra row
		if(numLines > 0 && lines[numLines - 1].isEmpty())
			numLines--;
		for(int row = 0; row < numLines; row++)
		{
			if(lines[row].isEmpty())
				continue;
			String[] cells = lines[row].split(COL_SEPARATOR, -1);
			int numCells = cells.length;
			// copy() ends each row with a tab
			if(numCells > 1 && cells[numCells - 1].isEmpty())
				numCells--;
			for(int col = 0; col < numCells; col++)
				objSel.setObject(row, col, cells[col]);
		}
		return objSel;
	}

	/** Copied cells by row and column, in ascending order. */
	protected static class TableObjectSelection implements Serializable
	{
		private static final long serialVersionUID = 1;
		private final TreeMap<Integer, Map<Integer, Serializable>> d_rowMap = new TreeMap<Integer, Map<Integer, Serializable>>();

		public void setObject(int row, int col, Serializable obj)
		{
			d_rowMap.computeIfAbsent(row, r -> new TreeMap<Integer, Serializable>()).put(col, obj);
		}

		public Set<Integer> getAvailableRows()
		{
			return d_rowMap.keySet();
		}

		public Map<Integer, Serializable> getObjectsForRow(int row)
		{
			return d_rowMap.get(row);
		}
	}

	/** Pastes only values that are (or whose text is) one of the options. */
	private static class LimitedTableClipboard extends DefaultTableClipboard
	{
		private final Collection<?> d_options;

		LimitedTableClipboard(Collection<?> options)
		{
			d_options = options;
		}

		@Override
		public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol)
		{
			if(data != null && !d_options.contains(data))
			{
				Object match = null;
				for(Object o : d_options)
				{
					if(o != null && o.toString().equals(data.toString()))
						match = o;
				}
				if(match == null)
					return false;
				data = match;
			}
			return super.pasteObject(table, data, pasteRow, pasteCol);
		}
	}

	// ***** sorting

	public int getSortOrder()
	{
		return d_sortMod.getSortOrder();
	}

	public void setSortOrder(int sortOrder)
	{
		if(isSortOrderAllowed(sortOrder))
		{
			resort(d_sortMod.getSortColumn(), sortOrder);
			updateColumnHeaders();
			refreshActions();
		}
	}

	public boolean isSortOrderAllowed(int sortOrder)
	{
		return (sortOrder == NONE && (d_sortOptions & CAN_SORT_NONE) > 0)
				|| (sortOrder == ASCENDING && (d_sortOptions & CAN_SORT_ASCENDING) > 0)
				|| (sortOrder == DESCENDING && (d_sortOptions & CAN_SORT_DESCENDING) > 0);
	}

	public void setSortColumn(int colIndex)
	{
		d_lastSortColumn = d_sortMod.getSortColumn();
		resort(colIndex, d_sortMod.getSortOrder());
		updateColumnHeaders();
	}

	public int getSortColumn()
	{
		return d_sortMod.getSortColumn();
	}

	/** The next allowed order in the cycle NONE, ASCENDING, DESCENDING (after NONE if reset). */
	private int getNextAllowedSortOption(boolean reset)
	{
		int currOption = reset ? NONE : getSortOrder();
		int nextOption = getNextSortOption(currOption);
		while(nextOption != currOption)
		{
			if(isSortOrderAllowed(nextOption))
				return nextOption;
			nextOption = getNextSortOption(nextOption);
		}
		return NONE;
	}

	private static int getNextSortOption(int currOption)
	{
		if(currOption == NONE)
			return ASCENDING;
		if(currOption == ASCENDING)
			return DESCENDING;
		return NONE;
	}

	private void updateColumnHeaders()
	{
		if(d_sortOptions == NONE || getTableHeader() == null)
			return;
		int oldViewCol = convertColumnIndexToView(d_lastSortColumn);
		int viewCol = convertColumnIndexToView(d_sortMod.getSortColumn());
		if(oldViewCol >= 0)
			getColumnModel().getColumn(oldViewCol).setHeaderRenderer(null);
		if(viewCol >= 0)
		{
			TableColumn column = getColumnModel().getColumn(viewCol);
			if(d_sortMod.getSortOrder() == ASCENDING)
				column.setHeaderRenderer(new SortHeaderRenderer(true));
			else if(d_sortMod.getSortOrder() == DESCENDING)
				column.setHeaderRenderer(new SortHeaderRenderer(false));
			else
				column.setHeaderRenderer(null);
		}
		getTableHeader().repaint();
	}

	private void resort()
	{
		if(d_sortMod != null)
			resort(d_sortMod.getSortColumn(), d_sortMod.getSortOrder());
	}

	/** Sorts the rows of the model on a model column, keeping the selected row selected. */
	private void resort(int column, int dir)
	{
		if(d_baseModel == null)
			return;
		int oldSelection = getSelectionModel() == null ? -1 : getSelectedRow();
		oldSelection = oldSelection >= 0 ? convertRowIndexToModel(oldSelection) : -1;
		d_sortMod.sort(d_baseModel, column, dir);
		if(oldSelection >= 0 && oldSelection < d_baseModel.getRowCount())
		{
			int newRow = convertRowIndexToView(oldSelection);
			if(newRow >= 0 && newRow < getRowCount() && getSelectedRow() != newRow)
				setRowSelectionInterval(newRow, newRow);
		}
		repaint();
	}

	private class SortListener extends MouseAdapter
	{
		/** Sorts on the clicked column, advancing the sort direction. */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(!isEnabled() || !validateData(true, true))
				return;
			int viewCol = getColumnModel().getColumnIndexAtX(e.getX());
			if(viewCol < 0)
				return;
			int modCol = convertColumnIndexToModel(viewCol);
			boolean newColumn = modCol != getSortColumn();
			setSortColumn(modCol);
			setSortOrder(getNextAllowedSortOption(newColumn));
			repaint();
		}
	}

	/** Header of the sort column: the default header with an up or down arrow. */
	private class SortHeaderRenderer implements TableCellRenderer
	{
		private final boolean d_ascending;

		SortHeaderRenderer(boolean ascending)
		{
			d_ascending = ascending;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if(c instanceof JLabel)
			{
				Icon icon = UIManager.getIcon(d_ascending ? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
				((JLabel)c).setIcon(icon);
				((JLabel)c).setHorizontalTextPosition(SwingConstants.LEADING);
			}
			return c;
		}
	}

	/** Maps between the rows of a model and the rows shown, sorted on one column. */
	private static class SortMod
	{
		private int[] d_viewToModel = new int[0];
		private int[] d_modelToView = new int[0];
		private int d_column = -1;
		private int d_order = NONE;

		void sort(TableModel model, int column, int order)
		{
			d_column = column;
			d_order = order;
			int n = model.getRowCount();
			Integer[] rows = new Integer[n];
			for(int i = 0; i < n; i++)
				rows[i] = i;
			if(order != NONE && column >= 0 && column < model.getColumnCount())
			{
				Arrays.sort(rows, (a, b) -> {
					int cmp = compare(model.getValueAt(a, column), model.getValueAt(b, column));
					return order == DESCENDING ? -cmp : cmp;
				});
			}
			d_viewToModel = new int[n];
			d_modelToView = new int[n];
			for(int i = 0; i < n; i++)
			{
				d_viewToModel[i] = rows[i];
				d_modelToView[rows[i]] = i;
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static int compare(Object a, Object b)
		{
			// empty cells last
			if(a == null || b == null)
				return a == b ? 0 : (a == null ? 1 : -1);
			if(a instanceof Comparable && a.getClass().isInstance(b))
			{
				try
				{
					return ((Comparable)a).compareTo(b);
				}
				catch(RuntimeException e)
				{
					// not comparable after all (e.g. units that do not match): by text
				}
			}
			return a.toString().compareToIgnoreCase(b.toString());
		}

		/** Rows outside the sorted range (the add row) map to themselves. */
		int getModelIndex(int viewRow)
		{
			return viewRow >= 0 && viewRow < d_viewToModel.length ? d_viewToModel[viewRow] : viewRow;
		}

		int getSortIndex(int modelRow)
		{
			return modelRow >= 0 && modelRow < d_modelToView.length ? d_modelToView[modelRow] : modelRow;
		}

		int getSortColumn()
		{
			return d_column;
		}

		int getSortOrder()
		{
			return d_order;
		}
	}

	/** A table command, enabled with the table; it takes the focus back to the table. */
	private class TableAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		private final Runnable d_perform;

		TableAction(String name, KeyStroke accel, Runnable perform)
		{
			super(name);
			d_perform = perform;
			if(accel != null)
				putValue(ACCELERATOR_KEY, accel);
		}

		@Override
		public boolean isEnabled()
		{
			return guiTable.this.isEnabled();
		}

		void refresh()
		{
			firePropertyChange("enabled", null, isEnabled());
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(!isEnabled())
				return;
			requestFocus();
			d_perform.run();
		}
	}

	// ***** editors and renderers

	/** Edits a Double in a text field (parsed by Global.parseDouble); empty text is null. */
	public static class guiDoubleEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 5777673938968734296L;
		private Object d_value;

		public guiDoubleEditor()
		{
			super(new JTextField());
			((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		public boolean stopCellEditing()
		{
			String s = ((JTextField)getComponent()).getText().trim();
			if(s.isEmpty())
				d_value = null;
			else
			{
				try
				{
					d_value = Global.parseDouble(s);
				}
				catch(ParseException e)
				{
					((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
					return false;
				}
			}
			return super.stopCellEditing();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			JTextField c = (JTextField)getComponent();
			d_value = value;
			c.setText(value instanceof Number ? Global.format(((Number)value).doubleValue()) : "");
			c.setBorder(new LineBorder(Color.black));
			return c;
		}

		@Override
		public Object getCellEditorValue()
		{
			return d_value;
		}
	}

	/** Shows a Double by Global.format, right aligned. */
	public static class guiDoubleRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = -5153516322727616533L;

		public guiDoubleRenderer()
		{
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		protected void setValue(Object value)
		{
			setText(value instanceof Number ? Global.format(((Number)value).doubleValue()) : "");
		}
	}

	/** Edits an Integer in a text field; empty text is null. */
	public static class guiIntegerEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 1L;
		private Object d_value;

		public guiIntegerEditor()
		{
			super(new JTextField());
			((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		public boolean stopCellEditing()
		{
			String s = ((JTextField)getComponent()).getText().trim();
			if(s.isEmpty())
				d_value = null;
			else
			{
				try
				{
					d_value = Integer.valueOf(s);
				}
				catch(NumberFormatException e)
				{
					((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
					return false;
				}
			}
			return super.stopCellEditing();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			JTextField c = (JTextField)getComponent();
			d_value = value;
			c.setText(value == null ? "" : value.toString());
			c.setBorder(new LineBorder(Color.black));
			return c;
		}

		@Override
		public Object getCellEditorValue()
		{
			return d_value;
		}
	}

	/** Shows an Integer, right aligned. */
	public static class guiIntegerRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public guiIntegerRenderer()
		{
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		protected void setValue(Object value)
		{
			setText(value == null ? "" : value.toString());
		}
	}

	/** Edits a Boolean with a check box. */
	public static class guiBooleanEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 1L;

		public guiBooleanEditor()
		{
			super(new JCheckBox());
			((JCheckBox)getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
		}
	}

	/** Shows a Boolean as a check mark, or nothing for null. */
	public static class guiBooleanRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public guiBooleanRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		protected void setValue(Object value)
		{
			setText(value == null ? "" : (Boolean.TRUE.equals(value) ? "\u2713" : ""));
		}
	}

	/** Shows a UnitDouble, in its own unit or converted to a given one. */
	public static class UnitDoubleRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = -5563971923114670659L;
		private final Unit<?> d_unit;

		public UnitDoubleRenderer()
		{
			this(null);
		}

		public UnitDoubleRenderer(Unit<?> unit)
		{
			d_unit = unit;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		protected void setValue(Object value)
		{
			if(!(value instanceof UnitDouble))
			{
				setText(value == null ? "" : value.toString());
				return;
			}
			UnitDouble ud = (UnitDouble)value;
			if(d_unit != null && ud.isCompatible(d_unit))
				setText(Global.format(ud.getValue(d_unit), d_unit));
			else
				setText(Global.format(ud));
		}
	}

	/**
	 * Edits a UnitDouble as text; a number without a unit takes the editor's unit. Values out of
	 * the editor's range (and empty text, if blanks are not allowed) are refused.
	 */
	public static class UnitDoubleEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 5575889810490058966L;
		private final Unit<?> d_unit;
		private final UnitDoubleVR d_range;
		private final boolean d_allowBlank;
		private UnitDouble d_ud;

		public UnitDoubleEditor(Unit<?> unit)
		{
			this(unit, UnitDoubleVR.UNBOUNDED, true);
		}

		/**
		 * @param range the values accepted
		 * @param allowBlank true if empty text (a null value) is accepted
		 */
		public UnitDoubleEditor(Unit<?> unit, UnitDoubleVR range, boolean allowBlank)
		{
			super(new JTextField());
			d_unit = unit;
			d_range = range;
			d_allowBlank = allowBlank;
			((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		}

		public Unit<?> getDefaultUnit()
		{
			return d_unit;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			String text = "";
			if(value instanceof UnitDouble)
			{
				UnitDouble ud = (UnitDouble)value;
				text = d_unit != null && ud.isCompatible(d_unit) ? Global.format(ud.getValue(d_unit), d_unit) : Global.format(ud);
			}
			JComponent c = (JComponent)super.getTableCellEditorComponent(table, text, isSelected, row, column);
			c.setBorder(new LineBorder(Color.black));
			c.setToolTipText(null);
			return c;
		}

		@Override
		public boolean stopCellEditing()
		{
			JTextField c = (JTextField)getComponent();
			c.setBorder(new LineBorder(Color.black));
			c.setToolTipText(null);
			String s = c.getText().trim();
			String error = null;
			if(s.isEmpty())
			{
				d_ud = null;
				if(!d_allowBlank)
					error = "A value is required.";
			}
			else
			{
				try
				{
					d_ud = Global.parseUnitDouble(s, d_unit);
					if(d_range != null && !d_range.checkValue(d_ud))
						error = "The value must be " + d_range.describeRange() + ".";
				}
				catch(ParseException e)
				{
					error = e.getLocalizedMessage();
				}
			}
			if(error != null)
			{
				c.setBorder(new LineBorder(Color.red));
				c.setToolTipText(error);
				return false;
			}
			return super.stopCellEditing();
		}

		@Override
		public Object getCellEditorValue()
		{
			return d_ud;
		}
	}
}
