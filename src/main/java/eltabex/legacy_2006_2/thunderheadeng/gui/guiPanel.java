package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A JPanel that implements the {@link eltabex.legacy_2006_2.thunderheadeng.gui.Modifiable}
 * and {@link Validateable} interfaces and notifies listeners when child components are
 * modified.
 * <p>
 * This can be used as a bridge between the validation and modification systems and the
 * listener notification system. This preserves encapsulation (no need to add instance
 * data to every panel class to make the above types of notification work, and the
 * inheritance hierarchy does not need to be altered or distorted).
 * <p>
 * If an object (usually not a GUI object) wishes to listen for changes to a GUI
 * panel, that panel should be an instance of this class or at least contain an
 * instance of this class somewhere in its hierarchy.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable, ContainerListener  {
    private static final long serialVersionUID = -7362059825982760180L;
    private boolean d_validateInvisible;
    private boolean d_validateDisabled;

    /**
     * This object hides all the ugly implementation details from the
     * user of this class.
     */
    protected final Comm d_comm = new Comm();

    /**
     * Constructs a guiPanel with a BorderLayout layout manager.
     */
    public guiPanel() {
        this(new BorderLayout());
    }

    /**
     * Constructs a guiPanel with the specified layout manager.
     */
    public guiPanel(LayoutManager layout) {
        super(layout);
        d_validateInvisible = true;
        d_validateDisabled = false;
    }

    public boolean isModified() { return isModified(this); }

    /**
     * Checks if child component <code>c</code> is modified or
     * contains a modified component (recursively).
     */
    private static boolean isModified(Container c) {
        // Depth-first search that stops at the first modified descendant.
        int count = c.getComponentCount();
        for (int i=0; i<count; i++) {
            Component comp = c.getComponent(i);
            if (comp instanceof Modifiable && ((Modifiable)comp).isModified())
                return true;
            if (comp instanceof Container && isModified((Container)comp))
                return true;
        }

        return false;
    }

    public boolean getValidateInvisible() { return d_validateInvisible; }

    public void setValidateInvisible(boolean validateInvisible) {
        d_validateInvisible = validateInvisible;
    }

    public boolean getValidateDisabled() { return d_validateDisabled; }

    public void setValidateDisabled(boolean validateDisabled) {
        d_validateDisabled = validateDisabled;
    }

    /**
     * Returns true if data contained within this panel should be validated.
     * Invisible or disabled (!enabled) panels are not validated, (since,
     * for groups like radio buttons, all buttons but one could be disabled
     * and it would be annoying to have the invalid values in the disabled
     * fields count towards validation).
     */
    protected boolean shouldValidate() {
        // Validation runs only when both conditions hold: the panel is visible, unless invisible
        // panels are validated too, and enabled, unless disabled ones are validated too.
        return (isVisible() || getValidateInvisible())
        && (isEnabled() || getValidateDisabled());
    }

    public boolean validateData() {
        if (shouldValidate())
            return validateData(this);
        return true;
    }

    /**
     * Validates data in child component <code>c</code>.
     */
    private static boolean validateData(Container c) {
        int count = c.getComponentCount();
        for (int i=0; i<count; i++) {
            Component comp = c.getComponent(i);
            // A Validateable container handles its own children, so it is not descended into here;
            // the first failure stops the walk.
            if (comp instanceof Validateable) {
                if (! ((Validateable)comp).validateData())
                    return false;
            }
            else if (comp instanceof Container)
                if (! validateData((Container)comp))
                    return false;
        }

        return true;
    }

    public void setModified(boolean modified) {
        setModified(this, modified);
    }

    /**
     * Sets the modification state of child component <code>c</code>
     * recursively.
     */
    private static void setModified(Container c, boolean modified) {
        int count = c.getComponentCount();
        for (int i=0; i<count; i++) {
            Component comp = c.getComponent(i);
            // A Modifiable is trusted to reset its own subtree, so the walk does not go below it.
            if (comp instanceof Modifiable)
                ((Modifiable) comp).setModified(modified);
            else if (comp instanceof Container)
                setModified((Container)comp, modified);
        }
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        // Every child added is wired to d_comm, so edits anywhere below this panel reach the
        // observers.
        register(comp);
    }

    /**
     * Registers a component <code>c</code>.  Helper function that
     * also plugs into the ContainerListener interface.
     */
    protected void register(Component c) {
        assert(c != this);
        if (c instanceof JTextField) {
            ((JTextField)c).getDocument().addDocumentListener(d_comm);
        }
        else if (c instanceof AbstractButton) {
            ((AbstractButton)c).addActionListener(d_comm);
        }
        else if (c instanceof JComboBox) {
            ((JComboBox)c).addActionListener(d_comm);
        }
        else if (c instanceof guiPanel) {
            ((guiPanel)c).addObserver(d_comm);
        }
        else if (c instanceof Container) {
            ((Container)c).addContainerListener(this);
            Component [] childs = ((Container)c).getComponents();
            for (int i = 0; i < childs.length; i++)
                register(childs[i]);
        }
    }

    /**
     * Un-registers a component <code>c</code>.  Helper function that
     * also plugs into the ContainerListener interface.
     */
    protected void unregister(Component c) {
        assert(c != this);
        if (c instanceof JTextField)
            ((JTextField)c).getDocument().removeDocumentListener(d_comm);
        else if (c instanceof AbstractButton)
            ((AbstractButton)c).removeActionListener(d_comm);
        else if (c instanceof JComboBox)
            ((JComboBox)c).removeActionListener(d_comm);
        else if (c instanceof guiPanel)
            ((guiPanel)c).removeObserver(d_comm);
        else if (c instanceof Container) {
            ((Container)c).removeContainerListener(this);
            Component [] childs = ((Container)c).getComponents();
            for (int i = 0; i < childs.length; i++)
                unregister(childs[i]);
        }
    }

    /**
     * Adds <code>Observer</code> <code>o</code> to the list of observers
     * that will be notified when child components are modified.<br> <br>
     *
     * Note that't the protocol here is to send "empty" messages.  The
     * notification that there was a change is all that is communicated.
     * Hence, if multiple changes are made, multiple messages will be sent
     * without aggregation.
     */
    public void addObserver (Observer o) { d_comm.addObserver(o); }

    /**
     * Removes <code>Observer</code> <code>o</code> from the list of observers
     * that will be notified when child components are modified.
     */
    public void removeObserver(Observer o) { d_comm.deleteObserver(o); }

    /**
     * Override <code>setEnabled</code> to call <code>setEnabledAll</code>
     * on all subcomponents to enforce consistent logical notions of
     * <code>Enabled</code> and validation and modification situations.
     */
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // Propagates only to direct children; nested guiPanels cascade through their own override.
        setEnabledAll(enable, null);
    }

    /**
     * Convenience method for enabling/disabling all subcomponents.  This
     * method is intended for use in the following case: an instance of
     * guiPanel contains a checkbox, that when clicked causes a certain
     * set of subcomponents to be enabled/disabled.  It is then convenient
     * to use this function when the checkbox changes values, to set
     * the <code>Enabled</code> state.
     */
    public void setEnabledAll(boolean enable, Component exception) {
        int count = getComponentCount();
        for (int i=0; i<count; i++) {
            Component comp = getComponent(i);
            // The exception component, such as a controlling checkbox, keeps its current enabled
            // state.
            if (comp != exception)
                comp.setEnabled(enable);
        }
    }

    /**
     *	Plug into ContainerListener interface events.
     */
    public void componentAdded(ContainerEvent e) { register(e.getChild()); }
    public void componentRemoved(ContainerEvent e) { unregister(e.getChild()); }
}
