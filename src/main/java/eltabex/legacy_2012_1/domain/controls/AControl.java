package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Base class of the controls. Holds the control's name; a control without a name of its own
 * reports its default name, given by the subclass.
 */
public abstract class AControl extends APyroObject implements IControl
{
    static final long serialVersionUID = 1L;

    private String d_name;

    /** Creates a control without a name of its own. */
    public AControl()
    {
        // With a null name, getName reports the default until a name is set.
        this(null);
    }

    /**
     * Creates a control with the given name.
     * 
     * @param   name
     *          The control name.
     */
    public AControl(String name)
    {
        d_name = name;
    }

    /** @return The name used when the control was given no name of its own. */
    protected abstract String getDefaultName();

    /** @see IControl#getName() */
    public String getName()
    {
        // A null name means the control has none of its own; the default is looked up on every
        // call.
        return d_name != null ? d_name : getDefaultName();
    }

    /** Fires a change event only when the name actually changes. */
    public void setName(String name)
    {
        if (theUtil.equal(name, d_name))
            return;
        d_name = name;
        changedEvt();
    }

    /**
     * @return  <tt>false</tt>: a control acts on its input unless a subclass knows better.
     */
    public boolean isNoop()
    {
        return false;
    }

    /** Name and enabled state are compared here; subclasses add their pins and settings. */
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof AControl))
            return false;
        AControl ctrl = (AControl) obj;
        // Compares the stored names, so an unnamed control differs from one named with the default
        // text.
        return theUtil.equal(d_name, ctrl.d_name) && isEnabled() == ctrl.isEnabled();
    }

    /** Leaves out the name and enabled state, so a control keeps its hash when they change. */
    public int hashCode()
    {
        // Subclasses add a constant of their own, giving each control kind a fixed hash of its
        // own.
        return 180544372;
    }
}
