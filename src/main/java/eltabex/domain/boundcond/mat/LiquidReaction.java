/*
 * A reaction for liquids that adds a Rate holding the boiling temperature to the byproducts kept
 * by Reaction. The no-argument form uses a boiling point of 100 °C and byproducts with four null
 * parts and a zero heat of vaporization.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class LiquidReaction extends Reaction {
	static final long serialVersionUID = 1L;

	public final Rate d_rate;

	public LiquidReaction() { this(new Rate(), new ReacByproducts(null, null, null, null, SIUS.newud(0.0, UnitSystem.HEAT_OF_VAPORIZATION))); }
	public LiquidReaction(Rate rate, ReacByproducts byproducts) {
		super(byproducts);
		d_rate = rate;
	}
	
	/**
	 * Hashes only d_rate; equal objects still hash alike because equals also requires equal rates.
	 */
	@Override public int hashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(d_rate);
		return hash;
	}
	
	@Override public boolean equals(Object obj) {
		if(!(obj instanceof LiquidReaction)) { return false; }
		LiquidReaction lr = (LiquidReaction) obj;
		return(super.equals(obj)
				&& (d_rate.equals(lr.d_rate)));
	}
	
	/**
	 * Final holder for the boiling temperature; equals dereferences d_boilingTemp, so it must not
	 * be null.
	 */
	public static class Rate implements Serializable {
		static final long serialVersionUID = 1L;
		
		public final UnitDouble d_boilingTemp;
		
		public Rate(){ this(new UnitDouble(100, SI.CELSIUS)); }
		public Rate(UnitDouble boilingTemp) {
			d_boilingTemp = boilingTemp;
		}
		
		@Override public int hashCode() {
			int hash = 13;
			hash = 41 * hash + theUtil.hashCode(d_boilingTemp);
			return hash;
		}
		
		@Override public boolean equals(Object obj) {
			return((obj instanceof Rate)
					&& (d_boilingTemp.equals(((Rate) obj).d_boilingTemp)));
		}
	}
}
