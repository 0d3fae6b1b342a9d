package eltabex.domain.variant;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Value holder that is a default marker, a UnitDouble constant, a Ramp, or a FractionalRamp.
 */
public class Variant implements Serializable, Cloneable {
	public static enum Type { DEFAULT, CONSTANT, RAMP, FRACTIONAL_RAMP; }
	
	static final long serialVersionUID = 1L;

	/**
	 * Marker payload for DEFAULT; readResolve keeps it a single instance after deserialization so
	 * isDefault's identity check holds.
	 */
	private static class DefObj implements Serializable {
		static final long serialVersionUID = 1L;
		public static final DefObj INSTANCE = new DefObj(); 		
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	public static final Variant DEFAULT = new Variant(DefObj.INSTANCE);
	
	public static class FractionalRamp implements Serializable {
		static final long serialVersionUID = 1L;

		public final UnitDouble constInput;
		public final Ramp fractionalRamp;
		
		private FractionalRamp(UnitDouble constInput, Ramp fractionalRamp) {
			this.constInput = constInput;
			this.fractionalRamp = fractionalRamp;
		}
	}

	public final Object val;
	private Variant(Object val) {
		this.val = val;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof Variant == false) {
			return false;
		} else {
			Variant var = (Variant)obj;
			return theUtil.equal(this.val, var.val);
		}
	}
	
	public int hashCode() {
		return 2508582 + theUtil.hashCode(this.val.hashCode());
	}

	/**
	 * A deserialized Variant with a null payload is mapped to DEFAULT.
	 */
	private Object readResolve() throws ObjectStreamException {
		if (this.val==null)
			return DEFAULT;
		return this;
	}
	
	@Override
	public Variant clone() {
		if (val instanceof Ramp)
			return new Variant((Ramp)((Ramp)val).clone());
		else if (val instanceof FractionalRamp) {
			FractionalRamp oldVal = (FractionalRamp)val;
			// Only the ramp is copied; the constant is shared.
			return new Variant(new FractionalRamp(oldVal.constInput, (Ramp)oldVal.fractionalRamp.clone()));
		}
		
		return this;
	}
	
	public boolean isConstant() { return val instanceof UnitDouble; }
	public boolean isRamp() { return val instanceof Ramp; }
	public boolean isFractionalRamp() { return val instanceof FractionalRamp; }
	public boolean isDefault() { return val==DefObj.INSTANCE; }
	
	/**
	 * Anything other than a constant or a ramp kind, including the default marker, reports
	 * DEFAULT.
	 */
	public Type getType() {
		if (isConstant())
			return Type.CONSTANT;
		else if (isRamp())
			return Type.RAMP;
		else if (isFractionalRamp())
			return Type.FRACTIONAL_RAMP;
		else
			return Type.DEFAULT;
	}
	
	public static Variant constant(UnitDouble val) { return new Variant(val); }
	public static Variant constant(double val, Unit unit) { return constant(new UnitDouble(val, unit)); }
	public static Variant ramp(Ramp ramp) { return new Variant(ramp); }
	public static Variant def() { return DEFAULT; }
	public static Variant fracRamp(double val, Unit unit, Ramp ramp) { return fracRamp(new UnitDouble(val, unit), ramp); }
	public static Variant fracRamp(UnitDouble constVal, Ramp ramp) {
		return new Variant(new FractionalRamp(constVal, ramp));
	}
}
