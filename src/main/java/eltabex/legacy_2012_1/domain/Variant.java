/*
 * Holds one value of one of several kinds: a UnitDouble, a Ramp together with the inputs it may
 * use, or a placeholder object for the default case. Equality and hashing go by the value.
 * UnitDoubleVar and RampVar also require the same subclass for equality and add their own constant
 * to the base hash.
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public abstract class Variant<ValType> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	public final ValType val;
	
	public Variant(ValType val) {
		this.val = val;
		}

	public boolean equals(Object obj) {
		if (!(obj instanceof Variant))
			return false;
		Variant vari = (Variant) obj;
		return val.equals(vari.val);
		}

	public Object clone() {
		try {
			return super.clone();	
			} catch (CloneNotSupportedException ex) {} return null;
		}

	public int hashCode() {
		return 2508582 + val.hashCode();
		}
	
	
	
	
	public static class UnitDoubleVar extends Variant<UnitDouble> {
		static final long serialVersionUID = 1L;
		
		public UnitDoubleVar(UnitDouble val) {
			super(val);
			}
		
		public boolean equals(Object obj) {
			return (obj instanceof UnitDoubleVar) && super.equals(obj);
			}

		public int hashCode() {
			return super.hashCode() + 72759690;
			}
		}
	
	/**
	 * Each instance gets a fresh Object and equals is not overridden, so two separately
	 * constructed DefaultVar instances never compare equal. A clone shares val, however, and so
	 * equals its source.
	 */
	public static class DefaultVar extends Variant<Object> {
		private static final long serialVersionUID = 4977582228191008312L;

		public DefaultVar() {
			super(new Object());
			}
		}
	
	public static class RampVar extends Variant<Ramp> {
		static final long serialVersionUID = 1L;
		
		/**
		 * Not part of equals or hashCode, so two RampVars with equal ramps are equal whatever
		 * inputs they list.
		 */
		public final IRampInput[] possibleInputs;
		
		public RampVar(Ramp val, IRampInput... possibleInputs) {
			super(val);
			this.possibleInputs = possibleInputs;
			}
	
		public boolean equals(Object obj) {
			return (obj instanceof RampVar) && super.equals(obj);
			}

		public int hashCode() {
			return super.hashCode() - 2088152933;
			}
		}
	}
