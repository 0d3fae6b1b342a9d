package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//------------------------------------------------------------------------
//  Name: CmdToggleButton.java
//  Description: button to correspond to a command chain handler
//------------------------------------------------------------------------
public class CmdToggleButton extends JToggleButton {
 
	/** serialUID for the object */
	private static final long serialVersionUID = 2185868474047751196L;

	//------------------------------------------------------------------------
    //  private data
    //------------------------------------------------------------------------

	/** command this button executes */
    private Command d_command;
    
	//------------------------------------------------------------------------
    //  public functions
    //------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//  Name: CmdToggleButton/1
	//  Description: ctor for the button
	//------------------------------------------------------------------------
	public CmdToggleButton(Command cmd)
    {
        super();
        d_command = cmd;

        // The enabled state is not set here; the toggle stays enabled until updateEnabled() is
        // called.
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
        d_command.updateStatus();
        // Only the enabled state is synced; the toggle's pressed state is left to Swing, not taken
        // from the command.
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
            CmdToggleButton item = (CmdToggleButton) e.getSource();
            // Runs the command on each toggle, whether the button turned on or off.
            item.d_command.execute();
        }
    }
    
};

//------------------------------------------------------------------------
// end of CmdToggleButton.java


//------------------------------------------------------------------------
