/*
 * Supplies the same-named LeakMgr from the domain package as the target group, so the inherited
 * convert() copies the stored set of leaks into it.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.zones;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.zones.Leak;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroSet;

public class LeakMgr extends ADepPyroSet<Leak> 
{

    static final long serialVersionUID = 1L;
    
    @Override
    protected Composite<Leak> newGroup()
    {
        return new eltabex.legacy_2012_1.domain.zones.LeakMgr();
    }
    
}
