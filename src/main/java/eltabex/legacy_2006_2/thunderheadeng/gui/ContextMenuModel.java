package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** interface for document objects that can present a context menu when some
 * part of the user interface requests it
 */
public interface ContextMenuModel
{
    /** returns null if no menu can be shown. Otherwise, returns the context menu. */
    public JPopupMenu getContextMenu (MouseEvent e);
}
