package eltabex.legacy_2012_1.thunderheadeng.gui.table;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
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
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.AbstractCommand;
import eltabex.legacy_2012_1.thunderheadeng.gui.Command;
import eltabex.legacy_2012_1.thunderheadeng.gui.CommandAction;
import eltabex.legacy_2012_1.thunderheadeng.gui.ContextMenu;
import eltabex.legacy_2012_1.thunderheadeng.gui.ContextMenuListener;
import eltabex.legacy_2012_1.thunderheadeng.gui.ContextMenuModel;
import eltabex.legacy_2012_1.thunderheadeng.gui.Modifiable;
import eltabex.legacy_2012_1.thunderheadeng.gui.Validateable;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;
import eltabex.legacy_2012_1.thunderheadeng.io.ObjectSelection;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class guiTable extends JTable implements ContextMenuModel, Modifiable, Validateable 
{
	
	private static final long serialVersionUID = -9003580211472127340L;
	public static final CustomHeader HEADER_UP = new CustomHeader("graphics/SpinUp.gif");
	public static final CustomHeader HEADER_DOWN = new CustomHeader("graphics/SpinDown.gif");

	public static final String COMMIT_ADD_ROW_ACTION = "CommitAddRow";
	public static final String CUT_ACTION = "Cut";
	public static final String COPY_ACTION = "Copy";
	public static final String PASTE_ACTION = "Paste";
	public static final String DELETE_ACTION = "Delete";

	public static final KeyStroke PASTE_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK); 
	public static final KeyStroke COPY_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK); 
	public static final KeyStroke CUT_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK); 
	public static final KeyStroke DELETE_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0); 

	private static final int  ROW_UP = -1;
	private static final int  ROW_DOWN = 1;

	//sort options
	// - can be used alone or in any combination using |
	public static final int CAN_SORT_NONE  = 1;
	public static final int CAN_SORT_ASCENDING= 2;
	public static final int CAN_SORT_DESCENDING  = 4 ;
	public static final int CAN_SORT_ALL = CAN_SORT_NONE | CAN_SORT_ASCENDING | CAN_SORT_DESCENDING;

	public static final int CAN_ADD_ROW = 8;
	public static final int SHOW_ROW_HEADERS = 16;
	public static final int ASCENDING = 1;
	public static final int DESCENDING = 2;
	public static final int NONE = 0;


	private static  DataFlavor GUITABLE_DATA_FLAVOR;
	static {
		GUITABLE_DATA_FLAVOR = new DataFlavor(TableObjectSelection.class, "guiTable Object Selection");
	}

	//commands
	private RemoveRowCmd d_removeRowCmd;
	private InsertRowCmd d_insertRowCmd;
	private MoveRowUpCmd d_moveRowUpCmd;
	private MoveRowDownCmd d_moveRowDownCmd;
	private CutCmd d_cutCmd;
	private CopyCmd d_copyCmd;
	private PasteCmd d_pasteCmd;
	private DeleteCmd d_deleteCmd;
	private EnableSortCmd d_enableSortCmd;

	private TableModel d_baseModel; //holds the original table model - may be smaller than the actual "sorted" view
	private SortMod d_sortMod = new SortMod(); //the sort modifier - maps between model and view rows

	private HashMap<TableColumn, guiTableClipboard> d_clipboards;
	private guiTableClipboard d_defaultClipboard;

	//used to validate data that is being input
	private TableModelValidator d_validator;

	//true if we can add a row to this model - cells for the add row must be modified before committing
	private boolean d_canAddRow;
	private boolean d_showRowHeaders; //true if row headers are to be shown
	private JTable d_rowHeader; //list of row header cells (row numbers, etc.)
	private boolean d_canResize; //true if we can resize the model
	private Object[] d_tempRowValues; //temporary row - holds the last row waiting to be committed
	private boolean d_addRowModified; //true if the add row has been modified
	private int d_sortOptions; //if the table  can be sorted, and the directions in which it can be sorted
	private int d_lastSortColumn; //the sort column before the last change of sort column
	
	/** When the user clicks on a column heading to change the sorting, the rows are
	 * normally re-sorted automatically. However, during certain actions, e.g., paste,
	 * the sort needs to be locked to prevent resorting and changing what rows are 
	 * selected. This flag is set/cleared by the lock/free functions. 
	 * While d_delaySort is true, automatic resorting on table changes is skipped.
	 */
	private boolean d_delaySort;
	
	//any row limit
	private int d_rowLimit = Integer.MAX_VALUE;

	//any popup menu?	
	private boolean d_popup; //true if we are showing context (folder) menu 

	//true if cells may be left blank when validating
	private boolean d_nullValuesAllowed = true;
	
	private boolean d_isModified;
	private Set<Integer> d_uneditableCols =  new HashSet<Integer>();

	public static final String COL_SEPARATOR = "\t";
	public static final String ROW_SEPARATOR = "\n";
		
	public guiTable()
	{
		this(new guiDefaultTableModel(),CAN_SORT_ASCENDING | CAN_SORT_DESCENDING);
	}

	public guiTable(TableModel model, int options)
	{
		super(model);

		//we cannot rearrange the columns
		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(true);
		this.d_canAddRow = (options &  CAN_ADD_ROW) > 0;
		// Add-row support needs a ResizableTableModel, because committing the add row inserts into
		// the model.
		if(d_canAddRow && !d_canResize)
			throw new IllegalArgumentException("model must implement ResizableTableModel if canAddRow==true");
		if(d_canAddRow)
			getTableHeader().setReorderingAllowed(false);
		d_rowHeader = new guiRowHeader(this);

		this.d_showRowHeaders = (options & SHOW_ROW_HEADERS) > 0;
		this.d_sortOptions = options & CAN_SORT_ALL;

		//clicking a column header changes the sorting
		if(d_sortOptions > 0)
			getTableHeader().addMouseListener(new SortListener(this));

		addMouseListener(new ContextMenuListener(this));



		//the default mapping is no mappings at all
		d_clipboards = new HashMap<TableColumn, guiTableClipboard>();
		d_defaultClipboard = new DefaultTableClipboard();

		//the default mapping is null
		d_validator = null;

		allocateTempRowValues();
		d_popup =true;

		setDefaultEditor(Double.class, new guiDoubleEditor());
		setDefaultRenderer(Double.class, new guiDoubleRenderer());
		setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());


		//allocate commands
		d_removeRowCmd = new RemoveRowCmd();
		d_insertRowCmd = new InsertRowCmd();
		d_moveRowUpCmd = new MoveRowUpCmd();
		d_moveRowDownCmd = new MoveRowDownCmd();
		d_enableSortCmd = new EnableSortCmd();
		d_cutCmd = new CutCmd();
		d_copyCmd = new CopyCmd();
		d_pasteCmd = new PasteCmd();
		d_deleteCmd = new DeleteCmd();

		// Picks the first allowed order in the cycle NONE, ASCENDING, DESCENDING, starting after
		// NONE; with only CAN_SORT_NONE set this ends up NONE.
		setSortOrder(getNextAllowedSortOption(true));

		InputMap im = getInputMap();
		ActionMap am = getActionMap();

		im.put((KeyStroke)getPasteCommand().getValue(Action.ACCELERATOR_KEY),PASTE_ACTION);
		am.put(PASTE_ACTION, getPasteCommand());

		im.put((KeyStroke)getCopyCommand().getValue(Action.ACCELERATOR_KEY),COPY_ACTION);
		am.put(COPY_ACTION, getCopyCommand());

		im.put((KeyStroke)getCutCommand().getValue(Action.ACCELERATOR_KEY),CUT_ACTION);
		am.put(CUT_ACTION, getCutCommand());

		im.put((KeyStroke)getDeleteCommand().getValue(Action.ACCELERATOR_KEY),DELETE_ACTION);
		am.put(DELETE_ACTION, getDeleteCommand());
	}

	@Override
	public void addNotify() {
		super.addNotify();
		updateColumnHeaders();
	}
	
	public void setNullValuesAllowed(boolean allowed) {
		d_nullValuesAllowed = allowed;
	}

	public boolean getNullValuesAllowed() {
		return d_nullValuesAllowed;
	}

	private void allocateTempRowValues()
	{
		d_tempRowValues = allocateRow();
		d_addRowModified = false;
	}

	private Object[] allocateRow()
	{
		int numCols = getColumnModel().getColumnCount();
		return new Object[numCols];
	}

	public int autoSizeColumns() {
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
		//make a label - this will be used solely for getting text widths
		JLabel tempLabel = new JLabel();
		for(int col = 0; col < getColumnCount(); col++)
		{
			TableColumn tc = getColumnModel().getColumn(col);

			//get the renderer, complete with header value
			TableCellRenderer headerRenderer =  tc.getHeaderRenderer();
			Object headerObject = tc.getHeaderValue();

			//set the preferred column size to either the column header renderer preferred size OR,
			// if that's null, to the length of the text displayed in the header
			int preferredWidth = 0;
			if( headerRenderer != null)
			{
				// The header renderer is called with a null table, so it must handle that; the
				// cell loop adds 20 pixels of padding, the same as the header text path.
				Component c = headerRenderer.getTableCellRendererComponent(null, // table
						tc.getHeaderValue(), //value
						false, //isSelected
						false, //hasFocus
						0, //row
						0);//column
				preferredWidth =  c.getPreferredSize().width;
			}
			else if (headerObject instanceof String)
			{
				//adding 20 seems to make things look equal
				tempLabel.setText( (String)headerObject );
				preferredWidth = tempLabel.getPreferredSize().width + 20;
			}

			//then iterate through all the values looking for the largest preferred renderer
			//this seems a little expensive, but if needed, we could easily reduce the number
			//of rows checked
			if(includeTableValues)
			{
				for(int row = 0; row < getRowCount(); row++)
				{
					Object value = getValueAt(row, col);

					//see if we can get a renderer for this cell
					TableCellRenderer renderer = getCellRenderer(row, col);
					if( renderer != null)
					{
						Component c = renderer.getTableCellRendererComponent(	this, // table
								value, //value
								false, //isSelected
								false, //hasFocus
								row, //row
								col);
						if( c != null)
							preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width + 20);	
					}


					//see if we can get an editor for this cell
					TableCellEditor editor = getCellEditor(row, col);
					// Editor components are measured too, because an editor such as a combo box
					// can be wider than its renderer.
					if( editor != null)
					{
						Component c = editor.getTableCellEditorComponent( this, // table
								value, //value
								false, //isSelected
								row,
								col);
						if( c != null)
							preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width + 20);	
					}

				}
			}
			tc.setPreferredWidth(preferredWidth);
		}

		// The viewport width follows the new summed column widths, while the height is what the
		// caller passed in.
		setPreferredScrollableViewportSize(new Dimension(getPreferredSize().width, preferredScrollHeight));
		return getPreferredSize().width;
	}


	public Object[] getRowData(int row)
	{
		//if this row is currently being edited - return what we have so far in the temporary row
		if(isAddRow(row))
			return d_tempRowValues;  
		else
		{
			if(row >=0 && row < getRowCount())
			{
				Object[] result = new Object[getColumnCount()];

				for(int i=0; i < result.length; i++)
				{
					result[i] = getValueAt(row, i);
				}
				return result;
			}
			else
				return null;
		}

	}

	public boolean isAddRow(int row)
	{
		int modelRows = super.getRowCount();
		return d_canAddRow && // we can add 
		(row == modelRows) && //we are one row beyond the end of the table
		((ResizableTableModel)d_baseModel).getMaxRows() > modelRows && //we didn't reach the max # of rows
		(row < d_rowLimit); //not at row limit
	}

	public void setRowLimit(int rowLimit)
	{
		this.d_rowLimit = rowLimit;
	}

	public void setModel(TableModel model)
	{

		//this may be called from the super constructor, before the fields are initialized
		if(d_sortMod == null)
		{
			d_sortMod = new SortMod();
		}

		d_baseModel = model;
		// d_canResize is set here, during super(model) in the constructor, which is why the
		// constructor can test it right after the call returns.
		d_canResize =  d_baseModel instanceof ResizableTableModel;

		//if we are sorting the contents then we sort what's in the base model
		resort();
		super.setModel(d_baseModel);

	}

	@Override
	protected void configureEnclosingScrollPane()
	{
		super.configureEnclosingScrollPane();
		//the only addition we make is to allow the row headers to be displayed.
		if(! d_showRowHeaders)
			return;

		//the following is directly from super
		Container p = getParent();
		if (p instanceof JViewport) {
			Container gp = p.getParent();
			if (gp instanceof JScrollPane) {
				JScrollPane scrollPane = (JScrollPane)gp;
				// Make certain we are the viewPort's view and not, for
				// example, the rowHeaderView of the scrollPane -
				// an implementor of fixed columns might do this.
				JViewport viewport = scrollPane.getViewport();
				if (viewport == null || viewport.getView() != this) {
					return;
				}
				//Here is where we actually add the row header
				scrollPane.setRowHeaderView(getRowHeader());
			}
		}
	}

	public void setEnabled(boolean enabled)
	{
		if (d_rowHeader != null)
		{
			d_rowHeader.setEnabled(enabled);
		}
		if(getTableHeader() != null)
			getTableHeader().setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public Color getBackground()
	{
		if(isEnabled())
			return super.getBackground();
		else
		{
			Container parent = getParent();  
			// A disabled table takes its parent's background so it blends in; with no parent the
			// result is null.
			return parent != null ? parent.getBackground() : null;
		}
	}

	public void setRowHeight(int row, int rowHeight)
	{
		super.setRowHeight(row, rowHeight);
		if (d_rowHeader != null) {
			d_rowHeader.setRowHeight(row, rowHeight);
		}
	}

	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		if (d_rowHeader != null) {
			d_rowHeader.setRowHeight(rowHeight);
		}
	}

	public void setRowMargin(int rowMargin)
	{
		super.setRowMargin(rowMargin);
		if (d_rowHeader != null) {
			d_rowHeader.setRowMargin(rowMargin);
		}
	}

	public JPopupMenu getContextMenu(MouseEvent e)
	{

		// Right-clicking a cell outside the current selection first selects that cell, so menu
		// commands act on the cell that was clicked.
		if(isEnabled() && d_popup)
		{
			int row = rowAtPoint( e.getPoint() );
			int col = columnAtPoint( e.getPoint() );
			if( (row >= 0) &&  (col >= 0) )
			{
				if(!isCellSelected(row, col))
				{
					setRowSelectionInterval(row, row);
					setColumnSelectionInterval(col, col);
				}
			}



			//compile a list of commands
			List<Command> commands = new ArrayList<Command>();

			//add the context sensitive command - basic commands first, followed
			//by table specific commands. Try to use common or well accepted usage
			commands.add(d_cutCmd);
			commands.add(d_copyCmd);
			commands.add(d_pasteCmd);

			if(this.canAddRow())
			{
				commands.add(d_insertRowCmd);
				commands.add(d_removeRowCmd);
				commands.add(d_moveRowUpCmd);
				commands.add(d_moveRowDownCmd);
			}

			return ContextMenu.menuFromCommands(commands.toArray(new Command[commands.size()]));
		}
		else
		{
			return null;
		}
	}


	public void setAllowPopup(boolean b)
	{
		this.d_popup = b;
	}

	public boolean canAddRow()
	{
		return d_canAddRow;
	}

	public Component getRowHeader() {
		return d_rowHeader;
	}

	public int getRowCount()
	{
		int numRows = super.getRowCount();
		// The view reports one more row than the model whenever the add row is present, so every
		// caller that loops to getRowCount() also visits the add row.
		if(isAddRow(numRows))
			numRows++;
		return numRows;
	}

	public Object getValueAt(int row, int col)
	{
		if(isAddRow(row))
			return d_tempRowValues[col];
		else
			return super.getValueAt(row, col);
	}

	public void setValueAt(Object value, int row, int col)
	{
		// An empty string is stored as null, so a blank cell and a cleared cell look the same to
		// the null check in validateData and to delete().
		if( "".equals(value) )
			value = null;
		if(isAddRow(row))
		{
			d_tempRowValues[col] = value;
			// Only the last write decides the flag: clearing any one cell of the add row marks the
			// whole row as unmodified, even if other cells still hold values.
			d_addRowModified = value != null;
			repaint(getCellRect(row, col, true));
		}
		else
		{
			super.setValueAt(value, row, col);
		}
	}

	public int convertColumnIndexToModel(int viewColumnIndex) 
	{

		//if this index is beyond the number of columns we have and we should be able to resize
		//then do not attempt to convert the index as an error will be thrown
		if( (viewColumnIndex >= getColumnModel().getColumnCount()) && d_canResize )
			return viewColumnIndex;
		else
			return super.convertColumnIndexToModel(viewColumnIndex);
	}

	public RemoveRowCmd getRemoveRowCommand()
	{
		return d_removeRowCmd;
	}

	public InsertRowCmd getInsertRowCommand()
	{
		return d_insertRowCmd;
	}

	public MoveRowUpCmd getMoveRowUpCommand() {
		return d_moveRowUpCmd;
	}

	public MoveRowDownCmd getMoveRowDownCommand() {
		return d_moveRowDownCmd;
	}

	public EnableSortCmd getEnableSortCommand() {
		return d_enableSortCmd;
	}

	private Object[][] convertToObjArr2(int[][] intGrid)
	{
		// Output width comes from the first row only, so longer rows are cut and shorter rows
		// throw.
		if(intGrid == null || intGrid.length == 0)
			return new Integer[0][0];
		else
		{
			if(intGrid[0] == null)
			{
				return new Integer[intGrid.length][0];
			}
			else
			{
				Integer[][] out = new Integer[intGrid.length][intGrid[0].length];

				for(int i=0; i < out.length; i++)
				{
					for(int j=0; j < out[0].length; j++)
					{
						out[i][j] = intGrid[i][j];
					}
				}
				return out;
			}
		}
	}

	private Object[][] convertToObjArr2(double[][] doubleGrid)
	{
		if(doubleGrid == null || doubleGrid.length == 0)
			return new Double[0][0];
		else
		{
			if(doubleGrid[0] == null)
			{
				return new Double[doubleGrid.length][0];
			}
			else
			{
				Double[][] out = new Double[doubleGrid.length][doubleGrid[0].length];

				for(int i=0; i < out.length; i++)
				{
					for(int j=0; j < out[0].length; j++)
					{
						out[i][j] = doubleGrid[i][j];
					}
				}
				return out;
			}
		}
	}

	public static double[][] transpose(double[][] grid)
	{
		// A null grid or null first row is returned as given; an empty outer array throws on
		// grid[0]. Rows are assumed as long as the first, for example 2x3 becomes 3x2.
		if(grid == null || grid[0] == null)
			return grid;
		double[][] tmp = new double[grid[0].length][grid.length];
		for(int i=0; i < grid.length; i++)
		{
			for(int j=0; j < grid[0].length; j++)
			{
				tmp[j][i] = grid[i][j];
			}
		}
		return tmp;
	}
	
	protected void lockSort() {
		d_delaySort = true;
	}
	
	protected void freeSort() {
		d_delaySort = false;
	}
	
	class InsertRowCmd extends AbstractCommand
	{
		public InsertRowCmd()
		{
			super( Intl.intl("Insert Row"),"graphics/RowInsertBefore16.gif");
		}

		public boolean isEnabled() {
			// Insert and move are enabled only when the sort order is NONE, because under a sort
			// the view position of a new or moved row would not match the model position it was
			// given.
			return guiTable.this.isEnabled() && (guiTable.this.getSortOrder() == guiTable.NONE);
		}


		public void execute()
		{
			if(!isEnabled())
				return;

			requestFocus();

			if(!d_canResize)
				return;

			//insert a row where we think it should go
			int insertRow = getSelectedRow();


			/** When inserting a row at the end of the table, the insert row is considered the
			 * temp row called the "add row".  If we are committing a value to the table assume that
			 * we are at the end of the table, even though it is still being edited.  In that case
			 * use the temp row.
			 */			 			 
			if( isAddRow(insertRow) && (d_addRowModified || isEditing()) )
			{
				validateData(false, true);
				insertRow = getRowCount()-1;
			}
			else
			{

				// With no selection the blank row goes at index 0 for an empty table, otherwise
				// before the last row, which may be the add row.
				if(insertRow < 0)
					if(getRowCount()==0)
						insertRow = 0;
					else 
						insertRow = getRowCount()-1;
				TableCellEditor e =  getCellEditor();
				if(e != null)
				{
					// Editing is stopped first so the editor's value goes into the old row before
					// indices shift under it.
					getCellEditor().stopCellEditing();
				}
				((ResizableTableModel)d_baseModel).insertRow(insertRow,allocateRow());
				setRowSelectionInterval(insertRow, insertRow);
			}

		}
	}

	class RemoveRowCmd extends AbstractCommand
	{
		public RemoveRowCmd()
		{
			super(Intl.intl("Remove Row"),"graphics/RowDelete16.gif");
		}

		public boolean isEnabled()
		{
			return guiTable.this.isEnabled() ;
		}

		public void execute()
		{
			if(!isEnabled())
				return;
			requestFocus();
			removeSelectedRows();
		}
	}

	class MoveRowUpCmd extends AbstractCommand {

		public MoveRowUpCmd() {
			super(Intl.intl("Move Up"),"graphics/Up16.gif");
		}

		public boolean isEnabled() {
			return guiTable.this.isEnabled() && guiTable.this.getSortOrder() == guiTable.NONE;
		} 

		public void execute() {
			if(!isEnabled())
				return;
			requestFocus();


			moveRows(ROW_UP);
		}
	}

	public void moveRows(int direction)
	{
		int[] rows = getSelectedRows();
		if(rows.length == 0)
			return;

		int lastRow = rows.length -1;
		Object[][] rowData = new Object[rows.length][];
		// The selected rows are sorted so rows[0] and rows[lastRow] are the top and bottom of the
		// selection for the edge checks below.
		Arrays.sort(rows);

		// Nothing moves if any part of the selection would leave the table or move down into the
		// add row.
		if( (direction == ROW_UP && rows[0] == 0) || 
				(direction == ROW_DOWN && (rows[lastRow] == getRowCount()-1 || isAddRow(rows[lastRow]+ 1) ) ) )
			return;

		if(d_canResize)
		{
			//we are only moving rows that are directly accessible to the user
			//but the last row in the table may be a special "add row."  And that 
			//row cannot be moved.  
			ResizableTableModel mod = (ResizableTableModel)d_baseModel;
			// The add row lives only in the temp buffer, so it is dropped from the rows to move.
			if(isAddRow(rows[lastRow]))
				lastRow--;

			// Rows are removed from the bottom up so the stored indices stay valid, then
			// reinserted from the top down at index+direction. For rows {2,3} moving up they
			// return at 1 and 2.
			for(int currRow = lastRow; currRow >= 0; currRow-- )
			{
				rowData[currRow] = getRowData(rows[currRow]);
				mod.removeRow(rows[currRow]);
			}

			//re-insert the removed rows one by one, shifted in the move direction
			for(int currRow=0; currRow <= lastRow; currRow++)
			{
				mod.insertRow(rows[currRow]+direction, rowData[currRow]);
			}

			//reselect what we were on before
			ListSelectionModel lsm = getSelectionModel();
			int mode = lsm.getSelectionMode();
			if(mode == ListSelectionModel.SINGLE_SELECTION)
			{
				setRowSelectionInterval(rows[0]+direction, rows[0]+direction);
			}
			else if(mode == ListSelectionModel.SINGLE_INTERVAL_SELECTION)
			{
				setRowSelectionInterval(rows[0]+direction, rows[lastRow]+direction);
			}
			else if(mode == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
			{
				for(int i=0; i <= lastRow; i++)
				{
					lsm.addSelectionInterval(rows[i]+direction, rows[i]+direction);
				}
			}
		}
		else
		{
			//moving rows in a non-resizable table is not implemented
			throw new RuntimeException("It should be possible to move rows on a non-resizable guiTable, but that option is not currently implemented.");
		}
	}

	class MoveRowDownCmd extends AbstractCommand {

		public MoveRowDownCmd() {
			super(Intl.intl("Move Down"),"graphics/Down16.gif");
		}

		public boolean isEnabled() {
			return guiTable.this.isEnabled() && guiTable.this.getSortOrder() == guiTable.NONE;
		} 

		public void execute() {
			if(!isEnabled())
				return;
			requestFocus();


			moveRows(ROW_DOWN);
		}
	}

	class EnableSortCmd extends AbstractCommand {
		private boolean d_sortAllowed;

		public EnableSortCmd() {
			super("Sort", null);
			d_sortAllowed = (d_sortOptions & (CAN_SORT_ASCENDING | CAN_SORT_DESCENDING)) > 0;
		}

		public boolean isSelected() {
			return d_sortAllowed;
		}

		public boolean isEnabled() {
			return guiTable.this.isEnabled();
		}

		public void execute()
		{
			if(!isEnabled())
			{
				return;
			}

			requestFocus();

			// Turning sorting off clears every sort flag except CAN_SORT_NONE and resets the order
			// to NONE. Turning it back on allows all three orders again.
			if(d_sortAllowed)
			{
				d_sortAllowed = false;
				d_sortOptions = CAN_SORT_NONE;
				setSortOrder(NONE);
			}
			else
			{
				d_sortAllowed = true;
				d_sortOptions |= CAN_SORT_ALL;
			}

			repaint();
		}
	}

	private abstract class TableCommand extends CommandAction {
		public TableCommand(String title, String icon, KeyStroke accel) {
			super(title,icon);
			putValue(ACCELERATOR_KEY, accel);
		}

		public boolean isEnabled() {
			return guiTable.this.isEnabled();
		}

		public void actionPerformed(ActionEvent e) {
			if(!isEnabled())
			{
				return;
			}

			requestFocus();
		}
	}

	private class DeleteCmd extends TableCommand
	{
		public DeleteCmd()
		{
			super(Intl.intl("Cut"),"graphics/RowDelete16.gif", guiTable.DELETE_ACCEL);
		}

		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			delete();
		}
	}

	private class CutCmd extends TableCommand
	{

		public CutCmd()
		{
			super(	Intl.intl("Cut"),
					"graphics/Cut16.gif",
					guiTable.CUT_ACCEL);
		}

		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			cut();
		}
	}

	private class CopyCmd extends TableCommand
	{

		public CopyCmd()
		{
			super(	Intl.intl("Copy"),
					"graphics/Copy16.gif",
					guiTable.COPY_ACCEL);
		}

		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			copy();
		}
	}

	private class PasteCmd extends TableCommand
	{

		public PasteCmd()
		{
			super(	Intl.intl("Paste"),
					"graphics/Paste16.gif",
					guiTable.PASTE_ACCEL);
		}

		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			paste();
		}
	}

	/** Returns the clipboard set for the column, or the default clipboard if none was set. 
	 */
	public guiTableClipboard getClipboard(int viewColumn)
	{
		assert (viewColumn >= 0 && viewColumn < getColumnCount());
		TableColumn column =  getColumnModel().getColumn(viewColumn);
		// Clipboards are keyed by TableColumn object, so replacing the column model loses
		// per-column clipboards and falls back to the default one.
		guiTableClipboard cb = d_clipboards.get(column);
		if(cb == null)
			return d_defaultClipboard;
		else
			return cb;			
	}

	public void setClipboard(Class columnClass, guiTableClipboard cb)
	{
		for(int m=0; m < getColumnCount(); m++)
		{
			if(getColumnClass(m).equals(columnClass))
				setClipboard(m, cb);
		}


	}
	public void setClipboard(int viewColumn, guiTableClipboard cb) 
	{
		assert (viewColumn >= 0 && viewColumn < getColumnCount());
		TableColumn column =  getColumnModel().getColumn(viewColumn);
		d_clipboards.put(column, cb);
	}

	public <T> void setColumnOptions(int column, T ... options) {
		setColumnOptions(column, Arrays.asList(options));
	}

	public <T> void setColumnOptions(int column, Collection<T> options) {
		// Also sets clipboard - we don't want to paste a value that isn't one of the options
		ComboBoxTableCell<T> cell = new ComboBoxTableCell<T>(options);
		// Pasting into an option column goes through LimitedTableClipboard with the same options
		// as the combo box, so the column's paste and its editor accept the same values.
		setClipboard(column, new LimitedTableClipboard(options));
		
		getColumnModel().getColumn(column).setCellRenderer(cell);
		getColumnModel().getColumn(column).setCellEditor(cell);
	}

	protected static class TableObjectSelection implements Serializable
	{ 
		static final long serialVersionUID = 1;

		//maps a row number to a map of column numbers to column values
		private final TreeMap<Integer, Map<Integer, Serializable>> d_rowMap = new  TreeMap<Integer, Map<Integer, Serializable>>();

		public TableObjectSelection()
		{ 
		} 

		/**
		 * Rows and columns are kept in TreeMaps so readers get them in ascending order.
		 */
		public void setObject(int row, int col, Serializable obj)
		{
			Map<Integer, Serializable> colMap = d_rowMap.get(row);
			if(colMap == null)
			{
				colMap = new TreeMap<Integer, Serializable>();
				d_rowMap.put(row, colMap);
			}
			colMap.put(col, obj);

		}

		public Set<Integer> getAvailableRows()
		{
			return d_rowMap.keySet();
		}

		public Map<Integer, Serializable> getObjectsForRow(int row)
		{
			return  d_rowMap.get(row);
		}

	}

	protected static TableObjectSelection getClipboardContents(Transferable contents)
	{

		TableObjectSelection data = null;
		try
		{
			// A copy made inside this table arrives as the serialized object flavor with the
			// original values. Any other source falls back to tab- and newline-separated text,
			// which gives only strings.
			data = (TableObjectSelection)contents.
			getTransferData(guiTable.GUITABLE_DATA_FLAVOR);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		catch (UnsupportedFlavorException udfe)
		{

			//fall back to plain text pastes
			try
			{
				//assume data in tab separated, if it isn't, we are going to have serious problems
				String clipboardText = (String)contents.getTransferData(DataFlavor.stringFlavor);
				data = parsePastedString(clipboardText);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
			catch(UnsupportedFlavorException udfe2)
			{
				udfe2.printStackTrace();

			}
		}
		return data;
	}

	private static TableObjectSelection parsePastedString(String text)
	{
		TableObjectSelection objSel = new TableObjectSelection();
		// Returning the separators as tokens lets two newlines in a row show up as an empty line,
		// which still uses up a row index instead of being merged away.
		StringTokenizer rows = new StringTokenizer(text, ROW_SEPARATOR, true);
		String lastRowToken = "";
		String currRowToken = "";
		int row=0;

		while(rows.hasMoreTokens() )
		{
			currRowToken = rows.nextToken();
			if(currRowToken.equals(ROW_SEPARATOR))
			{
				if(lastRowToken.equals(ROW_SEPARATOR))
				{
					//the last token was a new line character - we just saw an empty row,
					//which the row count below skips
				}
				else
				{
					//the last token was a row string, let's parse it
					parsePastedRowString(objSel, lastRowToken, row);
				}

				//up the row count
				row++;
			}
			lastRowToken = currRowToken;
		}

		//if the last line didn't have a newline char with it, then parse it now
		if(! lastRowToken.equals(ROW_SEPARATOR))
			parsePastedRowString(objSel, lastRowToken, row);
		return objSel;
	}

	private static void parsePastedRowString(TableObjectSelection objSel, String rowText, int row) 
	{
		int col = 0;
		String lastColToken = "";
		String currColToken = "";

		// As with rows, consecutive tabs yield "" for each empty cell, so column positions are
		// kept; the trailing tab that copy() adds produces no extra cell.
		StringTokenizer columns = new StringTokenizer(rowText, COL_SEPARATOR, true);
		while(columns.hasMoreTokens())
		{
			currColToken = columns.nextToken();
			if(currColToken.equals(COL_SEPARATOR))
			{
				if(lastColToken.equals(COL_SEPARATOR))
				{
					//the last token was a column seperator char - we just saw an empty cell
					objSel.setObject(row, col, "");
				}
				else
				{
					objSel.setObject(row, col, lastColToken);
				}
				col++;
			}
			lastColToken = currColToken;
		}

		//if the last col didn't have a token with it, then parse it now
		if(! lastColToken.equals(COL_SEPARATOR))
			objSel.setObject(row, col, lastColToken);
	}

	public boolean copy()
	{
		int selCols[] = getSelectedColumns();
		int selRows[] = getSelectedRows();

		// can't copy an empty selection
		if( selCols.length == 0 || selRows.length == 0 )
		{
			return false;
		}

		//sort everything - lowest number in the top left is first
		Arrays.sort(selRows);
		Arrays.sort(selCols);

		//now put all the serializable values and their row/column coordinates
		//on the object representation clipboard
		TableObjectSelection objRep = new TableObjectSelection();



		for( int row : selRows )
		{
			for( int col : selCols )
			{
				Object value = getValueAt(row,col);
				// Null cells are recorded too, so pasting the object form writes nulls and clears
				// the target cells instead of leaving them untouched.
				if( value instanceof Serializable || value == null )
				{
					objRep.setObject(row, col, (Serializable)value);
				}
			}
		}

		//now put the string representation
		String strRep = "";

		int firstRow = selRows[0];
		int lastRow = selRows[selRows.length-1];

		int firstCol = selCols[0];
		int lastCol = selCols[selCols.length-1];

		//column seperations will be tabs, row seperations will be new lines
		for(int row = firstRow; row <= lastRow; row++)
		{
			for(int col = firstCol; col <= lastCol; col++)
			{
				Object value = getValueAt(row,col);
				if(value != null)
				{
					strRep += value;
				}
				strRep += COL_SEPARATOR;
			}
			//each row will have an additional tab that is useless, except that it
			//effectively simplifies this parse algorithm
			strRep += ROW_SEPARATOR;
		}

		ObjectSelection sel = new ObjectSelection( objRep, strRep, guiTable.GUITABLE_DATA_FLAVOR);
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		cb.setContents(sel, sel);
		return true;
	}

	// TODO: should catch an error on the copy and abort the delete operation.
	public boolean cut() {
		// The result of copy() is ignored, so the selected cells are cleared even when nothing was
		// put on the clipboard.
		copy();
		delete();
		return true;
	}

	public void paste() {
		int pasteRow = getSelectedRow();
		int pasteCol = getSelectedColumn();

		if (pasteRow < 0)
			pasteRow = 0;
		if (pasteCol < 0)
			pasteCol = 0;

		// The sort stays locked during the paste so that each cell write does not reorder rows and
		// move later cells to other records; freeSort then one resort() follow at the end.
		lockSort();
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		final TableObjectSelection objSel = getClipboardContents(clipboard.getContents(this));
		// Every early return must call freeSort() first, or automatic resorting stays off for this
		// table.
		if (objSel == null) {
			// nothing usable on the clipboard
			freeSort();
			return;
		}

		// Find top-left corner of copied data
		Set<Integer> rows = objSel.getAvailableRows();
		if (rows.isEmpty()) {
			freeSort();
			return;
		}
		Collection<Integer[]> noPasteCells = new Vector<Integer[]>();
		// TableObjectSelection keeps rows and columns in TreeMaps, so the first keys are the
		// smallest: the top-left of the copied block lines up with the selected cell. The first
		// row's smallest column is used for all rows.
		final int firstRow = rows.iterator().next();
		final int firstCol = objSel.getObjectsForRow(firstRow).keySet().iterator().next();
		for (int row : rows) {
			Map<Integer, Serializable> colMap = objSel.getObjectsForRow(row);
			Iterator<Integer> colIt = colMap.keySet().iterator();
			for (Serializable obj : colMap.values()) {
				int col = colIt.next();

				// Paste rows & cols relative to the paste start position
				int curPasteRow = row - firstRow + pasteRow;
				int curPasteCol = col - firstCol + pasteCol;

				// If the data is being pasted outside the table dimensions, don't paste
				if (curPasteRow < getRowCount() && curPasteCol < getColumnCount()
						&& isCellEditable(curPasteRow, curPasteCol)) {
					boolean pasted = pasteData(obj, curPasteRow, curPasteCol);
					if (!pasted) {
						noPasteCells.add(new Integer[]{curPasteRow, curPasteCol});
					}
				}
			}
		}

		revalidate();
		repaint();

		// The cell names are sorted as strings, so the warning lists them alphabetically, not in
		// grid order.
		if (!noPasteCells.isEmpty()) {
			String[] messages = new String[noPasteCells.size()];
			int index = 0;
			for (Integer[] cell : noPasteCells) {
				assert (cell.length == 2);
				messages[index++] = formatCellName(cell[0], cell[1]);
			}

			Arrays.sort(messages);

			String message = Intl.intl("The copied values could not be pasted into the following cells:") + "\n";
			for (String mes : messages) {
				message += mes + "\n";
			}

			Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
			JOptionPane.showMessageDialog(parent, message, Intl.intl("Paste Warning"), JOptionPane.WARNING_MESSAGE);
		}

		freeSort();
		resort();
	}
	
	private String formatCellName(int row, int col) {
		Object headerVal = getColumnModel().getColumn(col).getHeaderValue();
		if (headerVal != null) {
			return String.format(Intl.intl("Column \"%s\", Row %d"), headerVal, row + 1);
		} else {
			return String.format(Intl.intl("Column %1$d, Row %2$d"), col + 1, row + 1);
		}
	}

	private boolean pasteData(Object data, int row, int col)
	{
		//if the user is trying to paste outside the range of a static table, then
		//drop those pastes
		if(! d_canResize && ! isInTable(row, col))
			return true;

		guiTableClipboard cb = getClipboard(col);
		return cb.pasteObject(this, data, row, col);
	}

	private boolean isInTable(int row, int col)
	{
		return (row >=0 && row < getRowCount()) && (col >=0  && col < getColumnCount());
	}

	public DeleteCmd getDeleteCommand()
	{
		return d_deleteCmd;
	}

	public CutCmd getCutCommand()
	{
		return d_cutCmd;
	}

	public CopyCmd getCopyCommand()
	{
		return d_copyCmd;
	}

	public PasteCmd getPasteCommand()
	{
		return d_pasteCmd;
	}

	public int convertRowIndexToView(int modelRowIndex) 
	{
		return d_sortMod.getSortIndex(modelRowIndex);
	}

	public int convertRowIndexToModel(int viewRowIndex) 
	{
		return d_sortMod.getModelIndex(viewRowIndex);
	}



	public int getSortOrder() {
		return d_sortMod.getSortOrder();
	}
	
	public void setSortOrder(int sortOrder) {
		if (isSortOrderAllowed(sortOrder)) {
			resortDir(sortOrder);
			updateColumnHeaders();
		}
	}
	
	public boolean isSortOrderAllowed(int sortOrder) {
		return (sortOrder == guiTable.NONE && (d_sortOptions & guiTable.CAN_SORT_NONE) > 0)
			|| (sortOrder == guiTable.ASCENDING && (d_sortOptions & guiTable.CAN_SORT_ASCENDING) > 0)
			|| (sortOrder == guiTable.DESCENDING && (d_sortOptions & guiTable.CAN_SORT_DESCENDING) > 0);
	}

	public void setSortColumn(int colIndex) {
		d_lastSortColumn = d_sortMod.getSortColumn();
		resortCol(colIndex);
		updateColumnHeaders();
	}

	public int getSortColumn() {
		return d_sortMod.getSortColumn();
	}

	private void updateColumnHeaders() {
		if (d_sortOptions == NONE) {
			// No sorting allowed - don't bother showing the icons
			return;
		}
		if (getTableHeader() == null) {
			System.out.println("Warning: null TableHeader, can't update.");
			return;
		}
		// A column's header icon is cleared only when d_lastSortColumn is updated in
		// setSortColumn; an order change alone restyles just the current sort column.
		int oldViewCol = convertColumnIndexToView(d_lastSortColumn), viewCol = convertColumnIndexToView(d_sortMod.getSortColumn());
		
		if (oldViewCol >= 0) {
			TableColumn column = getColumnModel().getColumn(oldViewCol);
			column.setHeaderRenderer(null);
		}
		if (viewCol >= 0) {
			TableColumn column = getColumnModel().getColumn(viewCol);
			// Under order NONE the current sort column keeps whatever header renderer it had.
			if (d_sortMod.getSortOrder() == ASCENDING)
				column.setHeaderRenderer(HEADER_UP);
			else if (d_sortMod.getSortOrder() == DESCENDING)
				column.setHeaderRenderer(HEADER_DOWN);
		}
		getTableHeader().repaint();
	}

	/**						
	 * Sort (or resort) based on the parameters from the last sort operation.
	 */
	private void resort()
	{
		resort(d_baseModel, d_sortMod.getSortColumn(), d_sortMod.getSortOrder());
	}

	/**
	 * Sort (or resort) the table on a particular column.  The current sorting
	 * direction (ascending or descending) will remain the same.
	 */
	private void resortCol(int col)
	{
		resort(d_baseModel, col, d_sortMod.getSortOrder());
	}

	/**
	 * Sort (or resort) this table in a particular direction.  The current sort
	 * column will not change.
	 */
	private void resortDir(int dir)
	{
		resort(d_baseModel, d_sortMod.getSortColumn(), dir);
	}

	/**
	 * Sort (or resort) the table based on the parameters given.
	 * @param mod The model to be sorted.
	 * @param column The column by which to sort.
	 * @param dir The direction in which to sort (either ascending or descending).
	 */
	private void resort(TableModel mod, int column, int dir)
	{
		int oldSelection = getSelectedRow();

		//we never want to sort the add row, instead sort the base model
		oldSelection = convertRowIndexToModel(oldSelection);
		d_sortMod.sort(mod, column, dir);
		if(oldSelection >= 0)
		{
			int newRow = convertRowIndexToView(oldSelection);

			// A selection that no longer maps to a view row after the sort is dropped quietly
			// instead of raising an out-of-range error.
			if(newRow >= 0 && getRowCount() > 0)
				super.setRowSelectionInterval(newRow, newRow);
		}
	}

	/**
	 * Determine the next allowed sort option after the current one.  The order is
	 * given by getNextSortOption.
	 * @see #getNextSortOption(int)
	 */
	private int getNextAllowedSortOption(boolean reset)
	{
		int currOption = getSortOrder();
		if (reset)
		{
			currOption = guiTable.NONE;
		}
		int nextOption = getNextSortOption(currOption);

		//loop through the allowed options until we find one that is allowed
		while (nextOption != currOption)
		{
			if (isSortOrderAllowed(nextOption))
			{
				return nextOption;
			}
			nextOption = getNextSortOption(nextOption);
		}
		//couldn't find anything
		return guiTable.NONE;
	}

	/**
	 * Get the next sort option after the current option.
	 * @see #getNextAllowedSortOption(boolean)
	 */
	private int getNextSortOption(int currOption)
	{
		if (currOption == guiTable.NONE)
		{
			return guiTable.ASCENDING;
		}
		else
			if (currOption == guiTable.ASCENDING)
			{
				return guiTable.DESCENDING;
			}
			else
				if (currOption == guiTable.DESCENDING)
				{
					return guiTable.NONE;
				}
				else
				{
					return guiTable.NONE;
				}
	}

	//overriding this method gives the opportunity to distinguish between editing in the
	//add row, and other circumstances where the return key is pressed
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
	{

		// The && binds tighter than ||, so the tab case applies only on the last column while
		// Enter applies on any column; both then need a press on the add row with pending data.
		if ((e.getKeyCode() == KeyEvent.VK_ENTER || //enter key pressed
				e.getKeyCode() ==  KeyEvent.VK_TAB && getSelectedColumn() == getColumnCount()-1) //or, tab on the last column
				&& 	 !ks.isOnKeyRelease()  //and we pressed it not release it
				&& isAddRow(getSelectedRow()) //and we are on the add row
				&& (	addRowIsModified() || //the add row was modified then commit that data
						isEditing() //or we are editing the add row and consequently must commit the edit
				) 
		)
		{
			// Returning true consumes the key, so JTable's own Enter or Tab handling does not also
			// move the selection after the commit.
			validateData(false, true);
			return true;
		}
		else
			return super.processKeyBinding(ks, e, condition, pressed);
	}

	public void delete() {
		requestFocus();

		lockSort();

		boolean modified = false;
		int[] selRows = getSelectedRows();
		int[] selCols = getSelectedColumns();

		for (int r : selRows) {
			for (int c : selCols) {
				// Only editable non-null cells are cleared, and a resort runs only when something
				// changed, so deleting an empty selection leaves row order alone.
				if (isCellEditable(r,c)) {
					Object existing = getValueAt(r,c);
					if (existing != null) {
						modified = true;
						setValueAt(null, r, c);
					}
				}
			}
		}

		freeSort();


		if (modified)
			resort();
	}
	
	public void setColumnEditable(int col, boolean editable) {
		if (!editable) {
			d_uneditableCols.add(col);
		} else {
			d_uneditableCols.remove(col);
		}
	}
	
	public boolean isCellEditable(int row, int column) {
		return super.isCellEditable(row, column) && !d_uneditableCols.contains(column);
	}

	private boolean addRowIsModified()
	{
		return d_addRowModified;
	}

	public void removeSelectedRows()
	{

		if(!d_canResize)
			return;
		ResizableTableModel mod = (ResizableTableModel)d_baseModel;

		int rows[] = getSelectedRows();
		if(rows.length == 0)
			return;
		Arrays.sort(rows);
		int currRow =  rows.length-1;

		int editingRow = getEditingRow();
		//the add row is not part of the model - just clear its values
		if(isAddRow(rows[currRow]))
		{
			allocateTempRowValues();
			repaint();
			currRow--;
		}
		int[] modelRows = new int[currRow+1];
		for(int i=0; i < modelRows.length; i++)
		{
			// View rows are mapped to model rows and sorted again, because under a sort their
			// model order can differ from view order.
			modelRows[i] = convertRowIndexToModel(rows[i]);
			// the editing row should stop editing if it's about to be deleted
			if (rows[i] == editingRow)
			{
				getCellEditor().cancelCellEditing();
			}
		}
		Arrays.sort(modelRows);

		// Model rows are removed from the highest index down, so earlier removals do not shift the
		// rows still waiting to be removed.
		while(currRow>= 0)
		{
			mod.removeRow(modelRows[currRow]);
			currRow--;
		}
		// The selection stays at the first removed position when a row still exists there, which
		// leaves the cursor near the removed block.
		if(rows[0]>=0 && rows[0]<getRowCount())
			setRowSelectionInterval(rows[0], rows[0]);

		resort();
	}

	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(allowModify)
		{
			TableCellEditor ed = getCellEditor();
			if(ed != null)
				if (!ed.stopCellEditing())
				{
					int r = getEditingRow();
					int c = getEditingColumn();
					String msg = String.format(Intl.intl("Invalid value in cell, [%s]."), formatCellName(r, c));
					flagInvalidCell(r, c, showWarn, allowModify, msg);
					return false;
				}


			if(d_canAddRow && d_canResize)
			{
				//if we are using the add row, then we can assume we are on 
				//last row of a table that can be resized, which floats a new empty
				//row on the last row.
				//we'd like to commit the data before returning, so lets do so now

				//tell the table model to add a row and set each cell to whatever was 
				//put in the add row buffer
				if(d_addRowModified)
				{
					ResizableTableModel mod = (ResizableTableModel)d_baseModel;
					// getRowCount()-1 is the add row's index here, which equals the model's row
					// count, so the buffered values are appended after the last model row.
					mod.insertRow( getRowCount()-1, d_tempRowValues);

					//start a fresh add row buffer
					allocateTempRowValues();

					//highlight the last row - the new row we added
					//first select the row

					setRowSelectionInterval(getRowCount()-1, getRowCount()-1);

					//then the column, wrapping around if necessary
					if(getSelectedColumn() == getColumnCount() -1)
						setColumnSelectionInterval(0, 0);
				}
			}
		}

		
		// The blank check walks the model, not the view, so the add row is never reported as
		// blank; row numbers in the message are model rows.
		if (!d_nullValuesAllowed) {
			TableModel model = getModel();
			for (int row = 0; row < model.getRowCount(); ++row) {
				for (int col = 0; col < model.getColumnCount(); ++col) {
					if (model.getValueAt(row, col) == null) {
						String msg = String.format(Intl.intl("Error: Blank value in cell, [%s]."), formatCellName(row, col));
						flagInvalidCell(row, col, showWarn, allowModify, msg);
						return false;
					}
				}
			}
		}

		// passed all checks
		return true;
	}

	public void tableChanged(TableModelEvent e)
	{
		super.tableChanged(e);

		// A HEADER_ROW event signals a structure change, so the add-row buffer is reallocated to
		// the new column count and its pending values are dropped.
		if(e.getFirstRow() == TableModelEvent.HEADER_ROW)
		{
			allocateTempRowValues();
		}

		// d_delaySort suppresses the resort on each model event during paste and delete, which
		// call resort once themselves when done.
		if(!d_delaySort)
			resort();
		if(d_rowHeader != null)
		{
			d_rowHeader.revalidate();
			d_rowHeader.repaint();
		}

		// Every model event, including those from sorting or committing, marks the table modified
		// until setModified(false).
		d_isModified = true;
	}

	public void setRowSelectionInterval(int index0, int index1)
	{
		super.setRowSelectionInterval(index0, index1);
	}

	// controls
	// (1) select all text of a text component when editing starts
	// (2) disable the component if cells are disabled
	public Component prepareEditor( TableCellEditor editor, int row, int column )
	{
		Component c = super.prepareEditor(editor, row,column);
		if( c instanceof JTextComponent )
		{
			((JTextComponent)c).selectAll();
		}
		// The editor's component is disabled along with the table, so a disabled table shows no
		// live editing field.
		c.setEnabled(isEnabled());
		return c;
	}

	/**
	 *	Disable the renderer component if cells are disabled.
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row,column);
		c.setEnabled(isEnabled());
		return c;
	}

	/**
	 * Surrender focus to combo box editors on a key stroke, so that the input map of the
	 * editor receives the key press.
	 */
	public boolean getSurrendersFocusOnKeystroke() {
		// Keystrokes are passed straight to the editor only for combo boxes, so their own key
		// bindings, like arrow selection, receive the key.
		return getEditorComponent() instanceof JComboBox;
	}


	// guiDoubleEditor: this class makes an editable JTextField, parses the text using Global.parseDouble,
	// and returns the Double value.
	public static class guiDoubleEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 5777673938968734296L;
		Object value;

		public guiDoubleEditor()
		{
			super(new JTextField());
			((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		}

		public boolean stopCellEditing()
		{
			// An empty text field becomes null, meaning a cleared cell, and does not count as a
			// parse error.
			String s = (String)super.getCellEditorValue();
			if ("".equals(s))
			{	value = null;
				return super.stopCellEditing();
			}

			try	{ value = Global.parseDouble(s); }
			catch (ParseException e) {
				((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
				return false;
			}

			return super.stopCellEditing();
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			JTextField c = (JTextField)getComponent();
			this.value = value;
			// The editor assumes the cell holds a Double or null; any other value type throws a
			// ClassCastException here.
			c.setText( (value != null) ? Global.format(((Double)value).doubleValue()) : "" );
			c.setBorder(new LineBorder(Color.black));
			return c;
		}

		public Object getCellEditorValue() { return value; }
	}

	// Renders a Double cell using Global.format.
	public static class guiDoubleRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = -5153516322727616533L;

		public guiDoubleRenderer() { setHorizontalAlignment(SwingConstants.RIGHT); }

		public void setValue(Object value) { setText( (value == null) ? "" : Global.format(((Double)value).doubleValue()) ); }
	}

	public static class UnitDoubleRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = -5563971923114670659L;

		public UnitDoubleRenderer() { setHorizontalAlignment(SwingConstants.RIGHT); }

		protected void setValue(Object value) { 
			String text = (value == null) ? "" : Global.format( (UnitDouble)value );
			setText(text); 
		}
	}

	public static class UnitDoubleEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 5575889810490058966L;
		private final Unit d_unit;
		private UnitDouble d_ud;

		public UnitDoubleEditor(Unit unit)
		{
			super(new JTextField());
			d_unit = unit;

			((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		}

		public Unit getDefaultUnit() {
			return d_unit;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			UnitDouble ud =(UnitDouble)value;
			String text =	(ud == null) ? "" : Global.format(ud);
			// The field is seeded with formatted text, not the UnitDouble, so stopCellEditing can
			// read a String back from super.
			JComponent c = (JComponent)super.getTableCellEditorComponent(table, text, isSelected, row, column);
			c.setBorder(new LineBorder(Color.black));
			c.setToolTipText(null);
			return c;
		}

		public boolean stopCellEditing()
		{
			JComponent c = (JComponent)getComponent();
			c.setBorder(new LineBorder(Color.black));
			c.setToolTipText(null);

			String s = (String)super.getCellEditorValue();
			if ("".equals(s))
			{	d_ud = null;
			return super.stopCellEditing();
			}

			// Text is parsed against d_unit as the default unit; a failure shows the parse message
			// as the tooltip on the red-bordered field.
			try	{ d_ud = Global.parseUnitDouble(s, d_unit);  }
			catch (ParseException e) {
				c.setBorder(new LineBorder(Color.red));
				c.setToolTipText(e.getLocalizedMessage());
				return false;
			}
			return super.stopCellEditing();
		}

		public Object getCellEditorValue() { return d_ud; }

	}

	public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg){

		if(allowModify)
		{
			// The enclosing tab, if any, is brought to the front first so the selected bad cell
			// can be seen.
			Pair<JTabbedPane, Component> tabPane = guiUtil.findTab(this);
			if (tabPane != null)
			{
				tabPane.v1.setSelectedComponent(tabPane.v2);
			}
			requestFocus();				
			if(getRowSelectionAllowed())
			{
				// A value of -1 selects the whole row or column range, for errors that do not
				// point to a single cell.
				if(row == -1)
				{
					setRowSelectionInterval(0, getRowCount()-1);
				}
				else
				{
					setRowSelectionInterval(row, row);
				}
			}
			if(getColumnSelectionAllowed())
			{
				if(col == -1)
				{
					setColumnSelectionInterval(0, getColumnCount()-1);
				}
				else
				{
					setColumnSelectionInterval(col, col);
				}
			}
		}
		if(showWarn)
		{
			Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
			guiDialog.showInvalidEntryMessage(parent, msg);
		}

	}

	class SortListener extends MouseAdapter
	{
		private guiTable d_guiTable;

		public SortListener(guiTable table)
		{
			this.d_guiTable = table;
		}

		//sorts on the clicked column, advancing the sort direction
		public void mouseClicked(MouseEvent e)
		{
			if(! d_guiTable.isEnabled())
				return;

			//validate data will return false if the data is invalid
			if(!guiTable.this.validateData(true, true))
			{
				//if any of the data was invalid, don't do any sorting here.
				return;
			}
			int sortColIndex = d_guiTable.getSortColumn();
			int viewCol = d_guiTable.getColumnModel().getColumnIndexAtX(e.getX());
			int modCol = d_guiTable.convertColumnIndexToModel(viewCol);
			d_guiTable.setSortColumn(modCol);
			// Clicking a new column restarts the cycle at the first allowed order after NONE;
			// clicking the same column moves on to the next allowed order.
			d_guiTable.setSortOrder(d_guiTable.getNextAllowedSortOption(modCol != sortColIndex));
			d_guiTable.repaint();
		}
	}


	public boolean isModified()
	{
		return d_isModified;
	}

	public void setModified(boolean modified)
	{
		d_isModified = modified;
	}
}
