package eltabex.legacy_2012_1.domain.particle;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * Composite for lists of {@link Particle} classes (PART records).
 */
public class ParticleList extends Composite<Particle> {
	static final long serialVersionUID = 1L;

	/** Name of the massless tracer particle that surfaces emitting tracers use. */
	public static final String TRACER = Intl.intl("Tracer");

	/** Name of the default water droplet particle. */
	public static final String WATER = Intl.intl("Water");

	public ParticleList() {
		this(Intl.intl("Particles"));
	}

	public ParticleList(String name) {
		super(name, Particle.class);
	}

	/**
	 * Adds the default water droplet particle unless a particle of that name exists.
	 */
	public void addDefaults() {
		// Each call builds a new default description. The default particle starts with no FYI
		// text.
		addDefault(new Particle(WATER, new WaterPartDesc()));
	}
}
