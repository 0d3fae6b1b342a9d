package eltabex.legacy_2012_1.domain.controls;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * The controls of the model: the control bridges, possibly grouped in nested ControlMgrs.
 */
public class ControlMgr extends Composite<ControlBridge>
{
    static final long serialVersionUID = 1L;

    /**
     * A top-level manager named by the Intl text for "Controls"; nested managers take their own
     * name.
     */
    public ControlMgr()
    {
        this(Intl.intl("Controls"));
    }

    public ControlMgr(String name)
    {
        super(name, ControlBridge.class);
    }
}
