/*
 * Describes how a quantity changes over time. TanH and TSquared are parameterized by a time value,
 * and Custom by a user-defined Ramp. Equality needs the same subclass and an equal parameter.
 */
package eltabex.domain;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.ramp.Ramp;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

public abstract class TimeFunction<ValType> implements Serializable,Cloneable {
	static final long serialVersionUID = 1L;
	
	public final ValType val;
	
	public TimeFunction(ValType val) {
		this.val = val;
	}
	
	/** the default used when a function is not specified. */
	public static TimeFunction newDefault() {
		// The default is a TanH with a parameter of 1.0 s.
		return new TanH();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TimeFunction))
			return false;
		
		return val.equals(((TimeFunction)obj).val);
	}
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		// Each subclass adds its own constant, so a TanH and a TSquared with equal values usually
		// hash differently. They are never equal either, because each equals also checks the
		// subclass.
		return 9581714 + val.hashCode();
	}
	
	public static class TanH extends TimeFunction<UnitDouble> {
		static final long serialVersionUID = 1L;
		
		public TanH() {
			this(new UnitDouble(1.0,SI.SECOND));
		}
		
		public TanH(UnitDouble val) {
			super(val);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof TanH && super.equals(obj);
		}
		
		@Override
		public int hashCode() {
			return super.hashCode() + 337972;
		}
	}
	
	public static class TSquared extends TimeFunction<UnitDouble> {
		static final long serialVersionUID = 1L;
		
		public TSquared() {
			this(new UnitDouble(1.0,SI.SECOND));
		}
		
		public TSquared(UnitDouble val) {
			super(val);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof TSquared && super.equals(obj);
		}
		
		@Override
		public int hashCode() {
			return super.hashCode() + 36999738;
		}
	}
	
	/** user-specified ramp function */
	public static class Custom extends TimeFunction<Ramp> {
		static final long serialVersionUID = 1L;
		
		public Custom(Ramp val) {
			super(val);
		}
		
		/** 
		 * Returns true if the ramp can be used as a custom 
		 * ramp function.
		 */
		public static boolean isRampValid(Ramp ramp, boolean requiresT0) {
			// A ramp qualifies only when its time axis uses time units and its function axis is
			// unitless; both checks apply whether or not requiresT0 is set.
			if(ramp.getTUnitType() != UnitSystem.TIME ||
			   ramp.getFUnitType() != UnitSystem.UNITLESS)
				return false;
			
			// if we require t=0 and we have no such record, then return false.
			if(requiresT0) {
				// Example: a ramp with records at 0 s and 10 s passes, while one starting at 5 s
				// fails when requiresT0 is true.
				UnitDouble t0 = new UnitDouble(0.0,SI.SECOND);
				boolean hasT0 = false;
				for(Ramp.Entry entry : ramp.getRecords())
					if(entry.t.equals(t0)) {
						hasT0 = true;
						break;
					}
				if(!hasT0) return false;
			}
			
			return true;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof Custom && super.equals(obj);
		}
		
		@Override
		public int hashCode() {
			return super.hashCode() + 374809418;
		}
	}
}
