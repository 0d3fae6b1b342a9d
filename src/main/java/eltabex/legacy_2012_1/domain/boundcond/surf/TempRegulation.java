/*
 * Immutable choice between two temperature regulation modes: a net heat flux alone, or a fixed
 * temperature/heat-flux setting with ramp and emissivity. The constructor is private, and each
 * factory leaves the other mode's fields null (emissivity 0 for net mode). isNetHeatFluxTR and
 * equals tell the modes apart by whether the net heat flux is set.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class TempRegulation implements Serializable {
	
	static final long			serialVersionUID	= 1L;
	
	public final UnitDouble		d_netHeatFlux;
	
	public final UnitDouble		d_temperature;
	public final UnitDouble		d_heatFlux;
	public final TimeFunction	d_rampup;
	public final double			d_emissivity;
	
	private TempRegulation( UnitDouble netHeatFlux, UnitDouble temperature, UnitDouble heatFlux, TimeFunction rampup, double emissivity ) {
		d_netHeatFlux = netHeatFlux;
		d_temperature = temperature;
		d_heatFlux = heatFlux;
		d_rampup = rampup;
		d_emissivity = emissivity;
	}
	
	public static TempRegulation newNetHeatFluxTR( UnitDouble netHeatFlux ) {
		return new TempRegulation( netHeatFlux, null, null, null, 0 );
	}
	public static TempRegulation newFixedHeatFluxTR( UnitDouble temperature, UnitDouble heatFlux, TimeFunction rampup, double emissivity ) {
		return new TempRegulation( null, temperature, heatFlux, rampup, emissivity );
	}
	public static TempRegulation newDefault() {
		// Default is the fixed mode with no temperature, zero heat flux in SI units, the default
		// ramp and emissivity 0.9.
		return new TempRegulation( null, null, SIUS.newud( 0, UnitSystem.HEAT_FLUX ), TimeFunction.newDefault(), 0.9 );
	}
	
	public boolean isNetHeatFluxTR() { return d_netHeatFlux != null; }
	
	public boolean equals( Object obj ) {
		if ( !(obj instanceof TempRegulation) ) return false;
		TempRegulation reg = (TempRegulation)obj;
		
		// Only the fields of this instance's mode are compared. In fixed mode the temperature may
		// be null, so it is compared null-safely, while heat flux and ramp must be non-null.
		if ( d_netHeatFlux != null ) {
			return d_netHeatFlux.equals( reg.d_netHeatFlux );
		} else {
			return theUtil.equal( d_temperature, reg.d_temperature )
				&& d_heatFlux.equals( reg.d_heatFlux )
				&& d_rampup.equals( reg.d_rampup )
				&& d_emissivity == reg.d_emissivity;
		}
	}
	
}
