package eltabex.domain.particle;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

/**
 * Composite for lists of {@link Particle} classes (PART records).
 */
public class ParticleList extends Composite<Particle>
{
    static final long serialVersionUID = 1L;

    /** Name of the default water droplet particle. */
    public static final String WATER = Intl.intl("Water");

    public ParticleList()
    {
        this(Intl.intl("Particles"));
    }

    public ParticleList(String name)
    {
        super(name, Particle.class);
    }

    /**
     * Adds the default water droplet particle unless a particle of that name exists. Its species
     * is the water vapor of the given species list, or none if the list lacks it.
     */
    public void addDefaults(ExSpecList specs)
    {
        // Built before the name check in addDefault, so the species lookup runs even when nothing
        // is added.
        final Particle water = new Particle(WATER, Particle.Type.LIQUID, new Output(10), null);
        water.setSpecies(specs.find(ExSpecList.Predefined.WATER_VAPOR.getName(), ExSpec.class, true));
        // addDefault is expected to skip the particle when one of that name already exists, per
        // the method comment.
        addDefault(water);
    }
}
