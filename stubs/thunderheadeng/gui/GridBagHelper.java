// Stand-in for the maker's thunderheadeng library (not available): GridBagHelper, lays out a
// panel row by row on a GridBagLayout (labels, fields, weights, spans, indents, titles).
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * Lays out components on a GridBagLayout row by row, keeping track of the current cell and indent
 * level.
 * <p>
 * In addRow, each Component (or null, which leaves the column empty; Strings become labels) starts
 * a cell; the values after it set that cell's options: Anchor; Fill; Double (horizontal weight,
 * which also stretches); double[] {h, v} weights; Integer column span (0 = REMAINING, the rest of
 * the row); int[] {cols, rows}.
 */
public class GridBagHelper
{
	/** Column span that takes the rest of the row. */
	public static final int REMAINING = GridBagConstraints.REMAINDER;

	public enum Anchor
	{
		TOP_LEFT, TOP, TOP_RIGHT,
		LEFT, CENTER, RIGHT,
		BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT,
	}

	/** Stretching of a cell (weight 1 in the stretched directions). */
	public enum Fill
	{
		NONE, HORIZONTAL, VERTICAL, BOTH
	}

	public static final int DEF_COL_SPACE = 6;
	public static final int DEF_ROW_SPACE = 6;
	public static final int DEF_INDENT = 18;

	private final Container d_panel;
	public int colSpace;
	public int rowSpace;
	public int indent;

	/** Keeps the top inset at zero until the first row is ended. */
	private boolean d_firstRow = true;
	private int d_currRow, d_currCol;
	private int d_indentLevel;
	/** Key of the group of the panel that new components join, or null. */
	private Object d_group;

	public GridBagHelper(Container panel, boolean setBorder, int colSpace, int rowSpace)
	{
		d_panel = panel;
		if(!(panel.getLayout() instanceof GridBagLayout))
			panel.setLayout(new GridBagLayout());
		this.colSpace = colSpace;
		this.rowSpace = rowSpace;
		this.indent = DEF_INDENT;
		if(setBorder)
			addBorder();
	}

	public GridBagHelper(Container panel)
	{
		this(panel, false, DEF_COL_SPACE, DEF_ROW_SPACE);
	}

	public GridBagHelper(Container panel, boolean setBorder)
	{
		this(panel, setBorder, DEF_COL_SPACE, DEF_ROW_SPACE);
	}

	public void setCurrentRow(int row)
	{
		d_currRow = row;
	}

	public int getCurrentRow()
	{
		return d_currRow;
	}

	public void indent(boolean forward)
	{
		if(forward)
			indent();
		else
			unindent();
	}

	public void indent()
	{
		++d_indentLevel;
	}

	public void unindent()
	{
		--d_indentLevel;
	}

	/**
	 * Components added until endGroup join the panel's group under this key (see
	 * guiPanel.getGroup); the panel must be a guiPanel.
	 */
	public void beginGroup(Object key)
	{
		d_group = key;
	}

	public void endGroup()
	{
		d_group = null;
	}

	/** Adds one component over the whole row, stretched horizontally. */
	public void addFilledRow(Object component)
	{
		addRow(component, 1.0, REMAINING);
	}

	/** Adds a row one indent level deeper. */
	public void addIdentRow(Object... components)
	{
		indent();
		addRow(components);
		unindent();
	}

	/** Adds a title separator over the whole row. */
	public void addTitle(String title)
	{
		addFilledRow(new TitleSeparator(title));
	}

	/** Adds a horizontal line over the whole row. */
	public void addSeparator()
	{
		addFilledRow(new JSeparator());
	}

	/** Same as addRow. */
	public void add(Object... components)
	{
		addRow(components);
	}

	/** Adds the cells of one row (see the class comment) and moves to the next row. */
	public void addRow(Object... components)
	{
		Object[] comps = components.clone();
		for(int m = 0; m < comps.length; ++m)
		{
			if(comps[m] instanceof String)
				comps[m] = new guiLabel((String) comps[m]);
		}
		int m = 0;
		while(m < comps.length)
		{
			if(comps[m] == null || comps[m] instanceof Component)
				m = addCol((Component) comps[m], comps, m + 1);
			else
				++m;
		}
		nextRow();
	}

