/*
 * Adds a visibility flag to HVAC components, which starts out visible. Setting the flag to its
 * current value does nothing, while a real change stores the new value and raises the
 * visibility-changed event.
 */
package eltabex.domain.hvac;

import eltabex.PyroMod;

public abstract class AHvacGeomComponent extends HvacComponent implements IHvacGeomComp
{
    static final long serialVersionUID = 1L;
    
    private boolean d_visible = true;
    
    // ************************************************
    // public functions
    // ************************************************
    
    public AHvacGeomComponent(String id)
    {
        super(id);
    }
    
    @Override
    public boolean isVisible()
    {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible == d_visible) return;
        d_visible = visible;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
}
