/*
 * Holds one property value that is a unit constant, a ramp, a constant input paired with a
 * fractional ramp, or the FDS default. The kind is read from the runtime class of val. The default
 * is recognized by identity with a private singleton marker, and readResolve keeps that marker
 * unique across serialization. Instances are built only through the static factories, because the
 * constructor is private.
 */
package eltabex.domain.variant;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class Variant implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public static enum Type {
		DEFAULT, CONSTANT, RAMP, FRACTIONAL_RAMP;
	}

	/**
	 * Special constant reference value to represent FDS default. This way we
	 * have non-null references as FDS defaults, as null is reserved to mean the
	 * property is undefined.
	 *
	 */
	public static final Variant DEFAULT = new Variant(DefObj.INSTANCE);

	/**
	 * Holds a UnitDouble, Ramp, FractionalRamp or DefObj.INSTANCE, depending on which factory
	 * built this instance.
	 */
	public final Object val;

	private Variant(Object val) {
		this.val = val;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Variant))
			return false;
		Variant other = (Variant) obj;
		// Compares only the held values, so two separately built constants with equal UnitDouble
		// values are equal.
		return theUtil.equal(val, other.val);
	}

	@Override
	public int hashCode() {
		return 2508582 + theUtil.hashCode(val.hashCode());
	}

	private Object readResolve() throws ObjectStreamException {
		// A deserialized instance whose val is null is replaced by DEFAULT.
		return val == null ? DEFAULT : this;
	}

	@Override
	public Variant clone() {
		// A ramp is copied. A fractional ramp gets a new wrapper around a copied ramp, keeping the
		// same constant input. Constants and the default return this same instance.
		if (val instanceof Ramp)
			return new Variant(((Ramp) val).clone());
		if (val instanceof FractionalRamp) {
			FractionalRamp oldVal = (FractionalRamp) val;
			return new Variant(new FractionalRamp(oldVal.constInput,
					(Ramp) oldVal.fractionalRamp.clone()));
		}

		// Kind of lazy... variants are otherwise immutable.
		return this;
	}

	public boolean isConstant() {
		return val instanceof UnitDouble;
	}

	public boolean isRamp() {
		return val instanceof Ramp;
	}

	public boolean isFractionalRamp() {
		return val instanceof FractionalRamp;
	}

	public boolean isDefault() {
		return val == DefObj.INSTANCE;
	}

	/**
	 * The checks run in order. Anything that is not a UnitDouble, Ramp or FractionalRamp,
	 * including the default marker, reports DEFAULT.
	 */
	public Type getType() {
		if (isConstant())
			return Type.CONSTANT;
		if (isRamp())
			return Type.RAMP;
		if (isFractionalRamp())
			return Type.FRACTIONAL_RAMP;
		return Type.DEFAULT;
	}

	public static Variant constant(UnitDouble val) {
		return new Variant(val);
	}

	public static Variant constant(double val, Unit unit) {
		return constant(new UnitDouble(val, unit));
	}

	public static Variant ramp(Ramp ramp) {
		return new Variant(ramp);
	}

	public static Variant def() {
		return DEFAULT;
	}

	public static Variant fracRamp(double val, Unit unit, Ramp ramp) {
		return fracRamp(new UnitDouble(val, unit), ramp);
	}

	public static Variant fracRamp(UnitDouble constVal, Ramp ramp) {
		return new Variant(new FractionalRamp(constVal, ramp));
	}

	// Private object used as the representative of the FDS default
	private static class DefObj implements Serializable {
		static final long serialVersionUID = 1L;

		public static final DefObj INSTANCE = new DefObj();

		/**
		 * Swaps each deserialized marker for the shared INSTANCE, so the identity check in
		 * isDefault still holds for deserialized values.
		 */
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	public static class FractionalRamp implements Serializable {
		static final long serialVersionUID = 1L;

		public final UnitDouble constInput;
		public final Ramp fractionalRamp;

		/**
		 * Private, so instances come only from Variant.fracRamp.
		 */
		private FractionalRamp(UnitDouble constInput, Ramp fractionalRamp) {
			this.constInput = constInput;
			this.fractionalRamp = fractionalRamp;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof FractionalRamp))
				return false;
			FractionalRamp other = (FractionalRamp) obj;
			return theUtil.equal(constInput, other.constInput)
					&& theUtil.equal(fractionalRamp, other.fractionalRamp);
		}

		@Override
		public int hashCode() {
			// Combines both fields as 31 * h1 + h2, using 0 for a null field. This matches equals,
			// which compares the same two fields.
			int h = constInput == null ? 0 : constInput.hashCode();
			return 31 * h + (fractionalRamp == null ? 0 : fractionalRamp.hashCode());
		}
	}
}
