/*
 * An injection value and time function, held by TimeBasedValue, tied to one species. hashCode and
 * equals add the species to the superclass's value and function.
 */
package eltabex.domain.boundcond.surf;

import eltabex.domain.ExSpec;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;

import thunderheadeng.util.theUtil;

/**
 * An immutable time-based injection rates for a chemical species.
 */
public class SpeciesInjection extends TimeBasedValue<Object> {

	static final long serialVersionUID = 1L;

	public final ExSpec species;

	public SpeciesInjection(ExSpec species, Object value, TimeFunction timeFunc) {
		super(value, timeFunc);
		this.species = species;
	}

	@Override public int hashCode() {
		int hash = 7;
		hash = 31 * hash + super.hashCode();
		hash = 31 * hash + theUtil.hashCode(species);
		return hash;
	}

	@Override public boolean equals(Object obj) {
		if (obj instanceof SpeciesInjection == false)
			return false;
		SpeciesInjection inj = (SpeciesInjection) obj;

		// Both the inherited value and function must match, and the species must be equal by
		// equals rather than by identity.
		return super.equals(inj) && species.equals(inj.species);
	}

}
