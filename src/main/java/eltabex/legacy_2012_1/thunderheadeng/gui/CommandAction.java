package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

//-----------------------------------------------------------------
//  Name: CommandAction.java
//
//  Description:
//    command version of action, so Command and Action can be used
//    interchangeably.
//-----------------------------------------------------------------
public abstract class CommandAction extends Command implements Action
{
    /**
     * The Action NAME value is stored first, because name() reads it back.
     */
    public CommandAction(String name, String iconFile)
    {
        putValue(Action.NAME, name);
        Icon icon = null;
        // An icon path that is missing or cannot be found leaves SMALL_ICON unset, so icon()
        // returns null.
        if (iconFile != null && ! iconFile.equals(""))
        {
            URL url = this.getClass().getResource(iconFile);
            if (url != null)
            {
                icon = new ImageIcon(url);
                this.putValue(Action.SMALL_ICON, icon);
            }
        }
    }

    public String name()
    {
        // Throws if NAME has been put to null after construction.
        return getValue(Action.NAME).toString();
    }

    public Icon icon()
    {
        return (Icon) this.getValue(Action.SMALL_ICON);
    }

    /** execute the command, derived to actually implement the command
     */
    public void execute()
    {
        super.execute();
        // A null event is passed, so actionPerformed implementations must not read the event.
        actionPerformed(null);
    }

    /**
     *
     * @return true the command is selected.
     */
    public boolean isSelected()
    {
        return false;
    }

    /**
     * update the status of the command
     * this function is called to lazy update the name, enabled, selected state
     * of the command. This not good or bad, it is just different
     * then the passive lazy wakeup observer pattern we usually use.
     */
    public void updateStatus()
    {
    }

    /**
     *
     * @return helper text identifying what the menu item is for
     */
    public String helpText()
    {
        // LONG_DESCRIPTION is never set here, so unless a subclass stores it the help text
        // is empty.
        Object text = getValue(Action.LONG_DESCRIPTION);
        return text == null ? "" : text.toString();
    }

    /**
     * @param key
     * @return the value stored for the key, or null
     */
    public Object getValue(String key)
    {
        // This method and putValue rely on d_values, which is initialised in its declaration
        // before the constructor body calls putValue.
        return d_values.get(key);
    }

    /**
     * store a value and notify listeners of the change
     * @param key
     * @param newValue
     */
    public void putValue(String key, Object newValue)
    {
        Object oldValue = d_values.get(key);
        d_values.put(key, newValue);
        // The change is announced even when the old and new values are equal.
        firePropertyChange(key, oldValue, newValue);
    }

    /**
     * @param b
     */
    public void setEnabled(boolean b)
    {
        // An event is fired only for a real change of the enabled state.
        if (d_enabled != b)
        {
            boolean oldValue = d_enabled;
            d_enabled = b;
            firePropertyChange("enabled", oldValue, b);
        }
    }

    /**
     * @return true if the command is enabled
     */
    public boolean isEnabled()
    {
        return d_enabled;
    }

    /**
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        d_changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * @param listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        d_changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * notify the registered listeners of a property change
     * @see java.beans.PropertyChangeSupport#firePropertyChange(java.lang.String, java.lang.Object, java.lang.Object)
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        d_changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public abstract void actionPerformed(ActionEvent e);

    /** action properties by key */
    private Hashtable d_values = new Hashtable(7);

    /** derived classes can set the state of the command */
    protected boolean d_enabled = true;

    /** derived classes use to fire their State changes */
    protected SwingPropertyChangeSupport d_changeSupport =
        new SwingPropertyChangeSupport(this);
}
