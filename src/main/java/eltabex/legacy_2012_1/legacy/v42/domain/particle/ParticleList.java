/*
 * Supplies the same-named ParticleList from the domain package as the target group, so the
 * inherited convert() copies the name-keyed particles into it.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.particle;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class ParticleList extends ADepPyroUniqueMap<Particle>
{

    static final long serialVersionUID = 1L;

    @Override
    protected Composite<Particle> newGroup()
    {
        return new eltabex.legacy_2012_1.domain.particle.ParticleList();
    }
}
