/*
 * Holds the density, specific heat and initial temperature of particles as immutable unit-carrying
 * values, fixed at construction. The no-argument constructor fills in water-like density and
 * specific heat and leaves the initial temperature null. Equality and hashing combine all three
 * fields, so two instances with equal values are interchangeable.
 */
package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/** Thermal properties of particles. */
public
class ThermalProps implements Serializable {
	//---------------------------------------------------------- Public Fields
	/** Density 		(M/L<sup>3</sup>) */
	public final UnitDouble d_density;
	
	/** Specific Heat 	(L<sup>2</sup>/(t<sup>2</sup>T)) */
	public final UnitDouble d_specificHeat;
	
	/** Initial Temperature */
	public final UnitDouble d_initTemp;
	
	//-------------------------------------------------------- Public Methods
	/** Default properties: External conditions, water. */
	public ThermalProps() {
		// Passes 1000.0 for density and 4.184 for specific heat, both created through SIUS in
		// their unit categories; a null initial temperature leaves that value unset.
		this(SIUS.newud(1000.0, UnitSystem.DENSITY), 
			 SIUS.newud(4.184, UnitSystem.SPEC_HEAT), 
			 null);
	}
	
	/** Creates thermal properties according to the specified parameters. */
	public ThermalProps(final UnitDouble density, 
						final UnitDouble specHeat, 
						final UnitDouble initTemp) {

		d_density 	   = density;
		d_specificHeat = specHeat;
		d_initTemp 	   = initTemp;
	}
	
	//----------------------------------------------- Object Method Overrides
	public boolean equals(final Object other) {
		if (!(other instanceof ThermalProps)) return false;
		final ThermalProps props = (ThermalProps) other;
		
		// Calls equals directly on this object's density and specific heat, so those two must be
		// non-null; only the initial temperature goes through theUtil.
		return d_density.equals(props.d_density) &&
			   d_specificHeat.equals(props.d_specificHeat) &&
			   theUtil.equal(d_initTemp, props.d_initTemp);
	}
	
	public int hashCode() {
		// Adds the field hashes to a fixed constant, so instances that are equal by field give the
		// same sum.
		return 2016388916 + 
			   d_density.hashCode() + 
			   d_specificHeat.hashCode() + 
			   theUtil.hashCode(d_initTemp);
	}

	//---------------------------------------------------- Static Data Fields
	static final long serialVersionUID = 1;
}
