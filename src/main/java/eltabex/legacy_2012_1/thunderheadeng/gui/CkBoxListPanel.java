/*
 * Shows a flat list of strings as check boxes inside a JTree with a hidden root, keeping each
 * item's checked state in a boolean array indexed by tree row. setItems builds the rows and resets
 * every state to unchecked. The mouse handler records the hover, press and release rows in panel
 * fields. A release on the row that was pressed toggles it, and the renderer reads the same fields
 * to draw rollover, pressed and checked looks. Each change of a row's state is published as an
 * EvtMessage through d_comm.touch.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

public class CkBoxListPanel extends guiPanel
{
	private static final long serialVersionUID = 4512186325580864763L;
	/**
	 * The one tree is shared by the constructor, the mouse handler and the renderer, so the row
	 * numbers each of them uses refer to the same layout.
	 */
	private final JTree d_tree = new JTree();
	/**
	 * Row under the pointer, or -1 when the pointer is over no row, which is what
	 * getRowForLocation returns.
	 */
	private int d_overRow;
	/**
	 * Row where button 1 went down; -1 while no press is in progress.
	 */
	private int d_mouseDown;
	private int d_mouseUp;
	/**
	 * Checked state per row. Its length equals the item count from the last setItems, and it
	 * starts empty, so before any setItems no row counts as valid.
	 */
	private boolean[] d_selected;
	
	//------------------------------------------------------------------------------------
	/** CheckBoxList ctor...
	 */
	public CkBoxListPanel()
	{
		// Binding Ctrl+A and Ctrl+C to a fresh key object that has no entry in the ActionMap
		// leaves these keystrokes with no action, replacing the tree's usual select-all and copy
		// handling.
		d_tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK),new Object());
		d_tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),new Object());

		d_overRow = -1;
		d_mouseDown = -1;
		d_mouseUp = -1;
		d_selected = new boolean[0];
		
		// With the root hidden and every item a direct child, row i is item i, which is what lets
		// d_selected be indexed by row.
		d_tree.setRootVisible(false);
		
		// The renderer is given the tree's background, so the check box cells blend into the tree.
		d_tree.setCellRenderer(new LayerCkRenderer(d_tree.getBackground()));
		
		final MouseHandler mouseLogic = new MouseHandler(d_tree);
	    d_tree.addMouseListener(mouseLogic);
	    d_tree.addMouseMotionListener(mouseLogic);
	        
	    JScrollPane jsp = new JScrollPane(d_tree);
	    // Preferred width of 115 with height 0 leaves the height to the surrounding layout.
	    jsp.setPreferredSize(new Dimension(115, 0));
	    
	    setLayout(new GridBagLayout());

	    // place the tree
	    GridBagUtil.add(this, jsp, 0,0, 1,1, 0,0,0,0, 1, 1.0, 1.0);
	}
	
	//------------------------------------------------------------------------------------
	public void setItems(Object[] items)
	{
		// Replacing the array drops all earlier checked states; no events are sent for this reset.
		d_selected = new boolean[items.length];		
		Arrays.fill(d_selected, false);

		Node root = new Node("root");
		
		for (Object obj : items)
		{
			// Only the toString text is kept, so two items with the same text still get separate
			// rows.
			root.add(new Node(obj.toString()));
		}
		d_tree.setModel(new DefaultTreeModel(root));
	}
	
	//------------------------------------------------------------------------------------
	public JTree getTree()
	{
		return d_tree;
	}
	
	//------------------------------------------------------------------------------------
	/**
	 * Convenience JavaBean property setter
	 */
	public void setSelectedAll(boolean flag)
	{
		// Fires one event per row whose state actually changes, so setting all to true when three
		// of five are already checked sends two events.
		for (int i=0;  i < d_selected.length;  i++)
			setSelected(i, flag);
	}
	
	//------------------------------------------------------------------------------------
	/**
	 * Convenience JavaBean property setter
	 */
	public void setSelected(int row, boolean flag)
	{
		// The row must lie in 0 to length-1; any other index fails on this array access before
		// toggleSelected's range check is reached.
		if (d_selected[row] != flag)
			toggleSelected(row);
	}
	
	//------------------------------------------------------------------------------------
	/** toggle the selected state of an item
	 * @param row - row to toggle
	 */
	private void toggleSelected(int row)
	{		
		// Out-of-range rows, such as -1 from a click on empty space, are silently ignored.
		if (0 <= row  &&  row < d_selected.length)
		{
			d_selected[row] = !d_selected[row];
			int type = d_selected[row] ? EvtMessage.TYPE_SELECTED : EvtMessage.TYPE_DESELECTED;
			// The event carries the new state and the row. A row that becomes checked sends
			// TYPE_SELECTED (0); one that becomes unchecked sends TYPE_DESELECTED (1).
			d_comm.touch(new EvtMessage(type, row));
		}
	}
	
	//------------------------------------------------------------------------------------
	/**
	 * Convenience JavaBean property getter
	 */
	public boolean isSelected(int row)
	{
		// Unlike setSelected, any index is accepted here, and out-of-range rows read as unchecked,
		// because the renderer may ask about any row.
		if (row >= 0  &&  d_selected.length > row)
			return d_selected[row];
	    return false;
	}
	
	//------------------------------------------------------------------------------------
	private static class Node extends DefaultMutableTreeNode
	{
		private static final long serialVersionUID = 5152471108485842346L;

		public Node()
		{
		}

		public Node(Object o)
		{
			super(o);
		}

		public Node(Object o, boolean allowChildren)
		{
			super(o, allowChildren);
		}
	}

	//------------------------------------------------------------------------------------
	private class MouseHandler implements MouseMotionListener, MouseListener
	{
		/** tree the mouse handler is attached to */
		private final JTree d_tree;

		//----------------------------------------------------------------------
		public MouseHandler(JTree tree)
		{
			d_tree = tree;
		}

		//-------------------------------------------------------------------------------
		/** track the current x,y location of the mouse to see which row we are on
		 * @param x
		 * @param y
		 */
		private void over(int x, int y)
		{
			// Repaints the whole tree so the old and new hover rows both redraw.
			d_overRow = d_tree.getRowForLocation(x, y);
			d_tree.repaint();
		}

		//----------------------------------------------------------------------
		// MouseMotionListener
		//----------------------------------------------------------------------
		
	    public void mouseDragged(MouseEvent e)
		{
			over(e.getX(), e.getY());
		}

		//-------------------------------------------------------------------------------
		public void mouseMoved(MouseEvent e)
		{
			over(e.getX(), e.getY());
		}

		//----------------------------------------------------------------------
		// MouseListener
		//----------------------------------------------------------------------
		
		public void mouseClicked(MouseEvent e)
		{
		}

		//-------------------------------------------------------------------------------
		public void mousePressed(MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				// Only button 1 starts a press. Clearing d_mouseUp marks the release as still
				// pending.
				d_mouseDown = d_tree.getRowForLocation(e.getX(), e.getY());
				d_mouseUp = -1;
				d_tree.repaint();
			}
		}

		//-------------------------------------------------------------------------------
		public void mouseReleased(MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				d_mouseUp = d_tree.getRowForLocation(e.getX(), e.getY());
				// A toggle happens only when the release lands on the same row as the press;
				// dragging off the row before releasing cancels it. For example, press on row 2
				// and release on row 3 and nothing changes.
				if (d_mouseUp >= 0  &&  d_mouseUp == d_mouseDown)
				{
					toggleSelected(d_mouseUp);
				}
				// Ends the press, so the renderer drops the pressed look even when no toggle
				// happened.
				d_mouseDown = -1;
				d_tree.repaint();
			}
		}

		//-------------------------------------------------------------------------------
		public void mouseEntered(MouseEvent e)
		{
		}

		//-------------------------------------------------------------------------------
		public void mouseExited(MouseEvent e)
		{
			// Recomputes the hover row from the exit point, so the rollover follows the pointer
			// out.
			over(e.getX(), e.getY());
		}
	}
	
	//-------------------------------------------------------------------------------
	/** inner class for rendering tree nodes
	 */
	private class LayerCkRenderer extends guiCheckBox implements TreeCellRenderer 
	{
		private static final long serialVersionUID = 2256570908673749505L;

		public LayerCkRenderer(Color bgColor)
		{
			super("");
			
			// The margin from getMargin is changed and set back, so only the left inset becomes 3.
			Insets margin = getMargin();
			margin.left = 3;
			setMargin(margin);
			setBackground(bgColor);
			setBorderPaintedFlat(true);
		}

		//-------------------------------------------------------------------------------
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			setText(value.toString());
			// One check box instance paints every row, so each of the four model flags is reset on
			// every call. Hover without a press shows rollover; hover over the pressed row shows
			// armed and pressed; a pressed row the pointer has left shows neither.
			getModel().setRollover(d_mouseDown != row  &&  d_overRow == row);
			getModel().setArmed(d_mouseDown == row  &&  d_overRow == row);
			getModel().setPressed(d_mouseDown == row  &&  d_overRow == row);
			// The check mark comes from the panel's array, not from the tree's own selection.
			getModel().setSelected(CkBoxListPanel.this.isSelected(row));
			return this;
		}
	}
	
	/**
	 * Payload passed to d_comm.touch for each state change.
	 */
	public static class EvtMessage
	{
		public static final int TYPE_SELECTED = 0;
		public static final int TYPE_DESELECTED = 1;
		
		public final int type;
		public final int row;
		
		public EvtMessage(int type, int row)
		{
			this.type = type;
			this.row = row;
		}
	}
}


//------------------------------------------------------------------------
//  end of CkBoxListPanel.java
//------------------------------------------------------------------------
