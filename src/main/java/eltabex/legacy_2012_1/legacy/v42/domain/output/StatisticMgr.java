/*
 * Supplies the same-named StatisticMgr from the domain package as the target group, so the
 * inherited convert() copies the name-keyed measurement statistics into it.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.output.IMeasurementStat;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class StatisticMgr extends ADepPyroUniqueMap<IMeasurementStat> 
{
    static final long serialVersionUID = 1L;

    @Override
    protected Composite<IMeasurementStat> newGroup()
    {
        return new eltabex.legacy_2012_1.domain.output.StatisticMgr();
    }
    
}
