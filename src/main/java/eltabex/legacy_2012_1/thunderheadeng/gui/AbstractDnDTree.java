/*
 * A Swing tree that lets the user move selected nodes by dragging them, drawing translucent images
 * of the dragged rows plus a drop marker, and handing the move itself to an IDnDTreeModel. The
 * tree is its own gesture, drop-side and source-side listener: dragGestureRecognized builds the
 * packet, the drop-side dragOver records the cursor and the row under it, and the source-side
 * dragOver turns that into a drop target and index. drop commits through the model, and
 * dragDropEnd resets the drag state and rebuilds the selection. During a drag the selection model
 * is reused to show the current drop target, and a one-second timer expands or collapses a node
 * whose expansion icon is hovered.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public abstract class AbstractDnDTree 
	extends JTree 
	implements DragGestureListener, DropTargetListener, DragSourceListener {
	
	private static final long serialVersionUID = -6453938749789904326L;
	
	// ================================================================================
	// vars
	// ================================================================================
	
    private static final Container CONTAINER = new Container();
	/**
	 * One rectangle shared by every instance and reused by getExpandedIconBounds, so a caller that
	 * keeps the result sees it change on the next call.
	 */
	private static final Rectangle ICON_BOUNDS=new Rectangle();
	/**
	 * Cursor zones within a node's row as returned by getCursorPos: on the expansion icon, the top
	 * third, the middle third, or the bottom third.
	 */
	private static final int ON_ICON=0;
	private static final int ABOVE=1;
	private static final int INSIDE=2;
	private static final int BELOW=3;
	/**
	 * The only flavor offered; its data is the array of dragged node objects.
	 */
	private static final DataFlavor FLAVOR_OBJ_ARR=new DataFlavor(Object[].class,"Objects in EltaBex's Tree");
	private static final DataFlavor[] FLAVORS=new DataFlavor[] { FLAVOR_OBJ_ARR };
    /**
     * Alpha of 0.8 used for the dragged row images and the drop line while a drag is in progress.
     */
    private final Composite ALPHA_COMPOSITE=AlphaComposite.getInstance(AlphaComposite.SRC_OVER,.8f);
    /**
     * Press point of the drag; the offset of d_mouseCurrent from it shifts every row image in
     * paintComponent.
     */
    private final Point d_mouseDown;
	private final Point d_mouseCurrent;
	/**
	 * Row images built by prepareDragPacket at drag start and cleared in dragDropEnd.
	 */
	private final List d_renderNodes;
	private final Timer d_hover;
	
	// dnd/interaction members
	private boolean d_hoverFeedback;
	/**
	 * Lets HoverTimer.restart run once per hover; restart clears it and sets d_hoverFeedback, and
	 * stop sets it again and clears the feedback.
	 */
	private boolean d_canHover;
	/**
	 * The model's packet for the current drag; null outside a drag.
	 */
	private IDnDTreeModel.IDragPacket d_dragPacket;
	/**
	 * Node that a drop would go into, or null when the cursor is over no valid target.
	 */
	private Object d_dropTarget;
	/**
	 * Child position for the drop inside d_dropTarget, or -1 to drop into the target without a
	 * position.
	 */
	private int d_dropIndex;
	/**
	 * Set only by a drop the model accepted; dragDropEnd reads it to choose how to restore the
	 * selection.
	 */
	private boolean d_dropped;
	
    private final DragSource d_dragSource;
	private final Comparator d_sorter;
	/**
	 * Path of the row closest to the cursor during a drag, kept by the drop-side dragOver and read
	 * by the source-side handlers and the hover timer.
	 */
	private TreePath d_lastPath;
    /**
     * When false, collapsing a node does not move the selection to the collapsed node.
     */
    private boolean d_selectParentOnCollapse = true;
    
	// ================================================================================
	// ctor
	// ================================================================================
	
	public AbstractDnDTree(IDnDTreeModel model) {
		// The model must be an IDnDTreeModel, since getDnDModel casts it.
		super(model);
		d_mouseDown=new Point();
		d_mouseCurrent=new Point();
		d_renderNodes=new ArrayList();
		d_lastPath=null;
		d_dropTarget=null;
		d_dropIndex=-1;
		d_dropped=false;
		d_canHover=true;
		
		d_sorter=new PathSorter();
		d_dragSource=DragSource.getDefaultDragSource();
        // Drags are recognized for move only, and this tree receives the gestures.
        d_dragSource.createDefaultDragGestureRecognizer(
            this,DnDConstants.ACTION_MOVE,this);
		
        // Constructing the DropTarget with this component attaches it as the tree's drop target,
        // with the tree as its listener.
        new DropTarget(this,this); // self registers
		
		d_hover=new HoverTimer();
		// Created after super(model) so the UI's mouse listeners already exist and can be placed
		// after the multi-select listener; listeners added after construction are not moved.
		new MultiSelectHack(this);
	}
    
    public void setSelectNodeOnCollapse(boolean select) {
        d_selectParentOnCollapse = select;
    }
    
    public boolean selectNodeOnCollapse() {
        return d_selectParentOnCollapse;
    }
    
    /**
     * With selection-on-collapse off, the selection model is swapped out for the collapse and put
     * back afterwards, so the collapse cannot change the selection.
     */
    public void collapsePath(TreePath path) {
        if(d_selectParentOnCollapse)
            super.collapsePath(path);
        else {
            TreeSelectionModel tsm = getSelectionModel();
            setSelectionModel(null);
            super.collapsePath(path);
            setSelectionModel(tsm);
        }
    }
    
    /**
     * Same swap as collapsePath, for collapses by row.
     */
    public void collapseRow(int row) {
        if(d_selectParentOnCollapse)
            super.collapseRow(row);
        else {
            TreeSelectionModel tsm = getSelectionModel();
            setSelectionModel(null);
            super.collapseRow(row);
            setSelectionModel(tsm);
        }
    }
    
	// ================================================================================
	// rendering
	// ================================================================================
	
	// TODO: not thread safe (renderNodes), but neither is whole class really
	public void paintComponent(Graphics g) {
		// Overlays are drawn only while the model reports a drag in progress.
		super.paintComponent(g);
		if(!getDnDModel().isDragging()) { 
			return;
		}		
		// init
		Graphics2D g2d=(Graphics2D)g;
		Composite old=g2d.getComposite();
		g2d.setComposite(ALPHA_COMPOSITE);
        // render the stamps
		int dx=d_mouseCurrent.x-d_mouseDown.x;
		// Each image is drawn at its original row position moved by the cursor's travel; a press
		// at (10,40) and cursor at (30,100) shift every image by (20,60).
		int dy=d_mouseCurrent.y-d_mouseDown.y;
		for(int i=0;i<d_renderNodes.size();i++) {
			Image compImg=((RenderNode)d_renderNodes.get(i)).nodeImg;
			Rectangle visRect=((RenderNode)d_renderNodes.get(i)).bounds;
			g2d.drawImage(compImg,visRect.x+dx,visRect.y+dy,this);
		}
		// draw line above drop target(if any)
		if(d_dropIndex>=0) {
			// During a drag the selected path is the drop target's path, set by dragOverLeaf or
			// dragOverNonLeaf.
			TreePath targetPath=getSelectionModel().getSelectionPath();
			int childCount=getModel().getChildCount(d_dropTarget);
			int row;
			// Without children the line goes under the target row itself; an index past the last
			// child puts it under the last child; otherwise it goes above the child now at that
			// index.
			if(childCount==0) {
				row=getRowForPath(targetPath)+1;
			} else if(childCount<=d_dropIndex) {
				// For a target with 3 children and index 3, child 2 is used and the line goes one
				// row below it.
				Object child=getModel().getChild(d_dropTarget,d_dropIndex-1);
				TreePath path=targetPath.pathByAddingChild(child);
				row=getRowForPath(path)+1;
			} else {
				Object child=getModel().getChild(d_dropTarget,d_dropIndex);
				TreePath path=targetPath.pathByAddingChild(child);
				row=getRowForPath(path);
			}
			// Assumes a fixed row height; row 5 at height 18 gives a line at y=90.
			int y=row*getRowHeight();
			g.setColor(Color.BLACK);
			g.drawLine(0,y,getWidth(),y);
		}
		// Red outline around the hovered expansion icon while the hover timer is armed.
		if(d_hoverFeedback) {
			g.setColor(Color.RED);
			g2d.draw(getExpandedIconBounds(d_lastPath));
		}
		// cleanup
		g2d.setComposite(old);
		return;
	}
	
	// ================================================================================
	// util
	// ================================================================================
	
	public IDnDTreeModel getDnDModel() {
		return (IDnDTreeModel)getModel();
	}
	
	// this is slow
	protected IDnDTreeModel.IDragPacket prepareDragPacket() {
		// Selected paths are sorted into row order, so packet and images follow the on-screen
		// order.
		TreeSelectionModel selModel = getSelectionModel();
		TreePath[] selPaths=selModel.getSelectionPaths();
		Arrays.sort(selPaths,d_sorter);

        TreeCellRenderer cr=this.getCellRenderer();
		Rectangle treeVisRect=getVisibleRect();
		// Only rows within one viewport height above or below the visible area get images; a view
		// at y=300, height 200 gives a band from 100 to 700.
		int minY=Math.max(0,treeVisRect.y-treeVisRect.height);
		int maxY=treeVisRect.y+treeVisRect.height*2;
		// The list is backed by the sorted array, so the model receives the paths in row order.
		List<TreePath> paths=Arrays.asList(selPaths);
		for(int i = 0; i < selPaths.length; i++) {
			Rectangle visRect = getPathBounds(selPaths[i]);
            if(visRect != null) {
                int pathMinY = visRect.y;
                int pathMaxY = visRect.y+visRect.height;
                // A row is kept if it overlaps the band at all, for example y=690 with height 20.
                if((pathMinY < maxY) &&
                        (pathMaxY > minY)) {
                    // Each row is rendered as unselected, collapsed, non-leaf, without focus, and
                    // with row 0.
                    Component comp = cr.getTreeCellRendererComponent(this,selPaths[i].getLastPathComponent(),false,false,false,0,false);
                    d_renderNodes.add(new RenderNode(comp,visRect));
                }
            }
		}
		return getDnDModel().preparePacket(paths);
	}
	
	/*===============================================================================
	 | BEGIN BasicTreeUI helpers
	 =============================================================================*/

	public Rectangle getExpandedIconBounds(TreePath path) {
		// Only works with a BasicTreeUI or subclass, because of the cast.
		BasicTreeUI ui=(BasicTreeUI)getUI();
		Rectangle pathBnds=getPathBounds(path);
		// A path with no bounds, such as a hidden one, gets an empty rectangle that contains no
		// point.
		if(pathBnds==null) {
			ICON_BOUNDS.setBounds(0,0,0,0);
			return ICON_BOUNDS;
		}
		// A 9x9 icon gives a 10x10 box; at label x=60 with right indent 11 it starts at
		// 60-11-5+1=45, and its top is the label top plus 3.
		int wid=ui.getExpandedIcon().getIconWidth()+1;
		int ht=ui.getExpandedIcon().getIconHeight()+1; // +1 for borders
		int x=pathBnds.x-ui.getRightChildIndent()-wid/2+1;
		int y=pathBnds.y+ht/2-2;
		ICON_BOUNDS.setBounds(x,y,wid,ht);
		return ICON_BOUNDS;
	}
	
	/**
	 * Find cursor pos relative to anchor path.
	 */
	private int getCursorPos(TreePath anchorPath,Point pt) {
		// The icon test comes first, so a point on the icon is ON_ICON whatever its height in the
		// row.
		Rectangle nodeRect=getPathBounds(anchorPath);
		// Rows split by integer thirds; at height 18 and top 100, y below 106 is ABOVE, y above
		// 112 is BELOW, and 106 to 112 is INSIDE.
		if(getExpandedIconBounds(anchorPath).contains(pt)) {
			return ON_ICON;
		} else if(nodeRect.y+(nodeRect.height/3) > pt.y) {
			return ABOVE;
		} else if(nodeRect.y+2*(nodeRect.height/3) < pt.y) {
			return BELOW;
		} else {
			return INSIDE;
		}
	}
	
	/**
	 * Get the closest path to a position outside the current viewable min/max bounds.
	 */
	public TreePath getExtendedPathForLocation(int mx,int my) {
		// The closest path is accepted only if the point is on its label, or, for a non-leaf, on
		// its expansion icon; anywhere else gives null.
		TreePath closestPath=getClosestPathForLocation(mx,my);
		Rectangle labelBounds=getPathBounds(closestPath);
		if(labelBounds.contains(mx,my)) {
			return closestPath;
		}
		if(getModel().isLeaf(closestPath.getLastPathComponent())) {
			return null;
		}
		Rectangle expansionBounds=getExpandedIconBounds(closestPath);
		if(expansionBounds.contains(mx,my)) {
			return closestPath;
		}
		return null;
	}
	
	/**
	 * Get the closest path to a position outside the current viewable min/max bounds.
	 * Also return whether or not the return path was found off the label or from a node's
	 * icon.
	 */
	public Pair<TreePath,Boolean> getExtendedPathForLocationEx(int mx,int my) {
		// As getExtendedPathForLocation, but the Boolean is true when the match came from the
		// expansion icon and false when it came from the label.
		TreePath closestPath=getClosestPathForLocation(mx,my);
		Rectangle labelBounds=getPathBounds(closestPath);
		if(labelBounds.contains(mx,my)) {
			return new Pair<TreePath,Boolean>(closestPath,false);
		}
		if(getModel().isLeaf(closestPath.getLastPathComponent())) {
			return null;
		}
		Rectangle expansionBounds=getExpandedIconBounds(closestPath);
		if(expansionBounds.contains(mx,my)) {
			// Reached only for non-leaf nodes, since leaves return null above.
			return new Pair<TreePath,Boolean>(closestPath,true);
		}
		return null;
	}
	
	public boolean isOverExpansionIcon(TreePath path,int mx,int my) {
		Rectangle expansionBounds=getExpandedIconBounds(path);
		return expansionBounds.contains(mx, my);
	}
	
	/*===============================================================================
	 | END BasicTreeUI helpers
	 =============================================================================*/
	
	protected boolean isOwnParent(List selPaths,TreePath targetPath) {
		// True when any selected path is an ancestor of the target, meaning the target is inside a
		// dragged subtree.
		for(int i=0;i<selPaths.size();i++) {
			if(((TreePath)selPaths.get(i)).isDescendant(targetPath)) {
				return true;
			}
		}
		return false;
	}
	
	// ================================================================================
	// DragGestureListener
	// ================================================================================
	
	public void dragGestureRecognized(DragGestureEvent dge) {
		TreeSelectionModel selModel = getSelectionModel();
		TreePath[] selPaths=selModel.getSelectionPaths();
		// Nothing is dragged without a selection.
		if(selPaths==null || selPaths.length==0) {
			return;
		}
		d_mouseDown.setLocation(dge.getDragOrigin());
		d_mouseCurrent.setLocation(dge.getDragOrigin());
		// The drag starts only when the press lands on a selected row's label; a press elsewhere
		// leaves the gesture unused.
		TreePath hitPath=getPathForLocation(d_mouseDown.x,d_mouseDown.y);
		if(hitPath!=null && getSelectionModel().isPathSelected(hitPath)) {
			// The transfer data holds the node objects, not their paths.
			Object[] objs=new Object[selPaths.length];
			for(int i=0;i<objs.length;i++) {
				objs[i]=selPaths[i].getLastPathComponent();
			}
			Cursor csr=selectCursor(dge.getDragAction());
			Transferable xfer=new TransferAdapter(objs);
			d_dragSource.startDrag(dge,csr,xfer,this);
			// The packet is built before the selection is cleared, since prepareDragPacket reads
			// the selection.
			d_dragPacket=prepareDragPacket();
			getDnDModel().setDragging(true);
			// The emptied selection is then used to mark the drop target during the drag.
			getSelectionModel().clearSelection();
		}
	}
	
	/* select the appropriate cursor */
	private Cursor selectCursor(int action) {
		// ACTION_MOVE is the only action with its own cursor; any other gets the default cursor.
		switch(action) {
			case DnDConstants.ACTION_MOVE:
				return DragSource.DefaultMoveDrop;
			default:
				return Cursor.getDefaultCursor();
		}
	}
	
	// ================================================================================
	// DropTargetListener
	// ================================================================================
	
	public void dragEnter(DropTargetDragEvent dtde) {}
	public void dragOver(DropTargetDragEvent dtde) {
		// Only records where the cursor is; the drop target is chosen in the source-side dragOver.
		d_mouseCurrent.setLocation(dtde.getLocation());
		TreePath currentPath=getClosestPathForLocation(d_mouseCurrent.x,d_mouseCurrent.y);
		// d_lastPath changes only when a different node is under the cursor, so a new path for the
		// same node does not replace it.
		if(d_lastPath==null || currentPath.getLastPathComponent()!=d_lastPath.getLastPathComponent()) {
			d_lastPath=currentPath;
		}
	}
	public void dropActionChanged(DropTargetDragEvent dtde) {}
	public void dragExit(DropTargetEvent dte) {}
	/**
	 * A drop the model rejects returns early, leaving d_dropped false so dragDropEnd restores the
	 * original selection.
	 */
	public void drop(DropTargetDropEvent dtde) {
		// check ability to drop
		if(!getDnDModel().canDrop(d_dragPacket,d_dropTarget)) {
			return;
		}
		// Stops any pending expand or collapse and its outline.
		d_hover.stop();
		// A non-negative index means an insert at that child position; otherwise the packet is
		// dropped into the target.
		if(d_dropIndex>=0) {
			getDnDModel().drop(d_dragPacket,d_dropTarget,d_dropIndex);
		} else {
			getDnDModel().drop(d_dragPacket,d_dropTarget);
		}
		d_dropped=true;
	}
	
	// ================================================================================
	// DragSourceListener
	// ================================================================================
	
	public void dragEnter(DragSourceDragEvent dsde) {}
	/**
	 * Runs on every cursor move of the drag and leaves the target, index, selection and cursor in
	 * step for drop and paintComponent.
	 */
	public void dragOver(DragSourceDragEvent dsde) {
		// Assumes dragOver on the drop side has already set d_lastPath. Over the root, which has
		// no parent (path count of 1), parent is null.
		Object obj=d_lastPath.getLastPathComponent();
		// the parent is the second to last component of the last path
		Object parent=d_lastPath.getPathCount()>1 ? d_lastPath.getPath()[ d_lastPath.getPathCount()-2 ] : null;
		DragSourceContext ctx=dsde.getDragSourceContext();
		// A leaf that the model marks droppable is treated as a container and handled like a
		// non-leaf.
		if(getModel().isLeaf(obj) && !getDnDModel().isLeafDroppable(obj)) {
			dragOverLeaf(ctx,parent,obj,d_mouseCurrent.x,d_mouseCurrent.y);
		} else {
			dragOverNonLeaf(ctx,parent,obj,d_mouseCurrent.x,d_mouseCurrent.y);
		}
		// Repaint follows each move so the row images and drop line track the cursor.
		autoscroll(d_mouseCurrent);
		repaint();
	}
	
	/**
	 * Decide cursor for drag over mouse for leaf nodes.
	 */
	private void dragOverLeaf(DragSourceContext ctx,Object parent,Object target,int x,int y) {
		// A leaf can only get a sibling, so the drop goes into its parent.
		boolean canDrop=getDnDModel().canDrop(d_dragPacket,parent);
		Rectangle targetBounds=getPathBounds(d_lastPath);
		// At top 100 and height 20, y=105 inserts before the leaf and y=115 after it.
		boolean isBelow=d_mouseCurrent.y>targetBounds.y+targetBounds.height/2;
		if(canDrop) {
			d_dropTarget=parent;
			d_dropIndex=getModel().getIndexOfChild(parent,target);
			if(isBelow) {
				d_dropIndex++;
			}
			// Selecting the parent makes paintComponent draw the line relative to it.
			getSelectionModel().setSelectionPath(d_lastPath.getParentPath());
			ctx.setCursor(DragSource.DefaultMoveDrop);
		} else {
			// Clearing target and index also removes the drop line.
			d_dropTarget=null;
			d_dropIndex=-1;
			getSelectionModel().clearSelection();
			ctx.setCursor(DragSource.DefaultMoveNoDrop);
		}
	}
	
	/**
	 * Decide cursor for drag over mouse for non-leaf nodes.
	 */
	private void dragOverNonLeaf(DragSourceContext ctx,Object parent,Object target,int x,int y) {
		// The zone decides between dropping into this node and beside it; only BELOW differs
		// between expanded and collapsed nodes.
		int cPos=getCursorPos(d_lastPath,d_mouseCurrent);
		TreePath selectPath;
		if(isExpanded(d_lastPath)) {
			switch(cPos) {
				// On the icon the drop goes into the node and the hover timer is armed to toggle
				// its expansion.
				case ON_ICON:
					d_dropTarget=target;
					d_dropIndex=-1;
					selectPath=d_lastPath;
					if(!d_hover.isRunning()) {
						d_hover.restart();
					}
					break;
				case ABOVE:
					d_dropTarget=parent;
					d_dropIndex=getModel().getIndexOfChild(parent,target);
					selectPath=d_lastPath.getParentPath();
					d_hover.stop();
					break;
				case INSIDE:
					d_dropTarget=target;
					d_dropIndex=-1;
					selectPath=d_lastPath;
					d_hover.stop();
					break;
				// Below an expanded node the drop becomes its first child, just above its first
				// visible child.
				case BELOW:
					d_dropTarget=target;
					d_dropIndex=0;
					selectPath=d_lastPath;
					d_hover.stop();
					break;
				default:
					selectPath=null;
					assert(false);
					break;
			}
		} else {
			switch(cPos) {
				case ON_ICON:
					d_dropTarget=target;
					d_dropIndex=-1;
					selectPath=d_lastPath;
					if(!d_hover.isRunning()) {
						d_hover.restart();
					}
					break;
				case ABOVE:
					d_dropTarget=parent;
					d_dropIndex=getModel().getIndexOfChild(parent,target);
					selectPath=d_lastPath.getParentPath();
					d_hover.stop();
					break;
				case INSIDE:
					d_dropTarget=target;
					d_dropIndex=-1;
					selectPath=d_lastPath;
					d_hover.stop();
					break;
				// Below a collapsed node the drop becomes the next sibling in the parent.
				case BELOW:
					d_dropTarget=parent;
					d_dropIndex=getModel().getIndexOfChild(parent,target)+1;
					selectPath=d_lastPath.getParentPath();
					d_hover.stop();
					break;
				default:
					selectPath=null;
					assert(false);
					break;
			}
		}
		// The chosen target is checked last; on failure target, index and selection are all reset.
		if(getDnDModel().canDrop(d_dragPacket,d_dropTarget)) {
			getSelectionModel().setSelectionPath(selectPath);
			ctx.setCursor(DragSource.DefaultMoveDrop);
		} else {
			getSelectionModel().clearSelection();
			d_dropTarget=null;
			d_dropIndex=-1;
			ctx.setCursor(DragSource.DefaultMoveNoDrop);
		}
	}
	
	public void dropActionChanged(DragSourceDragEvent dsde) {}
	/**
	 * Leaving the tree shows the no-drop cursor; target and index keep their last values.
	 */
	public void dragExit(DragSourceEvent dse) {
		DragSourceContext ctx=dse.getDragSourceContext();
		ctx.setCursor(DragSource.DefaultMoveNoDrop);
	}
	public void dragDropEnd(DragSourceDropEvent dsde) {
		// State is copied into locals before the fields are reset, since the selection is rebuilt
		// from it.
		IDnDTreeModel.IDragPacket packet=d_dragPacket;
		Object dropTarget=d_dropTarget;
		TreePath lastPath=d_lastPath;
		boolean committed=d_dropped;
		d_dropTarget=null;
		d_dropIndex=-1;
		d_renderNodes.clear();
		d_dragPacket=null;
		d_dropIndex=-1;
		d_dropTarget=null;
		d_dropped=false;
		// The selection is cleared before dragging is turned off so the drop target no longer
		// shows as selected.
		getSelectionModel().clearSelection();
		getDnDModel().setDragging(false);
		Collection<? extends TreePath> selPaths;
		// An uncommitted drag restores the dragged paths as they were.
		if(!committed) {
			selPaths=packet.getSelectedPaths();
		} else if(lastPath!=null) {
			/*
			 * This has to be a hack. If a user expands a
			 * tree with a path like this:
			 *     root
			 *     a
			 *     b
			 *     c
			 * Then when we drag nodes a,b,c into another branch the new
			 * selection paths should look like this:
			 *     diffRoot
			 *     diffA
			 *     diffB
			 *     diffC
			 * But since dropping expands the parent node, the tree path
			 * components are all wrong. So since we made a drop and don't know
			 * if it actually went through, we look at the last path's
			 * components (which will be the same as the drop path's components
			 * save leaf) and build off of that (since nodes are required to be
			 * in order sorted by path)
			 */
			Deque<Object> nodes=new ArrayDeque<Object>();
			// Copies the leading components of lastPath up to, not including, the drop target; if
			// the target is not on lastPath, all of it is kept.
			for(int m=0;m<lastPath.getPathCount();m++) {
				Object comp=lastPath.getPathComponent(m);
				if(comp==dropTarget) {
					break;
				} else {
					nodes.addLast(comp);
				}
			}
			// Every rebuilt path ends with the drop target followed by one dragged node.
			nodes.addLast(dropTarget);
			List<TreePath> newPaths=new ArrayList<TreePath>(packet.getSelectedPaths().size());
			for(TreePath path:packet.getSelectedPaths()) {
				Object o=path.getLastPathComponent();
				nodes.addLast(o);
				// With lastPath [root, x, y], target x and dragged a and b, the new paths are
				// [root, x, a] and [root, x, b].
				newPaths.add(new TreePath(nodes.toArray(new Object[nodes.size()])));
				nodes.removeLast();
			}
			// A committed drop with no recorded path selects nothing.
			selPaths=newPaths;
		} else {
			selPaths=Collections.EMPTY_LIST;
		}
		getSelectionModel().setSelectionPaths(selPaths.toArray(new TreePath[selPaths.size()]));
        repaint();
		return;
	}
	
	// ================================================================================
	// Util
	// ================================================================================
	
	private void autoscroll(Point pt) {
		// avoid scrolling to blank area in tree
		int row=getClosestRowForLocation(pt.x,pt.y);
		// Row 0 and rows outside the tree are skipped, so no scroll happens over the first row.
		if(row<0 || row==0 || row>=getRowCount()) {
			return;
		}
		// scroll tree appropriately for up/down move depending on cursor pos
		boolean atTop=pt.y+getBounds().y<=12;
		// With a parent offset of -300 and a cursor at y=310, the sum is 10, within 12 pixels of
		// the parent's top edge, so the row above is shown; any other position moves toward the
		// row below.
		if(atTop) {
			scrollRowToVisible(row-1);
		} else {
			scrollRowToVisible(row+1);
		}
		return;
	}
	
	// ================================================================================
	// Inner classes
	// ================================================================================
	
	/* encapsulates something to render in a stamp above the tree corres. to a node */
	private class RenderNode {
		
		/**
		 * A snapshot image of a renderer component, drawn at its preferred size.
		 */
		public final Image nodeImg;
		/**
		 * The path's bounds at drag start; paintComponent adds the drag offset to it.
		 */
		public final Rectangle bounds;
		
		public RenderNode(Component stamp,Rectangle bounds) {
			int wid=stamp.getPreferredSize().width;
			int ht=stamp.getPreferredSize().height;
			// ARGB keeps the parts of the row the renderer leaves unpainted transparent in the
			// overlay.
			nodeImg=new BufferedImage(wid,ht,BufferedImage.TYPE_INT_ARGB);
			Graphics g=nodeImg.getGraphics();
            // The shared container parents the renderer component while it is painted off-screen.
            SwingUtilities.paintComponent(g, stamp, CONTAINER, 0, 0, wid, ht);
			stamp.paint(g);
			g.dispose();
			this.bounds=bounds;
		}
	}
	
	private class TransferAdapter implements Transferable {
		
		private final Object d_obj;
		
		public TransferAdapter(Object obj) {
			d_obj=obj;
		}
		
		public DataFlavor[] getTransferDataFlavors() {
			return FLAVORS;
		}
		
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(FLAVOR_OBJ_ARR);
		}
		
		/**
		 * Returns the node array for any flavor asked for.
		 */
		public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
			return d_obj;
		}
	}
	
	/**
	 * Single-shot timer firing one second after being armed.
	 */
	private class HoverTimer extends Timer {
		
		private static final long serialVersionUID = 8772719953158351347L;
		
		public HoverTimer() {
			super(1000,new HoverTimerListener());
			setRepeats(false);
		}
		
		/**
		 * Arms only when d_canHover is set, so hovering on one icon toggles its node at most once
		 * until stop is called.
		 */
		public void restart() {
			if(d_canHover) {
				super.restart();
				d_hoverFeedback=true;
				d_canHover=false;
			}
		}
		
		public void stop() {
			super.stop();
			d_hoverFeedback=false;
			d_canHover=true;
		}
	}
	
	private class HoverTimerListener implements ActionListener {
		/**
		 * Toggles whichever node d_lastPath holds when the timer fires; collapsing goes through
		 * this tree's collapsePath.
		 */
		public void actionPerformed(ActionEvent e) {
			if(isExpanded(d_lastPath)) {
				collapsePath(d_lastPath);
			} else {
				expandPath(d_lastPath);
			}
		}
	}
	
	/**
	 * Reorders the tree's mouse listeners so that this listener's mousePressed
	 * is called before the others.
	 */
	private class MultiSelectHack extends MouseAdapter {
		
		/**
		 * Removes all current mouse listeners, adds this one, then re-adds the others in their old
		 * order so this one runs first.
		 */
		public MultiSelectHack(JTree tree) {
			MouseListener[] listeners=tree.getMouseListeners();
			for(int i=0;i<listeners.length;i++) {
				tree.removeMouseListener(listeners[i]);
			}
			tree.addMouseListener(this);
			for(int i=0;i<listeners.length;i++) {
				tree.addMouseListener(listeners[i]);
			}
		}
		
		/**
		 * Only a plain left press, without Ctrl, on a row that is already selected is acted upon.
		 */
		public void mousePressed(MouseEvent e) {
			if(e.getButton()!=MouseEvent.BUTTON1) {
				return;
			}
			if(e.isControlDown()) {
				return;
			}
			// Assumes the event comes from a JTree, as only the tree registers this listener.
			TreePath[] selectedPaths=((JTree)e.getSource()).getSelectionPaths();
			if(selectedPaths==null || selectedPaths.length==0) { // no selection?
				return;
			}
			TreePath clickedPath=AbstractDnDTree.this.getPathForLocation(e.getX(),e.getY());
			if(clickedPath==null) { // clicked blank space?
				return;
			}
			boolean isClickedPathSelected=false;
			// Stops at the first selected path equal to the clicked one.
			for(int i=0;i<selectedPaths.length && !isClickedPathSelected;i++) {
				isClickedPathSelected=selectedPaths[i].equals(clickedPath);
			}
			if(isClickedPathSelected) { // clicked on a selected path?
				// Consuming lets listeners that check isConsumed leave a multi-selection in place
				// so it can be dragged.
				e.consume();
			}
		}
	}
	
	/**
	 * Sorts paths based on slow lookup of row. Yuck.
	 */
	private class PathSorter implements Comparator<TreePath> {
		/**
		 * Orders paths by visible row; a hidden path has row -1 and sorts first, and rows are
		 * small enough that the subtraction cannot overflow.
		 */
		public int compare(TreePath first,TreePath second) {
			int firstRow=getRowForPath(first);
			int secondRow=getRowForPath(second);
			return firstRow-secondRow;
		}
	}
}
