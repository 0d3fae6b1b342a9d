package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//------------------------------------------------------------------------
//  Name: CmdRadioButtonMenuItem.java
//  Description: component that executes a command chain
//------------------------------------------------------------------------
public class CmdRadioButtonMenuItem extends JRadioButtonMenuItem 
    implements CmdMenuItemInterface
{
 
	/** serialUID for the object */
	private static final long serialVersionUID = -3114577690761537902L;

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
	public CmdRadioButtonMenuItem(Command cmd)
    {
        super();
        d_command = cmd;

        setText(cmd.name());
        // The selection is not set here; it first follows the command when updateEnabled() runs.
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
        setEnabled(d_command.isEnabled());
        // Radio selection comes from the command, so grouping with other items depends on each
        // command's isSelected().
        setSelected(d_command.isSelected());
    }

    /** listen for help request changes */
    class HelpListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            CmdRadioButtonMenuItem item = (CmdRadioButtonMenuItem) e.getSource();
            // An armed item does nothing; the empty block is left for help text.
            if (item.isArmed())
            {
                ;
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
            CmdRadioButtonMenuItem item = (CmdRadioButtonMenuItem) e.getSource();
            // Swing may change the selection after the click, but the next menu opening replaces
            // it with the command's state.
            item.d_command.execute();
        }
    }
    
};

//------------------------------------------------------------------------
//  end of CmdRadioButtonMenuItem.java


//------------------------------------------------------------------------
