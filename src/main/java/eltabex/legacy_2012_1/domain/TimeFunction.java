/*
 * Describes how a quantity changes over time. Each subclass holds one parameter value: a
 * UnitDouble time for TanH and TSquared, and a Ramp for a custom curve. Equality needs the same
 * subclass and equal values. Each subclass adds its own constant to the base hash, so the same
 * value under different shapes usually hashes differently.
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public abstract class TimeFunction<ValType> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	public final ValType val;
	
	public TimeFunction(ValType val) {
		this.val = val;
		}
	
	/**
	 * The default is TanH with a one-second parameter.
	 */
	public static TimeFunction newDefault() {
		return new TanH();
		}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeFunction))
			return false;
		TimeFunction tf = (TimeFunction) obj;
		return val.equals(tf.val);
		}
	
	public Object clone() {
		try {
			return super.clone();	
			} catch (CloneNotSupportedException ex) {} return null;
		}

	public int hashCode() {
		return 9581714 + val.hashCode();
		}
	
	
	
	
	
	
	
	
	
	public static class TanH extends TimeFunction<UnitDouble> {
		static final long serialVersionUID = 1L;
		
		public TanH() {
			this(new UnitDouble(1, SI.SECOND));
			}
		
		public TanH(UnitDouble val) {
			super(val);
			}

		/**
		 * The instanceof check keeps a TSquared holding the same value from comparing equal to a
		 * TanH.
		 */
		public boolean equals(Object obj) {
			return (obj instanceof TanH) && super.equals(obj);
			}

		public int hashCode() {
			return super.hashCode() + 337972;
			}
		}
	
	public static class TSquared extends TimeFunction<UnitDouble> {
		static final long serialVersionUID = 1L;

		public TSquared() {
			this(new UnitDouble(1, SI.SECOND));
			}
		
		public TSquared(UnitDouble val) {
			super(val);
			}

		public boolean equals(Object obj) {
			return (obj instanceof TSquared) && super.equals(obj);
			}
		
		public int hashCode() {
			return super.hashCode() + 36999738;
			}
		}
	
	public static class Custom extends TimeFunction<Ramp> {
		static final long serialVersionUID = 1L;
		
		public Custom(Ramp val) {
			super(val);
			}

		/**
		 * A ramp qualifies when its t column has time units and its f column is unitless. When
		 * requiresT0 is set, it also needs an entry whose t equals 0 seconds under
		 * UnitDouble.equals.
		 */
		public static boolean isRampValid(Ramp ramp, boolean requiresT0) {
			// unit types of the ramp's t and f columns
			if (!(	ramp.getTUnitType() == UnitSystem.TIME
					&& ramp.getFUnitType() == UnitSystem.UNITLESS))
				return false;
			// else correct units
			if (!requiresT0)
				return true;
			UnitDouble t0 = new UnitDouble(0, SI.SECOND);
			for (Ramp.Entry entry : ramp.getRecords())
				if (entry.t.equals(t0))
					return true;
			return false;
			}
		
		public boolean equals(Object obj) {
			return (obj instanceof Custom) && super.equals(obj);
			}

		public int hashCode() {
			return super.hashCode() + 374809418;
			}
		}
	}
