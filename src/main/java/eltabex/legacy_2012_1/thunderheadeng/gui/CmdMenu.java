package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JMenu;

//------------------------------------------------------------------------
//  Name: CmdMenu.java
//  Description: component that executes a command chain
//------------------------------------------------------------------------
public class CmdMenu extends JMenu
{

	/** serialUID for the object */
	private static final long serialVersionUID = -4829493713006523751L;

	//---------------------------------------------------------------------
    public CmdMenu(String name)
    {
        super(name);
    }

    //---------------------------------------------------------------------
    public CmdMenuItem add(Command cmd)
    {
        // Wraps the command in a CmdMenuItem so that it is refreshed when the menu opens.
        CmdMenuItem item = new CmdMenuItem(cmd);
        add(item);
        return item;
    }

    //---------------------------------------------------
    /**
     * ensure all menu items are in reflect the state of
     * the commands that govern there state
     */
    public void menuSelectionChanged(boolean isIncluded)
    {
        // Items are refreshed only when the menu becomes part of the selection path, that is when
        // it opens, not when it closes.
        if (isIncluded)
        {
            CmdMenuItemInterface item;
            for(int i=0; i < getMenuComponentCount(); i++)
            {
                Component c = getMenuComponent(i);
                if (c instanceof CmdMenuItemInterface)
                {
                    // Because getItem(i) returns null for non-JMenuItem entries, the instanceof
                    // check on the same index comes first.
                    item = (CmdMenuItemInterface) getItem(i);
                    item.updateEnabled();
                }
            }
        }

        // Swing's own handling runs after the refresh, so the popup shows the updated states.
        super.menuSelectionChanged(isIncluded);
    }

};

//------------------------------------------------------------------------
//  end of CmdMenu.java


//------------------------------------------------------------------------
