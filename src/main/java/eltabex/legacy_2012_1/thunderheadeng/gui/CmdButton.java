package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//------------------------------------------------------------------------
//  Name: CmdButton.java
//  Description: button to correspond to a command chain handler
//------------------------------------------------------------------------
public class CmdButton extends JButton 
{
 
	/** serialUID for the object */
	private static final long serialVersionUID = 5023607518781560040L;

	//------------------------------------------------------------------------
    //  private data
    //------------------------------------------------------------------------

	/** command this button executes */
    private Command d_command;
    
	//------------------------------------------------------------------------
    //  public functions
    //------------------------------------------------------------------------

    //------------------------------------------------------------------------
    //  Name: CmdButton/1
    //  Description: ctor for the button
    //------------------------------------------------------------------------
	public CmdButton(Command cmd)
    {
        super();
        d_command = cmd;

        // The label and icon are read only here, while the enabled state can be refreshed later
        // with updateEnabled().
        setText(cmd.name());
        setIcon(cmd.icon());
        setEnabled(d_command.isEnabled());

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
        // The command refreshes its state first, so the isEnabled() value read next is current.
        d_command.updateStatus();
        setEnabled(d_command.isEnabled());
    }

    /** listen for help request changes; currently does nothing */
    class HelpListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
        }
    }

    //------------------------------------------------------------------------
    //  Name: CmdListener
    //  Description: private listener to route commands to the Command objects
    // NOTE: that the command class is the message delivery system
    //------------------------------------------------------------------------
    class CmdListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // The cast holds because this listener is added only by this button's constructor.
            CmdButton item = (CmdButton) e.getSource();
            // Command.execute() is where the work happens; the button only passes the click on.
            item.d_command.execute();
        }
    }
    
};

//------------------------------------------------------------------------
//  end of CmdButton.java


//------------------------------------------------------------------------
