// Stand-in for the maker's thunderheadeng library (not available): AbstractDnDTree, a JTree whose
// nodes can be moved by drag and drop, the moves being checked and performed by its IDnDTreeModel.
package thunderheadeng.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import thunderheadeng.util.Pair;

/**
 * JTree that drags its selected nodes: translucent images of them follow the mouse, a line shows
 * where they would be inserted, and the selection shows the node they would be dropped into.
 * Hovering a second on a node's expand handle opens or closes it. The model decides where a drop is
 * allowed and performs it; afterwards the dropped nodes are selected under their new parent (or the
 * old selection comes back if nothing was dropped).
 */
public abstract class AbstractDnDTree extends JTree
{
	private static final long serialVersionUID = -6453938749789904326L;

	/** Unshown parent that lets renderer components paint off-screen. */
	private static final Container CONTAINER = new Container();

	private static final int ON_ICON = 0;
	private static final int ABOVE = 1;
	private static final int INSIDE = 2;
	private static final int BELOW = 3;

	private static final DataFlavor FLAVOR_OBJ_ARR = new DataFlavor(Object[].class, "Tree nodes");

	/** Images of dragged nodes are drawn at 80% opacity. */
	private static final Composite ALPHA_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .8f);

	private final Point d_mouseDown = new Point();

	private final Point d_mouseCurrent = new Point();

	private final List<RenderNode> d_renderNodes = new ArrayList<>();

	private final HoverTimer d_hover = new HoverTimer();

	private final DragSource d_dragSource = DragSource.getDefaultDragSource();

	private final DragSourceListener d_dragSourceListener = new DragSourceListener();

	// State of one drag, reset by dragDropEnd
	private IDnDTreeModel.IDragPacket d_dragPacket;
	private Object d_dropTarget;
	/** -1 drops into the target with no position; 0 or more is an index among its children. */
	private int d_dropIndex = -1;
	private boolean d_dropped;
	private TreePath d_lastPath;

	private boolean d_selectParentOnCollapse = true;

	public AbstractDnDTree(IDnDTreeModel model)
	{
		super(model);
		d_dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, new GestureListener());
		// Registers itself on this tree.
		new DropTarget(this, new DropListener());
		new MultiSelectHack();
	}

	/**
	 * @param select false to keep the selection unchanged when a node holding it is collapsed
	 *   (JTree moves it to the collapsed node)
	 */
	public void setSelectNodeOnCollapse(boolean select)
	{
		d_selectParentOnCollapse = select;
	}

	@Override
	public void collapsePath(TreePath path)
	{
		if (d_selectParentOnCollapse)
			super.collapsePath(path);
		else
		{
			// With no selection model the collapse cannot move the selection.
			TreeSelectionModel tsm = getSelectionModel();
			setSelectionModel(null);
			super.collapsePath(path);
			setSelectionModel(tsm);
		}
	}

	@Override
	public void collapseRow(int row)
	{
		if (d_selectParentOnCollapse)
			super.collapseRow(row);
		else
		{
			TreeSelectionModel tsm = getSelectionModel();
			setSelectionModel(null);
			super.collapseRow(row);
			setSelectionModel(tsm);
		}
	}

	/**
	 * The path at the point, found either on a node's label or on the expand handle of a node with
	 * children; the Boolean is true when found on the handle.
	 * @return the path and where it was found, or null if the point is on neither
	 */
	public Pair<TreePath, Boolean> getExtendedPathForLocationEx(int mx, int my)
	{
		TreePath closestPath = getClosestPathForLocation(mx, my);
		if (closestPath == null)
			return null;
		Rectangle labelBounds = getPathBounds(closestPath);
		if (labelBounds != null && labelBounds.contains(mx, my))
			return new Pair<TreePath, Boolean>(closestPath, false);
		if (getModel().isLeaf(closestPath.getLastPathComponent()))
			return null;
		if (getExpandedIconBounds(closestPath).contains(mx, my))
			return new Pair<TreePath, Boolean>(closestPath, true);
		return null;
	}

	private IDnDTreeModel getDnDModel()
	{
		return (IDnDTreeModel) getModel();
	}

	// ================================================================================
	// rendering
	// ================================================================================

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (!getDnDModel().isDragging())
			return;
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setComposite(ALPHA_COMPOSITE);
		int dx = d_mouseCurrent.x - d_mouseDown.x;
		int dy = d_mouseCurrent.y - d_mouseDown.y;
		for (RenderNode node : d_renderNodes)
			g2d.drawImage(node.nodeImg, node.bounds.x + dx, node.bounds.y + dy, this);
		// Line where the nodes would be inserted. During a drag the selection holds the drop
		// target's path.
		TreePath targetPath = getSelectionPath();
		if (d_dropIndex >= 0 && d_dropTarget != null && targetPath != null)
		{
			int childCount = getModel().getChildCount(d_dropTarget);
			int row;
			if (childCount == 0)
				row = getRowForPath(targetPath) + 1;
			else if (childCount <= d_dropIndex)
				row = getRowForPath(targetPath.pathByAddingChild(getModel().getChild(d_dropTarget, d_dropIndex - 1))) + 1;
			else
				row = getRowForPath(targetPath.pathByAddingChild(getModel().getChild(d_dropTarget, d_dropIndex)));
			Rectangle r = getRowBounds(Math.max(0, Math.min(row, getRowCount() - 1)));
			int y = r == null ? 0 : row >= getRowCount() ? r.y + r.height : r.y;
			g2d.setColor(getForeground() != null ? getForeground() : Color.BLACK);
			g2d.drawLine(0, y, getWidth(), y);
		}
		if (d_hover.isRunning() && d_lastPath != null)
		{
			g2d.setColor(Color.RED);
			g2d.draw(getExpandedIconBounds(d_lastPath));
		}
		g2d.dispose();
	}

	/** Packs the selected paths, in row order, and images of those near the visible area. */
	private IDnDTreeModel.IDragPacket prepareDragPacket()
	{
		TreePath[] selPaths = getSelectionPaths();
		Arrays.sort(selPaths, (a, b) -> getRowForPath(a) - getRowForPath(b));
		TreeCellRenderer cr = getCellRenderer();
		Rectangle vis = getVisibleRect();
		// Only rows within a screen height of the view get images.
		int minY = Math.max(0, vis.y - vis.height);
		int maxY = vis.y + vis.height * 2;
		for (TreePath path : selPaths)
		{
			Rectangle bounds = getPathBounds(path);
			if (bounds != null && bounds.y < maxY && bounds.y + bounds.height > minY)
			{
				Component comp = cr.getTreeCellRendererComponent(this, path.getLastPathComponent(), false,
					false, getModel().isLeaf(path.getLastPathComponent()), 0, false);
				d_renderNodes.add(new RenderNode(comp, bounds));
			}
		}
		return getDnDModel().preparePacket(Arrays.asList(selPaths));
	}

	/** Bounds of the expand handle of the path's node (empty if the path is not shown). */
	private Rectangle getExpandedIconBounds(TreePath path)
	{
		Rectangle pathBnds = getPathBounds(path);
		if (pathBnds == null || !(getUI() instanceof BasicTreeUI) || ((BasicTreeUI) getUI()).getExpandedIcon() == null)
			return new Rectangle();
		BasicTreeUI ui = (BasicTreeUI) getUI();
		int wid = ui.getExpandedIcon().getIconWidth() + 1;
		int ht = ui.getExpandedIcon().getIconHeight() + 1;
		// The handle sits one child indent left of the node's label, centred on the row.
		int x = pathBnds.x - ui.getRightChildIndent() - wid / 2 + 1;
		int y = pathBnds.y + (pathBnds.height - ht) / 2;
		return new Rectangle(x, y, wid, ht);
	}

	/** Where the point is relative to the path's row: on its handle, or in its top, middle or bottom third. */
	private int getCursorPos(TreePath anchorPath, Point pt)
	{
		Rectangle nodeRect = getPathBounds(anchorPath);
		if (getExpandedIconBounds(anchorPath).contains(pt))
			return ON_ICON;
		if (nodeRect.y + nodeRect.height / 3 > pt.y)
			return ABOVE;
		if (nodeRect.y + 2 * (nodeRect.height / 3) < pt.y)
			return BELOW;
		return INSIDE;
	}

	// ================================================================================
	// drag source
	// ================================================================================

	private class GestureListener implements DragGestureListener
	{
		@Override
		public void dragGestureRecognized(DragGestureEvent dge)
		{
			TreePath[] selPaths = getSelectionPaths();
			if (selPaths == null || selPaths.length == 0)
				return;
			d_mouseDown.setLocation(dge.getDragOrigin());
			d_mouseCurrent.setLocation(dge.getDragOrigin());
			TreePath hitPath = getPathForLocation(d_mouseDown.x, d_mouseDown.y);
			// A drag starts only from a selected row, so it never drags a stale selection.
			if (hitPath == null || !isPathSelected(hitPath))
				return;
			Object[] objs = new Object[selPaths.length];
			for (int i = 0; i < objs.length; i++)
				objs[i] = selPaths[i].getLastPathComponent();
			d_dragSource.startDrag(dge, DragSource.DefaultMoveDrop, new TransferAdapter(objs), d_dragSourceListener);
			// From here on the selection shows the drop target, not the dragged nodes.
			d_dragPacket = prepareDragPacket();
			getDnDModel().setDragging(true);
			clearSelection();
		}
	}

	private class DragSourceListener extends DragSourceAdapter
	{
		@Override
		public void dragOver(DragSourceDragEvent dsde)
		{
			if (d_lastPath == null || d_lastPath.getPathCount() < 2)
				return;
			Object obj = d_lastPath.getLastPathComponent();
			Object parent = d_lastPath.getParentPath().getLastPathComponent();
			DragSourceContext ctx = dsde.getDragSourceContext();
			// A leaf that takes no drops only allows insertion before or after it.
			if (getModel().isLeaf(obj) && !getDnDModel().isLeafDroppable(obj))
				dragOverLeaf(ctx, parent, obj);
			else
				dragOverNonLeaf(ctx, parent, obj);
			autoscroll(d_mouseCurrent);
			repaint();
		}

		@Override
		public void dragExit(DragSourceEvent dse)
		{
			dse.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
		}

		@Override
		public void dragDropEnd(DragSourceDropEvent dsde)
		{
			endDrag();
		}
	}

	/** Over a leaf: the upper half inserts before it, the lower half after it, in its parent. */
	private void dragOverLeaf(DragSourceContext ctx, Object parent, Object target)
	{
		Rectangle targetBounds = getPathBounds(d_lastPath);
		if (getDnDModel().canDrop(d_dragPacket, parent))
		{
			d_dropTarget = parent;
			d_dropIndex = getModel().getIndexOfChild(parent, target);
			if (d_mouseCurrent.y > targetBounds.y + targetBounds.height / 2)
				d_dropIndex++;
			setSelectionPath(d_lastPath.getParentPath());
			ctx.setCursor(DragSource.DefaultMoveDrop);
		}
		else
		{
			d_dropTarget = null;
			d_dropIndex = -1;
			clearSelection();
			ctx.setCursor(DragSource.DefaultMoveNoDrop);
		}
	}

	/**
	 * Over a node that can hold others: its handle (hovering toggles it) or middle drops into it;
	 * its top inserts before it; its bottom inserts as its first child if it is expanded, else
	 * after it.
	 */
	private void dragOverNonLeaf(DragSourceContext ctx, Object parent, Object target)
	{
		int cPos = getCursorPos(d_lastPath, d_mouseCurrent);
		TreePath selectPath;
		if (cPos == ON_ICON)
			d_hover.start();
		else
			d_hover.stop();
		switch (cPos)
		{
			case ABOVE:
				d_dropTarget = parent;
				d_dropIndex = getModel().getIndexOfChild(parent, target);
				selectPath = d_lastPath.getParentPath();
				break;
			case BELOW:
				if (isExpanded(d_lastPath))
				{
					d_dropTarget = target;
					d_dropIndex = 0;
					selectPath = d_lastPath;
				}
				else
				{
					d_dropTarget = parent;
					d_dropIndex = getModel().getIndexOfChild(parent, target) + 1;
					selectPath = d_lastPath.getParentPath();
				}
				break;
			default:
				d_dropTarget = target;
				d_dropIndex = -1;
				selectPath = d_lastPath;
				break;
		}
		if (getDnDModel().canDrop(d_dragPacket, d_dropTarget))
		{
			setSelectionPath(selectPath);
			ctx.setCursor(DragSource.DefaultMoveDrop);
		}
		else
		{
			clearSelection();
			d_dropTarget = null;
			d_dropIndex = -1;
			ctx.setCursor(DragSource.DefaultMoveNoDrop);
		}
	}

	/**
	 * Resets the drag state, then selects the dropped nodes under the drop target, or the dragged
	 * paths again if nothing was dropped.
	 */
	private void endDrag()
	{
		IDnDTreeModel.IDragPacket packet = d_dragPacket;
		Object dropTarget = d_dropTarget;
		TreePath lastPath = d_lastPath;
		boolean committed = d_dropped;
		d_renderNodes.clear();
		d_dragPacket = null;
		d_dropTarget = null;
		d_dropIndex = -1;
		d_dropped = false;
		d_lastPath = null;
		d_hover.stop();
		clearSelection();
		getDnDModel().setDragging(false);
		if (packet == null)
			return;
		List<? extends TreePath> selPaths;
		if (!committed)
			selPaths = packet.getSelectedPaths();
		else if (lastPath != null && dropTarget != null)
		{
			// The drop target lies on the last path hovered (it is its node or its parent), so its
			// path is that path's prefix up to it; each dropped node goes under it.
			Deque<Object> nodes = new ArrayDeque<Object>();
			for (int m = 0; m < lastPath.getPathCount(); m++)
			{
				Object comp = lastPath.getPathComponent(m);
				if (comp == dropTarget)
					break;
				nodes.addLast(comp);
			}
			nodes.addLast(dropTarget);
			List<TreePath> newPaths = new ArrayList<TreePath>();
			for (TreePath path : packet.getSelectedPaths())
			{
				nodes.addLast(path.getLastPathComponent());
				newPaths.add(new TreePath(nodes.toArray()));
				nodes.removeLast();
			}
			selPaths = newPaths;
		}
		else
			selPaths = Collections.<TreePath>emptyList();
		setSelectionPaths(selPaths.toArray(new TreePath[selPaths.size()]));
		repaint();
	}

	// ================================================================================
	// drop target
	// ================================================================================

	private class DropListener extends DropTargetAdapter
	{
		@Override
		public void dragOver(DropTargetDragEvent dtde)
		{
			d_mouseCurrent.setLocation(dtde.getLocation());
			TreePath currentPath = getClosestPathForLocation(d_mouseCurrent.x, d_mouseCurrent.y);
			// The same node keeps its path object, so the hover timer is not restarted.
			if (currentPath != null && (d_lastPath == null
				|| currentPath.getLastPathComponent() != d_lastPath.getLastPathComponent()))
			{
				d_lastPath = currentPath;
				d_hover.stop();
			}
		}

		@Override
		public void drop(DropTargetDropEvent dtde)
		{
			d_hover.stop();
			if (d_dragPacket == null || d_dropTarget == null || !getDnDModel().canDrop(d_dragPacket, d_dropTarget))
			{
				dtde.rejectDrop();
				return;
			}
			dtde.acceptDrop(DnDConstants.ACTION_MOVE);
			if (d_dropIndex >= 0)
				getDnDModel().drop(d_dragPacket, d_dropTarget, d_dropIndex);
			else
				getDnDModel().drop(d_dragPacket, d_dropTarget);
			d_dropped = true;
			dtde.dropComplete(true);
		}
	}

	/** Scrolls one row up near the top of the tree, else one row down. */
	private void autoscroll(Point pt)
	{
		int row = getClosestRowForLocation(pt.x, pt.y);
		if (row <= 0 || row >= getRowCount())
			return;
		Rectangle vis = getVisibleRect();
		if (pt.y <= vis.y + 12)
			scrollRowToVisible(row - 1);
		else if (pt.y >= vis.y + vis.height - 12)
			scrollRowToVisible(row + 1);
	}

	// ================================================================================
	// helpers
	// ================================================================================

	/** Image of a node's renderer, drawn under the mouse during a drag. */
	private static class RenderNode
	{
		final Image nodeImg;

		final Rectangle bounds;

		RenderNode(Component stamp, Rectangle bounds)
		{
			int wid = Math.max(1, stamp.getPreferredSize().width);
			int ht = Math.max(1, stamp.getPreferredSize().height);
			nodeImg = new BufferedImage(wid, ht, BufferedImage.TYPE_INT_ARGB);
			Graphics g = nodeImg.getGraphics();
			SwingUtilities.paintComponent(g, stamp, CONTAINER, 0, 0, wid, ht);
			g.dispose();
			this.bounds = bounds;
		}
	}

	/** Carries the dragged nodes; the drop itself uses the drag packet. */
	private static class TransferAdapter implements Transferable
	{
		private final Object[] d_objs;

		TransferAdapter(Object[] objs)
		{
			d_objs = objs;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { FLAVOR_OBJ_ARR };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return FLAVOR_OBJ_ARR.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor)
		{
			return d_objs;
		}
	}

	/**
	 * One-shot timer: after a second on a node's expand handle, the node is expanded or collapsed.
	 * Further drag events over the handle do not restart it.
	 */
	private class HoverTimer extends Timer
	{
		private static final long serialVersionUID = 8772719953158351347L;

		HoverTimer()
		{
			super(1000, null);
			setRepeats(false);
			addActionListener(e -> {
				if (d_lastPath == null)
					return;
				if (isExpanded(d_lastPath))
					collapsePath(d_lastPath);
				else
					expandPath(d_lastPath);
			});
		}

		@Override
		public void start()
		{
			if (!isRunning())
				super.start();
		}
	}

	/**
	 * Runs before the tree's own mouse listeners and consumes a plain left press on a selected
	 * node, so pressing to drag a multiple selection does not first reduce it to one node.
	 */
	private class MultiSelectHack extends MouseAdapter
	{
		MultiSelectHack()
		{
			MouseListener[] listeners = getMouseListeners();
			for (MouseListener l : listeners)
				removeMouseListener(l);
			addMouseListener(this);
			for (MouseListener l : listeners)
				addMouseListener(l);
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1 || e.isControlDown() || e.isShiftDown())
				return;
			TreePath clickedPath = getPathForLocation(e.getX(), e.getY());
			if (clickedPath != null && getSelectionCount() > 1 && isPathSelected(clickedPath))
				e.consume();
		}
	}
}