	public void nextRow()
	{
		++d_currRow;
		d_firstRow = false;
		d_currCol = 0;
	}

	public void addCol(Component comp, Object... constraints)
	{
		addCol(comp, constraints, 0);
	}

	public void addCol(String lbl, Object... constraints)
	{
		addCol(new guiLabel(lbl), constraints);
	}

	/**
	 * Adds comp in the current cell, with the options that follow in constraints from
	 * constraintBegin on. Returns the index of the next component.
	 */
	public int addCol(Component comp, Object[] constraints, int constraintBegin)
	{
		int top = d_firstRow ? 0 : rowSpace;
		double hfill = 0, vfill = 0;
		int numCols = 1, numRows = 1;
		Anchor anchor = Anchor.LEFT;
		int m;
		for(m = constraintBegin; m < constraints.length; ++m)
		{
			Object mod = constraints[m];
			if(mod == null || mod instanceof Component || mod instanceof String)
				break;
			if(mod instanceof Anchor)
				anchor = (Anchor) mod;
			else if(mod instanceof Fill)
			{
				Fill f = (Fill) mod;
				hfill = (f == Fill.HORIZONTAL || f == Fill.BOTH) ? 1.0 : 0.0;
				vfill = (f == Fill.VERTICAL || f == Fill.BOTH) ? 1.0 : 0.0;
			}
			else if(mod instanceof Number && !(mod instanceof Integer))
				hfill = ((Number) mod).doubleValue();
			else if(mod instanceof double[])
			{
				hfill = ((double[]) mod)[0];
				vfill = ((double[]) mod)[1];
			}
			else if(mod instanceof Integer)
				numCols = (Integer) mod;
			else if(mod instanceof int[])
			{
				numCols = ((int[]) mod)[0];
				numRows = ((int[]) mod)[1];
			}
		}

		// Only the first column is indented; the other columns get the column gap.
		int left = (d_currCol == 0) ? d_indentLevel * indent : colSpace;

		if(comp == null)
		{
			d_currCol += Math.max(numCols, 1);
			return m;
		}

		GridBagConstraints cons = new GridBagConstraints();
		if(hfill == 0 && vfill == 0)
			cons.fill = GridBagConstraints.NONE;
		else if(hfill == 0)
			cons.fill = GridBagConstraints.VERTICAL;
		else if(vfill == 0)
			cons.fill = GridBagConstraints.HORIZONTAL;
		else
			cons.fill = GridBagConstraints.BOTH;
		cons.weightx = hfill;
		cons.weighty = vfill;
		cons.anchor = toConstraint(anchor);
		cons.gridx = d_currCol;
		cons.gridy = d_currRow;
		cons.gridwidth = numCols;
		cons.gridheight = numRows;
		cons.insets = new Insets(top, left, 0, 0);

		d_panel.add(comp, cons);
		if(d_group != null && d_panel instanceof guiPanel)
			((guiPanel) d_panel).addToGroup(d_group, comp);
		d_currCol += Math.max(numCols, 1);
		return m;
	}

	private static int toConstraint(Anchor anchor)
	{
		switch(anchor)
		{
			case TOP_LEFT: return GridBagConstraints.NORTHWEST;
			case TOP: return GridBagConstraints.NORTH;
			case TOP_RIGHT: return GridBagConstraints.NORTHEAST;
			case LEFT: return GridBagConstraints.WEST;
			case RIGHT: return GridBagConstraints.EAST;
			case BOTTOM_LEFT: return GridBagConstraints.SOUTHWEST;
			case BOTTOM: return GridBagConstraints.SOUTH;
			case BOTTOM_RIGHT: return GridBagConstraints.SOUTHEAST;
			default: return GridBagConstraints.CENTER;
		}
	}

	/**
	 * Adds glue at the bottom right of the panel; call after the last row so that the rows stay at
	 * the top.
	 */
	public void finalizeRows()
	{
		GridBagUtil.addGlue(d_panel);
	}

	public void addBorder()
	{
		addBorder(12, 12, 12, 12);
	}

	public void addBorder(int top, int left, int bottom, int right)
	{
		if(d_panel instanceof JComponent)
			((JComponent) d_panel).setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	}
}
