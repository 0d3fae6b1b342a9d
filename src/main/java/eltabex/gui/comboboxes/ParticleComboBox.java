package eltabex.gui.comboboxes;

import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

/**
 * A Combo Box that handles Particles.
 */
public class ParticleComboBox extends PyroComboBox<Particle> {
	private static final long serialVersionUID = -9040537254460011684L;

	/**
	 * Creates a new Combo Box that lists instances of {@link Particle} contained
	 * within there corresponding manager.
	 * 
	 * @param manager Corresponding manager
	 */
	public ParticleComboBox(ParticleList manager) {
		// No null entry; the first particle is selected by default.
		super(manager, Particle.class);
	}

	/**
	 * Creates a new Combo Box that lists instances of {@link Particle} contained
	 * within there corresponding manager with the specified default item
	 * selected.
	 * 
	 * @param manager Corresponding manager
	 * @param defObj The initial selected item
	 * @param nullName The name of a null selection.
	 */
	public ParticleComboBox(ParticleList manager, Particle defObj, String nullName) {
		// A null entry is listed first under nullName; defObj may be null to select it.
		super(manager, defObj, nullName, Particle.class);
	}
}
