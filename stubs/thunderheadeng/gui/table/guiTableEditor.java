// Stand-in for the maker's thunderheadeng library (not available): guiTableEditor, a panel holding
// a guiTable in a scroll pane with buttons to insert, remove, move, copy and paste rows.
package thunderheadeng.gui.table;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import thunderheadeng.gui.guiPanel;

public class guiTableEditor extends guiPanel
{
	private static final long serialVersionUID = 8078258993353607763L;

	/** Button to remove rows. */
	public static final int REMOVE_ROW = 0x02;
	/** Button to insert a row. */
	public static final int INSERT_ROW = 0x04;
	/** Buttons to move rows up and down. */
	public static final int MOVE_ROW_UP_DOWN = 0x08;
	/** Buttons to cut, copy and paste cells. */
	public static final int CUT_COPY_PASTE = 0x10;
	/** Check box that enables sorting. */
	public static final int SORT_BOX = 0x20;

	private final guiTable d_table;
	private int d_nextRow;

	/**
	 * @param options the buttons to show, an | of the constants
	 */
	public guiTableEditor(guiTable table, int options)
	{
		d_table = table;
		setLayout(new GridBagLayout());

		// the table spans the rows of the buttons beside it
		JScrollPane sPane = new JScrollPane(d_table);
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 10, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		add(sPane, gbc);

		int gap = 0;
		if((options & INSERT_ROW) != 0)
			addButton(new JButton(d_table.getInsertRowCommand()), 0);
		if((options & REMOVE_ROW) != 0)
			addButton(new JButton(d_table.getRemoveRowCommand()), 5);
		if((options & (INSERT_ROW | REMOVE_ROW)) != 0)
			gap = 6;
		if((options & MOVE_ROW_UP_DOWN) != 0)
		{
			addButton(new JButton(d_table.getMoveRowUpCommand()), 5 + gap);
			addButton(new JButton(d_table.getMoveRowDownCommand()), 5);
			gap = 6;
		}
		if((options & CUT_COPY_PASTE) != 0)
		{
			addButton(new JButton(d_table.getCopyCommand()), 5 + gap);
			addButton(new JButton(d_table.getPasteCommand()), 5);
			addButton(new JButton(d_table.getCutCommand()), 5);
			gap = 6;
		}
		if((options & SORT_BOX) != 0)
		{
			Action sort = d_table.getEnableSortCommand();
			addButton(new JCheckBox(sort), 5 + gap);
		}
	}

	private void addButton(JComponent button, int top)
	{
		if(button instanceof JButton)
			((JButton)button).setHideActionText(false);
		GridBagConstraints gbc = new GridBagConstraints(1, d_nextRow++, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(d_nextRow == 1 ? 0 : top, 11, 0, 0), 0, 0);
		add(button, gbc);
	}

	public guiTable getTable()
	{
		return d_table;
	}
}
