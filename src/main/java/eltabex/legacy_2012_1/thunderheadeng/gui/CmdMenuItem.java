package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//------------------------------------------------------------------------
//  Name: CmdMenuItem.java
//  Description: component that executes a command chain
//------------------------------------------------------------------------
public class CmdMenuItem extends JMenuItem 
    implements CmdMenuItemInterface
{
 
	/** serialUID for the object */
	private static final long serialVersionUID = 4406334189677781106L;

	//------------------------------------------------------------------------
    //  private data
    //------------------------------------------------------------------------

	/** command this button executes */
    private Command d_command;
    
	//------------------------------------------------------------------------
    //  public functions
    //------------------------------------------------------------------------

    //------------------------------------------------------------------------
    //  Name: ctor
    //  Description: ctor for the button
    //------------------------------------------------------------------------
	public CmdMenuItem(Command cmd)
    {
        super();
        d_command = cmd;

        setText(cmd.name());
        setIcon(cmd.icon());
        // Enabled state is set at construction and updated again when a parent CmdMenu opens.
        setEnabled(cmd.isEnabled());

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
        // Lets the command recompute its status before isEnabled() is read.
        d_command.updateStatus();
        setEnabled(d_command.isEnabled());
    }

    /** listen for help request changes */
    class HelpListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            CmdMenuItem item = (CmdMenuItem) e.getSource();
            // Being armed triggers no action; only the source cast runs.
            if (item.isArmed())
            {
            }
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
            CmdMenuItem item = (CmdMenuItem) e.getSource();
            // Runs the command bound to whichever item sent the event.
            item.d_command.execute();
        }
    }
    
};

//------------------------------------------------------------------------
//  end of CmdMenuItem.java


//------------------------------------------------------------------------
