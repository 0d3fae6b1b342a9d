/*
 * Extends Reaction with a Rate. The Rate holds two exponents, a threshold temperature and one
 * ISpecification: either AESpec (pre-exponential factor and activation energy) or RefSpec
 * (reference temperature, pyrolysis range and heating rate). Equality and hashing cascade from the
 * superclass through the rate to its specification. Two serialization hooks adjust stored data.
 * AESpec re-attaches the current unit to its factor for stream versions below 34. RefSpec fills in
 * missing range and rate values from its defaults.
 */
package eltabex.domain.boundcond.mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class SolidReaction extends Reaction {
	static final long serialVersionUID = 1;
	
	/*** ENCAPSULATED STATE ***/
	
	public final Rate d_rate;
	
	/*** CONSTRUCTORS ***/
	
	public SolidReaction() {
		// The default has a default Rate and a byproducts object with no residues and null heat.
		this(new Rate(), new ReacByproducts());
	}
	public SolidReaction(Rate rate, ReacByproducts byproducts) {
		super(byproducts);
		d_rate = rate;
	}
	
	/*** UTILITY METHODS ***/
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 37*hash+super.hashCode();
		hash = 31*hash+theUtil.hashCode(d_rate);
		return(hash);
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SolidReaction))
			return(false);
		
		SolidReaction reac = (SolidReaction) obj;
		return(super.equals(obj) && d_rate.equals(reac.d_rate));
	}
	
	/*** DATA TYPES ***/
	
	public static class Rate implements Serializable {
		static final long serialVersionUID = 1;
		
		public final double d_tempExponent;
		public final double d_massFracExponent;
		public final UnitDouble d_thresholdTemp;
		public final ISpecification d_spec;
		
		public Rate() {
			// The mass-fraction exponent is 1 and the temperature exponent is 0; the threshold is
			// −273.15 °C, which is absolute zero.
			this(1, 0, new UnitDouble(-273.15, SI.CELSIUS), new RefSpec());
		}
		/**
		 * Takes the mass-fraction exponent before the temperature exponent, the reverse of the
		 * field order, so callers must pass the arguments in this order.
		 */
		public Rate(double massFracExp, double tempExp, UnitDouble thresholdTemp, ISpecification spec) {
			d_tempExponent = tempExp;
			d_massFracExponent = massFracExp;
			d_thresholdTemp = thresholdTemp;
			d_spec = spec;
		}
		
		@Override
		public int hashCode() {
			int hash = 7;
			hash = 31*hash+theUtil.hashCode(d_tempExponent);
			hash = 31*hash+theUtil.hashCode(d_massFracExponent);
			hash = 31*hash+theUtil.hashCode(d_thresholdTemp);
			hash = 31*hash+theUtil.hashCode(d_spec);
			return(hash);
		}
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Rate))
				return(false);
			
			Rate r = (Rate) obj;
			// Both exponents are compared as exact doubles.
			return(d_tempExponent == r.d_tempExponent && d_massFracExponent == r.d_massFracExponent &&
					theUtil.equal(d_thresholdTemp, r.d_thresholdTemp) && d_spec.equals(r.d_spec));
		}
		
		/**
		 * Extends Serializable so that either specification serializes along with its Rate.
		 */
		public static interface ISpecification extends Serializable {}
		public static class AESpec implements ISpecification {
			static final long serialVersionUID = 1;
			
			public final UnitDouble d_a;
			public final UnitDouble d_e;
			
			/**
			 * The default factor is 1e13 in the unit system's pre-exponential unit, and the
			 * activation energy is zero.
			 */
			public AESpec() {this(SIUS.newud(1e13, UnitSystem.REAC_PRE_EXP_FACTOR), SIUS.newud(0, UnitSystem.ACTIVATION_ENERGY));}
			public AESpec(UnitDouble a, UnitDouble e) {
				d_a = a;
				d_e = e;
			}
			
			private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
				stream.defaultReadObject();
				
				// Applies only when the stream is an EltaBexObjectInputStream reporting a version
				// below 34; data from any other stream is kept exactly as read.
				if (stream instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream) stream).getVersion() < 34) {
					// files from older versions: keep the stored value of d_a but attach the current unit
					double val = d_a.getValueNoUnit();
					UnitDouble aNew = new UnitDouble(val, SIUS.unit(UnitSystem.REAC_PRE_EXP_FACTOR));
					
					// d_a is final and already set by defaultReadObject, so it is reassigned
					// through Util.assignFinalField; any failure there is rethrown as an
					// IOException.
					try {Util.assignFinalField(this, "d_a", aNew);}
					catch (Exception e) {throw new IOException(e);}
				}
			}
			
			@Override
			public int hashCode() {
				int hash = 7;
				hash = 31*hash+theUtil.hashCode(d_a);
				hash = 31*hash+theUtil.hashCode(d_e);
				return(hash);
			}
			@Override
			public boolean equals(Object obj) {
				if (!(obj instanceof AESpec))
					return(false);
				
				AESpec spec = (AESpec) obj;
				return(d_a.equals(spec.d_a) && d_e.equals(spec.d_e));
			}
		}
		
		public static class RefSpec implements ISpecification {
			static final long serialVersionUID = 1;
			
			public final UnitDouble d_refTemp;
			public final UnitDouble d_pyrolysisRange;
			public final UnitDouble d_heatingRate;
			
			/**
			 * The defaults are a reference temperature of 100 °C, a pyrolysis range of 80 in
			 * Celsius, and a heating rate of 5 K per minute.
			 */
			public RefSpec() {this(new UnitDouble(100, SI.CELSIUS), new UnitDouble(80, SI.CELSIUS), new UnitDouble(5, SI.KELVIN.divide(NonSI.MINUTE)));}
			public RefSpec(UnitDouble refTemp, UnitDouble pyrolysisRange, UnitDouble heatingRate) {
				d_refTemp = refTemp;
				d_pyrolysisRange = pyrolysisRange;
				d_heatingRate = heatingRate;
			}
			
			@Override
			public int hashCode() {
				int hash = 7;
				hash = 31*hash+theUtil.hashCode(d_refTemp);
				hash = 31*hash+theUtil.hashCode(d_pyrolysisRange);
				hash = 31*hash+theUtil.hashCode(d_heatingRate);
				return(hash);
			}
			@Override
			public boolean equals(Object obj) {
				if (!(obj instanceof RefSpec))
					return(false);
				
				RefSpec spec = (RefSpec) obj;
				return(d_refTemp.equals(spec.d_refTemp) && d_pyrolysisRange.equals(spec.d_pyrolysisRange) && d_heatingRate.equals(spec.d_heatingRate));
			}
			
			/*** SERIALIZATION ***/
			
			private Object readResolve() throws ObjectStreamException {
				UnitDouble range = d_pyrolysisRange, rate = d_heatingRate;
				// If either value is null, both are taken from a fresh default RefSpec, even if
				// one was stored. d_refTemp is kept as read, and a new instance replaces the
				// deserialized one.
				if (range == null || rate == null) {
					RefSpec defSpec = new RefSpec();
					range = defSpec.d_pyrolysisRange;
					rate = defSpec.d_heatingRate;
				}
				
				return(new RefSpec(d_refTemp, range, rate));
			}
		}
	}
}
