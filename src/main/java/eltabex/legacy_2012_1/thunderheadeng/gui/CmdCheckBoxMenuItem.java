package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//------------------------------------------------------------------------
//  Name: CmdCheckBoxMenuItem.java
//  Description: component that executes a command chain
//------------------------------------------------------------------------
public class CmdCheckBoxMenuItem extends JCheckBoxMenuItem 
    implements CmdMenuItemInterface
{
 
	/** serialUID for the object */
	private static final long serialVersionUID = 1911587136104198923L;

	//------------------------------------------------------------------------
    //  private data
    //------------------------------------------------------------------------

	/** command this button executes */
    private Command d_command;
    
	//------------------------------------------------------------------------
    //  public functions
    //------------------------------------------------------------------------

    //------------------------------------------------------------------------
    //  Name: CmdCheckBoxMenuItem/1
    //  Description: ctor for the button
    //------------------------------------------------------------------------
	public CmdCheckBoxMenuItem(Command cmd)
    {
        super();
        d_command = cmd;

        // The enabled and selected states are not set here; they are first synced when
        // updateEnabled() runs.
        setText(cmd.name());
        setIcon(cmd.icon());

        addActionListener(new CmdListener());
        addChangeListener(new HelpListener());
    }

    //------------------------------------------------------------------------
    //  Name: updateEnabled/0
    //  Description: re-sync the button enabled state with the state of the
    //    command it corresponds to
    //------------------------------------------------------------------------
	public void updateEnabled()
    {
        // Called when the parent CmdMenu opens, so the enabled and selected states follow the
        // command's current state.
        d_command.updateStatus();
        setEnabled(d_command.isEnabled());
        // The check mark follows the command's state, not the click, so a command that ignores
        // isSelected leaves it unticked.
        setSelected(d_command.isSelected());
    }

    /** listen for help request changes */
    class HelpListener implements ChangeListener
    {
        /** checks whether the mouse cursor is now over the menu item;
         * no help text is shown yet.
         * @param e - event params
         */
        public void stateChanged(ChangeEvent e)
        {
            CmdCheckBoxMenuItem item = (CmdCheckBoxMenuItem) e.getSource();
            // Nothing happens when the item is armed; this is only where a hook for help text
            // would go.
            if (item.isArmed())
                ;
        }
    }

    //------------------------------------------------------------------------
    //  Name: CmdListener
    //  Description: private listener to route commands to the Command objects
    //------------------------------------------------------------------------
    class CmdListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            CmdCheckBoxMenuItem item = (CmdCheckBoxMenuItem) e.getSource();
            // After the click Swing toggles the check mark, but the next updateEnabled() replaces
            // it with the command's own value.
            item.d_command.execute();
        }
    }

    
};

//------------------------------------------------------------------------
// end of CmdCheckBoxMenuItem.java


//------------------------------------------------------------------------
