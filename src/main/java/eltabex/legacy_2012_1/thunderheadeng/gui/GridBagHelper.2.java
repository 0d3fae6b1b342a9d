package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Utility class to help manage a grid bag layout.
 */
public class GridBagHelper {

	/**
	 * Zero passed as a column count; this field is not final, so changing it changes every later
	 * addFilledRow.
	 */
	public static int REMAINING = 0;

	public static final int DEF_COL_SPACE = 6;
	public static final int DEF_ROW_SPACE = 6;
	public static final int DEF_INDENT = 18;

	public enum Anchor {
		TOP_LEFT, TOP, TOP_RIGHT, 
		LEFT, CENTER, RIGHT,
		BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT
		}
	public static final Anchor DEF_ANCHOR = Anchor.LEFT;

	public static final double DEF_FILL = 0;

	// Variables that affect your addCol calls...
	public int d_colSpace;
	public int d_rowSpace;
	public int d_indent;
	public Anchor d_anchor;
	public double d_hfill;
	public double d_vfill;

	private final Container d_panel;
	/**
	 * True until the first nextRow, so only the first row gets no top spacing.
	 */
	private boolean d_firstRowAdded = true;

	private int d_currRow;
	private int d_currCol;
	private int d_indentLevel;

	public GridBagHelper(Container panel, boolean setBorder, int colSpace, int rowSpace) {
		d_panel = panel;

		if (!(panel.getLayout() instanceof GridBagLayout)) {
			panel.setLayout(new GridBagLayout());
		}

		d_colSpace = colSpace;
		d_rowSpace = rowSpace;
		d_indent = DEF_INDENT;
		d_anchor = DEF_ANCHOR;
		d_vfill = DEF_FILL;
		d_hfill = DEF_FILL;
		d_currCol = 0;
		d_currRow = 0;
		d_indentLevel = 0;

		if (setBorder) addBorder();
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
		d_indentLevel++;
	}

	public void unindent() {
		d_indentLevel--;
	}

	/**
	 * Weight 1.0 makes the component stretch horizontally.
	 */
	public void addFilledRow(Object component) {
		addRow(component, 1.0, REMAINING);
	}

	public void addIdentRow(Object ...components) {
		indent(true);
		addRow(components);
		indent(false);
	}
	
	/**
	 * Arguments are a flat list: each Component or null starts a column and the non-component
	 * values after it are its constraints. Plain strings become labels first. Constraint values
	 * before the first component are skipped. Example: addRow("Name", field, 1.0) gives a label
	 * and a field filling horizontally.
	 */
	public void addRow(Object ...components) {
		// Wrap any plain strings with guiLabels and then add the components
		// to the row.
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof String) {
				// This rewrites the caller's varargs array in place.
				components[i] = new guiLabel((String) components[i]);
			}
		}
		
		// Now add the component and all arguments up to the next component...
		for (int i = 0; i < components.length;) {
			// A null counts as an empty column placeholder, not a constraint.
			if (components[i] != null && !(components[i] instanceof Component)) {
				++i;
				continue;
			} 
			Component comp = (Component) components[i];
			i = addCol(comp, components, i+1);
		}
		nextRow();
	}

	public void nextRow() {
		d_currRow++;
		d_firstRowAdded = false;
		d_currCol = 0;			
	}

	public void addCol(Component comp, Object ...constraints) {
		addCol(comp, constraints, 0);
	}

	public void addCol(String lbl, Object ...contraints) {
		addCol(new guiLabel(lbl), contraints);
	}

	// Returns the index just past the constraints consumed for this column,
	// so successive columns can be added from one shared argument array.
	public int addCol(Component comp, Object []constraints, int constraintBegin) {
		
		// Set default values for each of the column parameters...
		int left = d_indentLevel * d_indent;
		int top = d_firstRowAdded ? 0 : d_rowSpace;
		double hfill = d_hfill;
		double vfill = d_vfill;
		int numCols = 1;
		int numRows = 1;
		Anchor anchor = d_anchor;

		// Process each of the arguments passed in...
		int i;
		for (i = constraintBegin; i < constraints.length; i++) {
			Object mod = constraints[i];

			// Break if we've reached the start of the next component...
			if (mod instanceof Component || mod == null) break;
			
			// Extract the appropriate value...
			if (mod instanceof Anchor)        anchor = (Anchor) mod;
			else if (mod instanceof Double)   hfill = (Double) mod;
			else if (mod instanceof double[]) {
				hfill = ((double[]) mod)[0];
				vfill = ((double[]) mod)[1];
			}
			else if (mod instanceof Integer)  numCols = (Integer) mod;
			else if (mod instanceof int[])    {
				numCols = ((int[]) mod)[0];
				numRows = ((int[]) mod)[1];
			}
		}

		// Adjust if we're not the first row/col...
		int colLeft = d_currCol == 0 ? left : d_colSpace;

		// A null component only reserves cells, advancing the column by its span.
		if (comp == null) {
			d_currCol += numCols;
			return i;
		}
	    GridBagConstraints cons = new GridBagConstraints();
	    
	    // A nonzero weight in a direction also turns on fill in that direction.
	    if (hfill == 0 && vfill == 0) 
	    	cons.fill = GridBagConstraints.NONE;
	    else if (hfill == 0) 
	    	cons.fill = GridBagConstraints.VERTICAL;
	    else if (vfill == 0)
	    	cons.fill = GridBagConstraints.HORIZONTAL;
	    else
	    	cons.fill = GridBagConstraints.BOTH;
	    cons.weightx = hfill;
		cons.weighty = vfill;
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
	    return i;
	}
	    
	/**
	 * Adds glue at cell 99,99 to absorb extra space; call after all rows, and keep rows and
	 * columns under 99 so the glue stays outermost.
	 */
	public void finalizeRows() {
		GridBagUtil.addGlue(d_panel);
	}

	public void addBorder() {
		addBorder(12, 12, 12, 12);
	}

	/**
	 * Only JComponent containers can take a border; others are left unchanged.
	 */
	public void addBorder(int top, int left, int bottom, int right) {
		if (d_panel instanceof JComponent) {
			((JComponent) d_panel).setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
		}
	}
}
