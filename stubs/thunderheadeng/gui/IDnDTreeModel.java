// Stand-in for the maker's thunderheadeng library (not available): IDnDTreeModel, a tree model that
// takes part in drag and drop of its nodes (used by AbstractDnDTree).
package thunderheadeng.gui;

import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model that packs dragged paths into a packet, says where the packet may be dropped, and
 * performs the drop.
 */
public interface IDnDTreeModel extends TreeModel
{
	/**
	 * @param packet the dragged data
	 * @param parent the node the data would be added to (may be null)
	 * @return true if the data may be dropped into parent
	 */
	boolean canDrop(IDragPacket packet, Object parent);

	/** Drops the data into parent, with no position given. */
	void drop(IDragPacket packet, Object parent);

	/** Drops the data into parent at the child index given (0 to the child count). */
	void drop(IDragPacket packet, Object parent, int index);

	/** Tells the model whether a drag is under way. */
	void setDragging(boolean dragging);

	boolean isDragging();

	/** @return true if the leaf given can take a drop itself */
	boolean isLeafDroppable(Object node);

	/** Packs the data of the dragged paths, given in row order. */
	IDragPacket preparePacket(List<? extends TreePath> paths);

	/**
	 * The data carried by a drag.
	 */
	public interface IDragPacket
	{
		/** @return the paths that were dragged */
		List<? extends TreePath> getSelectedPaths();
	}

	/**
	 * Packet that carries only the dragged paths.
	 */
	public static class DefaultDragPacket implements IDragPacket
	{
		private final List<? extends TreePath> d_paths;

		public DefaultDragPacket(List<? extends TreePath> paths)
		{
			d_paths = paths;
		}

		@Override
		public List<? extends TreePath> getSelectedPaths()
		{
			return d_paths;
		}
	}
}
