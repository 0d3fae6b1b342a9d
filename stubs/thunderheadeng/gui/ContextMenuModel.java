// Stand-in for the maker's thunderheadeng library (not available): ContextMenuModel, an object that
// supplies the context menu for a mouse event.
package thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Objects that provide a context menu.
 */
public interface ContextMenuModel
{
	/**
	 * @param evt the mouse event for which a context menu is needed
	 * @return the menu to show, or null for none
	 */
	JPopupMenu getContextMenu(MouseEvent evt);
}
