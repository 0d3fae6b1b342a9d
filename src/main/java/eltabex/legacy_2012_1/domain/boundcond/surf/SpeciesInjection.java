/*
 * Ties a time-based injection value and its TimeFunction to one ExSpec species.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;

public class SpeciesInjection extends TimeBasedValue<Object> {

	static final long	serialVersionUID	= 1L;
	public final ExSpec	species;
	
	public SpeciesInjection( ExSpec species, Object value, TimeFunction timeFunc ) {
		super( value, timeFunc );
		this.species = species;
	}
	
	@Override
	public boolean equals( Object obj ) {
		if ( !(obj instanceof SpeciesInjection) ) return false;
		// Equality needs TimeBasedValue's own check and equal species, via ExSpec.equals.
		return super.equals( obj ) && species.equals( ((SpeciesInjection)obj).species );
	}
	
}
