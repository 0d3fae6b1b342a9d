/*
 * Places Swing components on a GridBagLayout one row at a time, tracking the current row, column
 * and indent level so callers never build GridBagConstraints by hand. In addRow each Component or
 * null starts a cell, and the non-component values after it adjust that cell. addCol turns one
 * cell into constraints and advances the column, and nextRow moves down and resets the column.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class GridBagHelper {
	
	/**
	 * Equals GridBagConstraints.REMAINDER, so a column count of REMAINING makes a cell span to the
	 * end of its row.
	 */
	public static int REMAINING = 0;
	
	public enum Anchor {
		TOP_LEFT, TOP, TOP_RIGHT,
		LEFT, CENTER, RIGHT,
		BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT,
	}
	
	public static final int DEF_COL_SPACE = 6;
	public static final int DEF_ROW_SPACE = 6;
	public static final int DEF_INDENT = 18;
	public static final Anchor DEF_ANCHOR = Anchor.LEFT;
	public static final double DEF_FILL = 0;
	
	private final Container d_panel;
	public int d_colSpace;
	public int d_rowSpace;
	public int d_indent;
	public Anchor d_anchor;
	public double d_hfill, d_vfill;
	/**
	 * True until nextRow first runs; while it holds, cells get no top inset.
	 */
	private boolean d_firstRowAdded = true;
	
	private int d_currRow, d_currCol;
	private int d_indentLevel;
	
	
	public GridBagHelper(Container panel, boolean setBorder, int colSpace, int rowSpace) {
		d_panel = panel;
		// create the indicated layout, unless one is already present
		if (!(panel.getLayout() instanceof GridBagLayout)) {
			panel.setLayout(new GridBagLayout());
		}
		
		d_colSpace = colSpace;
		d_rowSpace = rowSpace;
		d_indent = DEF_INDENT;
		d_anchor = DEF_ANCHOR;
		d_vfill = d_hfill = DEF_FILL;
		
		d_currCol = d_currRow = 0;
		d_indentLevel = 0;
		
		if (setBorder) {
			addBorder();
		}
	}
	
	public GridBagHelper(Container panel) {
		this(panel, false, DEF_COL_SPACE, DEF_ROW_SPACE);
	}
	
	public GridBagHelper(Container panel, boolean setBorder) {
		this(panel, setBorder, DEF_COL_SPACE, DEF_ROW_SPACE);
	}
	
	public void setCurrentRow(int row) {
		d_currRow = row;
	}
	
	public int getCurrentRow() {
		return d_currRow;
	}
	
	public void indent(boolean forward) {
		if (forward)
			indent();
		else
			unindent();
	}
	
	public void indent() {
		++d_indentLevel;
	}
	
	public void unindent() {
		--d_indentLevel;
	}
	
	/**
	 * Passes 1.0 as horizontal weight and REMAINING as column count, so the component stretches
	 * across the rest of the row.
	 */
	public void addFilledRow(Object component) {
		addRow(component, 1.0, REMAINING);
	}
	
	
	public void addIdentRow(Object... components) {
		indent(true);
		addRow(components);
		indent(false);
	}
	
	/**
	 * Strings in the passed array are replaced in place by labels. For ("Name:", field, 1.0), the
	 * label goes to column 0 with the indent as its left inset, and the field goes to column 1
	 * with column spacing and horizontal weight 1.0. Values before the first cell are skipped.
	 */
	public void addRow(Object... components) {
		// replace all children have strings with labels
		for (int m=0; m<components.length; ++m) {
			if (components[m] instanceof String) {
				components[m] = new guiLabel((String)components[m]);
			}
		}
		
		int m = 0;
		while (m < components.length) {
			// components come in the default order, ie they all give
			// one cell, end in succession, and use defaults except
			// for the specified overrides after
			if (components[m]==null || components[m] instanceof Component) {
				Component comp = (Component)components[m];
				// addCol returns the index of the next Component or null, so the modifiers it
				// consumed are not visited again.
				m = addCol(comp, components, m+1);
			}
			else {
				// if anything else is present as the defining
				// argument, iterate over it
				++m;
			}
		}
		nextRow();
	}
	
	public void nextRow() {
		++d_currRow;
		d_firstRowAdded = false;
		d_currCol = 0;
	}
	
	public void addCol(Component comp, Object... constraints) {
		addCol(comp, constraints, 0);
	}
	
	public void addCol(String lbl, Object... contraints) {
		addCol(new guiLabel(lbl), contraints);
	}
	
	public int addCol(Component comp, Object[] constraints, int constraintBegin) {
		
		int left = d_indentLevel * d_indent;
		int top = d_firstRowAdded ? 0 : d_rowSpace;
		double hfill = d_hfill;
		double vfill = d_vfill;
		int numCols = 1;
		int numRows = 1;
		Anchor anchor = d_anchor;
		int m;
		
		
		// Modifiers are read in order and a later one of the same kind wins. An Anchor sets the
		// anchor, a Double the horizontal weight, a double[] both weights, an Integer the column
		// span and an int[] column and row spans; other types are ignored.
		for (m=constraintBegin; m<constraints.length; ++m) {
			Object mod = constraints[m];
			if (mod instanceof Component || mod==null)
				break;

			if (mod instanceof Anchor) {
				anchor = (Anchor)mod;
			}
			else if (mod instanceof Double) {
				hfill = (Double)mod;
			}
			else if (mod instanceof double[]) {
				hfill = ((double[])mod)[0];
				vfill = ((double[])mod)[1];
			}
			else if (mod instanceof Integer) {
				numCols = (Integer)mod;
			}
			else if (mod instanceof int[]) {
				numCols = ((int[])mod)[0];
				numRows = ((int[])mod)[1];
			}
		}
		
		// Only the first cell of a row gets the indent as its left inset; later cells get the
		// column spacing.
		int colLeft = (d_currCol==0) ? left : d_colSpace;
		
		// A null cell leaves its columns empty but still advances the column.
		if (comp == null) {
			d_currCol += numCols;
			return m;
		}
		
		GridBagConstraints cons = new GridBagConstraints();
		// A direction with zero weight is not stretched; for example, hfill 1.0 with vfill 0 gives
		// HORIZONTAL.
		if (hfill==0 && vfill==0)
			cons.fill = GridBagConstraints.NONE;
		else if (hfill==0)
			cons.fill = GridBagConstraints.VERTICAL;
		else if (vfill==0)
			cons.fill = GridBagConstraints.HORIZONTAL;
		else
			cons.fill = GridBagConstraints.BOTH;
		
		cons.weightx = hfill;
		cons.weighty = vfill;
		
		// map the anchor to its GridBagConstraints value
		switch (anchor) {
		case TOP_LEFT:
			cons.anchor = GridBagConstraints.NORTHWEST;
			break;
		case TOP:
			cons.anchor = GridBagConstraints.NORTH;
			break;
		case TOP_RIGHT:
			cons.anchor = GridBagConstraints.NORTHEAST;
			break;
		case LEFT:
			cons.anchor = GridBagConstraints.WEST;
			break;
		case CENTER:
			cons.anchor = GridBagConstraints.CENTER;
			break;
		case RIGHT:
			cons.anchor = GridBagConstraints.EAST;
			break;
		case BOTTOM_LEFT:
			cons.anchor = GridBagConstraints.SOUTHWEST;
			break;
		case BOTTOM:
			cons.anchor = GridBagConstraints.SOUTH;
			break;
		case BOTTOM_RIGHT:
			cons.anchor = GridBagConstraints.SOUTHEAST;
			break;
		}

		cons.gridx = d_currCol;
		cons.gridy = d_currRow;
		cons.gridwidth = numCols;
		cons.gridheight = numRows;
		
		cons.insets = new Insets(top, colLeft, 0, 0);
		
		d_panel.add(comp, cons);
		d_currCol += numCols;

		return m;
	}
	
	/**
	 * Add a glue component to the bottom of the panel. Use at the end
	 * of adding rows so that components are top-aligned.
	 */
	public void finalizeRows() {
		GridBagUtil.addGlue(d_panel);
	}
	
	public void addBorder() {
		addBorder(12, 12, 12, 12);
	}
	
	public void addBorder(int top, int left, int bottom, int right) {
		if (d_panel instanceof JComponent) {
			((JComponent)d_panel).setBorder(
					BorderFactory.createEmptyBorder(top, left, bottom, right)
					);
		}
	}
}
