package eltabex.domain.quantity;

import eltabex.Intl;

/**
 * The category of objects that a per-object {@link Quantity} is created for. The category name
 * matches the category name of the tree entry point of those objects.
 */
public enum QuantityCategory {
	SPECIES(Intl.intl("Species")),
	MATERIAL(Intl.intl("Material")),
	PARTICLE(Intl.intl("Particle")),
	HVAC(Intl.intl("HVAC"));

	/** The name of the category as it is presented to the user. */
	public final String category;

	QuantityCategory(String category) {
		// Each name must stay the same as its tree entry point's category name, as the class
		// comment requires.
		this.category = category;
	}
}
