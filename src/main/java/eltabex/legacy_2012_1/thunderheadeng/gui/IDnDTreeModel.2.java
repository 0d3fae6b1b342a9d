package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This interface joins a TreeModel with the necessary callbacks to drag and drop
 * items between the tree nodes.
 *
 */
public interface IDnDTreeModel extends TreeModel {
	
	/**
	 * Returns true if the proposed drag packet can be dropped on the target.
	 * 
	 * @param dragPaths A container of paths being dragged from the JTree.
	 * @param target The proposed drop target
	 */
	public boolean canDrop(IDragPacket dragPaths, Object target);
	
	/**
	 * Performs the actual drop operation of the dragged items onto the target.
	 * 
	 * @param dragPacket the items being dropped
	 * @param target the drop target
	 * @param index the drop index
	 */
	public void drop(IDragPacket dragPacket, Object target, int index);
	
	/**
	 * Performs the drop operation without an explicit index.
	 */
	public void drop(IDragPacket dragPacket, Object target);
	
	/**
	 * Objects that construct a model for a JTree and want to allow drag & drop 
	 * of its node can call this method to tell the model when it is appropriate
	 * or not appropriate for the model to show drag &drop options.
	 * 
	 * @param value True if the client tree is drag and dropping items
	 */
	public void setDragging(boolean value);
	
	/**
	 * Return true when the tree is dragging an object.
	 */
	public boolean isDragging();

	/**
	 * Returns true if the given leaf node value is droppable.
	 * 
	 * @param value the node value
	 * @return true if items may be dropped on the node
	 */
	public boolean isLeafDroppable(Object value);
	
	/**
	 * Outputs an object that can be used as a drag-packet for a JTree from the
	 * paths indicated by the treePathSet.
	 * 
	 */
	public IDragPacket preparePacket(List<? extends TreePath> treePathSet);
	
	// A drag packet holds references to the tree paths being dragged.
	public interface IDragPacket {
		public List<? extends TreePath> getSelectedPaths();
	}
	
	/**
	 * Holds the given list directly, so later changes to that list show through getSelectedPaths.
	 */
	public static class DefaultDragPacket implements IDragPacket {
		private final List<? extends TreePath> d_paths;
		
		public DefaultDragPacket(List<? extends TreePath> paths){
			d_paths = paths;
		}
		
		public List<? extends TreePath> getSelectedPaths(){
			return d_paths;
		}
	}
}
