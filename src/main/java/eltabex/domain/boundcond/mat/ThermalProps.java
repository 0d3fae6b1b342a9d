/*
 * Groups a material's thermal properties: conductivity and specific heat as IHeatBasedValue, plus
 * density, absorption coefficient and emissivity, all final and set once. The no-argument
 * constructor supplies constant defaults built with SIUS.newud and UnitSystem quantity kinds.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.domain.IHeatBasedValue;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class ThermalProps implements Serializable {
	static final long serialVersionUID = 1;
	
	/*** ENCAPSULATED STATE ***/
	
	public final IHeatBasedValue d_conductivity, d_specificHeat;
	public final UnitDouble d_density;
	public final UnitDouble d_absorptionCoeff;
	public final double d_emissivity;
	
	/*** CONSTRUCTOR ***/
	
	public ThermalProps() {
		// The arguments are in constructor order, not field order: conductivity 0.1, density 500,
		// specific heat 1.0, emissivity 0.9, absorption coefficient 50000.
		this(new IHeatBasedValue.Constant(SIUS.newud(0.1, UnitSystem.CONDUCTIVITY)), SIUS.newud(500, UnitSystem.DENSITY),
				new IHeatBasedValue.Constant(SIUS.newud(1.0, UnitSystem.SPEC_HEAT)), 0.9, SIUS.newud(50000, UnitSystem.ABSORPTION_COEFFICIENT));
	}
	public ThermalProps(IHeatBasedValue conductivity, UnitDouble density, IHeatBasedValue specificHeat, double emissivity, UnitDouble absorptionCoeff) {
		d_conductivity = conductivity;
		d_specificHeat = specificHeat;
		d_density = density;
		d_emissivity = emissivity;
		d_absorptionCoeff = absorptionCoeff;
	}
	
	/*** UTILITY METHODS ***/
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31*hash+theUtil.hashCode(d_emissivity);
		hash = 31*hash+theUtil.hashCode(d_density);
		hash = 31*hash+theUtil.hashCode(d_absorptionCoeff);
		hash = 31*hash+theUtil.hashCode(d_conductivity);
		hash = 31*hash+theUtil.hashCode(d_specificHeat);
		return(hash);
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ThermalProps))
			return(false);
		
		ThermalProps tp = (ThermalProps) obj;
		// Emissivity is compared as an exact double; every other field is dereferenced, so they
		// must be non-null for equals to work.
		return(d_emissivity == tp.d_emissivity && d_density.equals(tp.d_density) &&
				d_absorptionCoeff.equals(tp.d_absorptionCoeff) && d_conductivity.equals(tp.d_conductivity) &&
				d_specificHeat.equals(tp.d_specificHeat));
	}
}
