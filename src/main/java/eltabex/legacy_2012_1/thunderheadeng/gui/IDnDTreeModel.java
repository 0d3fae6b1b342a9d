package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * An interface that supports drag and drop operations
 * for vtComponentTree.
 */
public interface IDnDTreeModel extends TreeModel {

	/**
	 * Whether a data drop is possible. Should ensure parent node is mutable and that
	 * data is present on the packet.
	 * @param packet data and selected paths from source
	 * @param parent parent node to add data to
	 * @return true if drop is valid
	 */
	abstract boolean canDrop(IDragPacket packet, Object parent);
	
	/**
	 * Actually drops the data as the last child of node. Should result in a call to
	 * nodeStructureChanged(), nodeChanged(), or nodesInserted.
	 * @param packet data and selected paths from source
	 * @param parent node to add children to
	 */
	abstract void drop(IDragPacket packet, Object parent);

	/**
	 * Actually drops the data to the indicated <code>index</code>.
	 * Should result in a call to nodeStructureChanged(), nodeChanged(), or
	 * nodesInserted.
	 * @param packet data and selected paths from source
	 * @param parent node to add children to
	 * @param index located within parent between 0 and parent.getChildCount()
	 */
	abstract void drop(IDragPacket packet, Object parent, int index);
	
	/**
	 * Inform controller whether a drag is under way.
	 * @param hasSelection true while a drag is under way
	 */
	abstract public void setDragging(boolean hasSelection);
	
	/**
	 * Is a drag in effect?
	 */
	abstract public boolean isDragging();
	
	/**
	 * Is indicated leaf a suitable drop target?
	 * @param node
	 * @return true if drop is ok here
	 */
	abstract public boolean isLeafDroppable(Object node);
	
	/**
	 * Called to pack up whatever data is required from other tree paths.
	 * 
	 * @param paths data source paths
	 * @return user defined data to unload later
	 */
	public IDragPacket preparePacket(List<? extends TreePath> paths);
	
	
	/**
	 * User defined interface used to transfer data.
	 */
	public interface IDragPacket {
		/**
		 * May be the same list given to the constructor of the default packet.
		 */
		List<? extends TreePath> getSelectedPaths();
	}
	
	/**
	 * A simple default implementation of a drag data provider.
	 */
	public static class DefaultDragPacket implements IDragPacket {
		
		private final List<? extends TreePath> d_paths;
		
		public DefaultDragPacket(List<? extends TreePath> paths) {
			d_paths = paths;
		}

		public List<? extends TreePath> getSelectedPaths() {
			return d_paths;
		}
	}
}
