package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

//------------------------------------------------------------------------
//  Name: CmdComboBox.java
//  Description: combo box that executes a command
//------------------------------------------------------------------------
public class CmdComboBox extends JComboBox
{

	/** serialUID for the object */
	private static final long serialVersionUID = 2829104917995508279L;

	//------------------------------------------------------------------------
    //  private data
    //------------------------------------------------------------------------

	/** command this button executes */
    private Command d_command;
    
	//------------------------------------------------------------------------
    //  public functions
    //------------------------------------------------------------------------

    //------------------------------------------------------------------------
    //  Name: CmdComboBox/1
    //  Description: ctor for the button
    //------------------------------------------------------------------------
	public CmdComboBox(Command cmd)
    {
        // There is no label or icon; the items in the list must be added by the caller.
        super();
        d_command = cmd;

        // JComboBox sends an action event when the selection changes, so each change runs the
        // command.
        addActionListener(new CmdListener());
    }

    //------------------------------------------------------------------------
    //  Name: updateEnabled/0
    //  Description: re-sync the button enabled state with the state of the
    //    command it corresponds to
    //------------------------------------------------------------------------
	public void updateEnabled()
    {
        // The enabled state is set only when this is called; the constructor leaves the default
        // enabled state.
        d_command.updateStatus();
        setEnabled(d_command.isEnabled());
    }

    //------------------------------------------------------------------------
    //  Name: CmdListener
    //  Description: private listener to route commands to the Command objects
    //------------------------------------------------------------------------
    class CmdListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            CmdComboBox item = (CmdComboBox) e.getSource();
            // The command must read the chosen item from somewhere else, because only execute() is
            // called.
            item.d_command.execute();
        }
    }
    
};

//------------------------------------------------------------------------
//  end of CmdComboBox.java


//------------------------------------------------------------------------
