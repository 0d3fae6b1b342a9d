package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is a check box which also holds a command rather than taking
 * arbitrary ActionListeners.
 */

public class guiTristateCheckbox extends TristateCheckBox implements Modifiable
{
    /** Serialization version ID */
    private static final long serialVersionUID = 6602579370601277237L;
    
    ////////////////////////////////////////////////////////////////////////
    //                            Data Members
    ////////////////////////////////////////////////////////////////////////
    private Command d_command;
    private boolean d_modified;
    
    ////////////////////////////////////////////////////////////////////////
    //                            Member Functions
    ////////////////////////////////////////////////////////////////////////

    public guiTristateCheckbox( Command cmd )
    {
        // The Command constructor first runs the text constructor, so ModifiedListener is
        // registered before CmdListener.
        this( "" );
        d_command = cmd;
        // The text, icon, selection and enabled state are all copied from the command, which must
        // not be null.
        setText(d_command.name());
        setIcon(d_command.icon());
        setSelected(d_command.isSelected());
        setEnabled(d_command.isEnabled());
        addActionListener(new CmdListener());
        addChangeListener(new HelpListener());
    }
    
    public guiTristateCheckbox( String text )
    {
        this( text, false );
    }
    
    public guiTristateCheckbox( String text, boolean enabled )
    {
        super( text, enabled ? TristateCheckBox.SELECTED : TristateCheckBox.NOT_SELECTED);
        setFont();
        // The field starts unmodified; only a user action sets it, through ModifiedListener.
        d_modified = false;
        addActionListener( new ModifiedListener() );
    }
    
    /**
     * @return  boolean for whether or not checkbox has been modified.
     */
    public boolean isModified()
    {
        return d_modified;
    }
    
    /**
     * Set whether or not checkbox has been modified.
     * @param modified  boolean for modified flag.
     */
    public void setModified( boolean modified )
    {
        // Callers reset this after saving; programmatic setSelected does not fire an action event,
        // so it never marks the box modified.
        d_modified = modified;
    }

    
    // set checkbox to 'Helvetica' 12pt font
    private void setFont()
    {
        setFont(new Font("Helvetica", Font.PLAIN, 12));
        setForeground( Color.black );
    }
    
    /**
     * Called when a command should change the enabled status of underlying button.
     */
    public void updateEnabled()
    {
        // The command refreshes its status first, so the enabled state read next is current.
        d_command.updateStatus();
        setEnabled(d_command.isEnabled());
    }
    
    class HelpListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e) {
        }
    }
    
    /**
     * <code>CmdListener</code> is a Class which implements ActionListener.
     * An instance is registered with a <code>guiTristateCheckbox</code> and is
     * notified when this checkbox is activated.<br>
     *
     */
    
    class CmdListener implements ActionListener
    {
        /**
         * The command is read from the event source, so this listener must only be registered on a
         * guiTristateCheckbox.
         */
        public void actionPerformed(ActionEvent e)
        {
            // invoke the execute method of the checkbox's command object
            guiTristateCheckbox item = (guiTristateCheckbox)e.getSource();
            item.d_command.execute(); 
        } 
    }
    
    private class ModifiedListener implements ActionListener {
        /**
         * The flag stays set until setModified(false) is called.
         */
        public void actionPerformed( ActionEvent e ) {
            d_modified = true;
        }
    }
}
