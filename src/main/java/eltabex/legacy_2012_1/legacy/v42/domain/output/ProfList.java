/*
 * Supplies the same-named ProfList from the domain package as the target group, so the inherited
 * convert() copies the string-keyed ProfRec values into it.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.output.ProfRec;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroUniqueMap;

public class ProfList extends APyroUniqueMap<ProfRec>
{

    static final long serialVersionUID = 1L;
    
    @Override
    protected Composite<ProfRec> newGroup()
    {
        return new eltabex.legacy_2012_1.domain.output.ProfList();
    }

}
