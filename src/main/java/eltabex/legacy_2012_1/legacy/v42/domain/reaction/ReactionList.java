/*
 * Supplies the same-named ReactionList from the domain package as the target group, so the
 * inherited convert() copies the string-keyed reactions into it.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.reaction;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.reaction.Reaction;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroUniqueMap;

public class ReactionList extends APyroUniqueMap<Reaction>
{

    private static final long serialVersionUID = 1L;

    @Override
    protected Composite<Reaction> newGroup()
    {
        return new eltabex.legacy_2012_1.domain.reaction.ReactionList();
    }
}
