package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Objects that provide a context menu
 *
 */
public interface ContextMenuModel {
    
    /**
     * Retuns a context menu for a mouse event
     * @param evt Mouse event for which a context menu is needed
     */
    public JPopupMenu getContextMenu(MouseEvent evt);
}
