package eltabex.domain.devices.sprayers;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

/**
 * Named container of spray models. addDefaults seeds it with the "Water Spray" model, which sprays
 * the default water particle.
 */
public class SprayModelMgr extends Composite<SprayModel> implements Serializable
{
    static final long serialVersionUID = 1;

    /** Name of the default water spray; the default sprinkler link model has the same name. */
    private static final String d_defaultModelName = Intl.intl("Water Spray");

    public SprayModelMgr()
    {
        this(Intl.intl("Spray Models"));
    }

    public SprayModelMgr(String name)
    {
        super(name, SprayModel.class);
    }

    /**
     * Adds the default water spray when the particle list has the water particle.
     */
    public void addDefaults(ParticleList particles)
    {
        // Without a water particle no default is added, and the manager stays empty.
        Particle water = particles.get(ParticleList.WATER);
        if (water != null)
            addDefault(new SprayModel(d_defaultModelName, water));
    }

    /**
     * Returns the default water spray if it sprays the water particle of the given list, otherwise
     * null.
     */
    public SprayModel getDefaultWaterSpray(ParticleList particles)
    {
        // The model is looked up by name, so renaming the default model makes this return null.
        SprayModel model = get(d_defaultModelName);
        Particle water = particles.get(ParticleList.WATER);
        // The particle check rejects a model that has the default name but sprays some other
        // particle.
        if (model != null && water != null && water.equals(model.getParticle()))
            return model;
        return null;
    }
}
