/*
 * Supplies the same-named ZoneMgr from the domain package as the target group, so the inherited
 * convert() copies the name-keyed zones into it.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.zones;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.zones.Zone;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class ZoneMgr extends ADepPyroUniqueMap<Zone>
{

    static final long serialVersionUID = 1L;


    @Override
    protected Composite<Zone> newGroup()
    {
        return new eltabex.legacy_2012_1.domain.zones.ZoneMgr();
    }

    
}
