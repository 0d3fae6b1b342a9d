/*
 * Static helpers that each build a new JPopupMenu and append one item per array element, in array
 * order; an empty array gives an empty menu.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Object that contains utility methods useful for working with context menus...
 *
 */
public class ContextMenu {
	
	/**
	 * Each command is wrapped in its own CmdMenuItem, so the command decides how the item looks
	 * and behaves.
	 */
	public static JPopupMenu menuFromCommands(Command []commands) {
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < commands.length; i++) {
			CmdMenuItem mi = new CmdMenuItem(commands[i]);
			menu.add(mi);
		}
		return menu;
	}
    
	public static JPopupMenu menuFromActions(Action []actions) {
		// Passing null means no item is registered for status bar tips.
		return menuFromActions(actions, null);
	}
	
	public static JPopupMenu menuFromActions(Action []actions, StatusBarTips trigTips) {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < actions.length; i++) {
            JMenuItem mi = new JMenuItem(actions[i]);
            menu.add(mi);
            if (trigTips != null) {
                // Each item is registered only after it is added to the menu; a null trigTips
                // skips registration.
                trigTips.addTrigger(mi);
            }
        }
        return menu;
    }
    
    public static JPopupMenu menuFromItems(JMenuItem []items) {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < items.length; i++) {
            menu.add(items[i]);
        }
        return menu;
    }
}
