package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;

//------------------------------------------------------------------------
//  Name: Command.java
//
//  Description:
//    Base class for all commands in the application. This class allows
//    commands to be easily added to menu's, toolbars and help status text
//    updates
//------------------------------------------------------------------------
public abstract class Command
{

    /** true if after a command executes in a chain should stop */
    protected boolean d_breakCommandChain;

    //-----------------------------------------------------------------
    /**
     * valid after execute called
     *
     * @return true if after we run the command this chain,
     * commands should stop
     */
    public boolean breakCommandChain()
    {
        // Only meaningful after execute(); the base execute() resets it to false.
        return d_breakCommandChain;
    }

    //-----------------------------------------------------------------
    /** the name of the command, ie. it's name to display in a menu
     * I have elected to implement a function for this so the
     * command can potentially have more interesting naming scheme
     * @return the name of the command.
     */
    public abstract String name();

    //-----------------------------------------------------------------
    /**
     * the icon of the command, ie. it's name to display in a toolbar
     * or to the left of a menu item
     */
    public Icon icon()
    {
        return null;
    }

    //-----------------------------------------------------------------
    /**
     * base implementation clears the breakCommandChain flag
     * derived versions should do somethign useful
     */
    public void execute()
    {
        // Subclasses that override this should call super first so the flag is reset before they
        // set it.
        d_breakCommandChain = false;
    }

    //-----------------------------------------------------------------
    /** note, Commands are ALWAYS responsible for updating their
     * update their state. none-executing commands should add themselves
     * as listeners (ie. Comm observers) to the model(s) they are monitoring
     * and in response disable themselves when possible.
     */
    public abstract boolean isEnabled();

    //-----------------------------------------------------------------
    /**
     *
     * @return true the command is selected.
     */
    public abstract boolean isSelected();


    //-----------------------------------------------------------------
    /**
     * update the status of the command
     * this function is called to lazy update the commands state
     * on menu selection. This is not good or bad it is just different
     * then the passive lazy observer pattern we usually use.
     *
     * It is assumed that the model has notified the commands of change
     * before updateStatus is called to change the enabled, selected etc... state
     */
    public abstract void updateStatus();


    //-----------------------------------------------------------------
    /**
     *
     * @return helper text identifying what the menu item is for
     */
    public String helpText()
    {
        return "";
    }

    /**
     * merges two lists of commands together to single list.
     * Commands are keyed by name (a null name counts as ""), so a command
     * in the second list replaces one of the same name in the first list.
     * @param list1
     * @param list2
     * @return the merged commands, in no particular order
     */
    public static Command[] merge(Command []list1, Command[] list2)
    {
        // Keyed by name, so for equal names the last one put wins: second list over first, and
        // later items over earlier ones in the same list.
        Hashtable h = new Hashtable();

        // add the first list of items
        for(int i=0; i < list1.length; ++i)
        {
            Command cmd = list1[i];
            String value = cmd.name();
            // A null name is stored under "", so all unnamed commands collapse into one entry.
            h.put((value != null) ? value : "", cmd);
        }

        // add the second list item
        for(int i=0; i < list2.length; ++i)
        {
            Command cmd = list2[i];
            String value = cmd.name();
            h.put((value != null) ? value : "", cmd);
        }

        // now get them back as a list
        Command []commands = new Command[h.size()];
        int index = 0;
        // Hashtable order is unspecified, so the result order will differ from the input order.
        for(Enumeration e = h.elements();
            e.hasMoreElements();
            commands[index++] = (Command) e.nextElement()
            );

        return commands;
    }
}

//------------------------------------------------------------------------
//  end of Command.java


//------------------------------------------------------------------------
