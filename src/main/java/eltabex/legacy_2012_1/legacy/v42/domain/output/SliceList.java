/*
 * Supplies the same-named SliceList from the domain package as the target group, so the inherited
 * convert() copies the stored list of slices into it.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.output.Slice;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroList;

/**
 * スライス一覧
 */
public class SliceList extends APyroList<Slice>
{

    static final long serialVersionUID = 1L;

    @Override
    protected Composite<Slice> newGroup()
    {
        return new eltabex.legacy_2012_1.domain.output.SliceList();
    }

}
