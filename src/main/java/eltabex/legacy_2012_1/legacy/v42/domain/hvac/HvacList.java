/*
 * Supplies the same-named HvacList from the domain package as the target group, so the inherited
 * convert() copies the name-keyed HVAC components into it.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.hvac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.hvac.HvacComponent;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class HvacList extends ADepPyroUniqueMap<HvacComponent> 
{

    static final long serialVersionUID = 1L;
    
    @Override
    protected Composite<HvacComponent> newGroup()
    {
        return new eltabex.legacy_2012_1.domain.hvac.HvacList();
    }

}
