/*
 * Keeps the legacy serialized variant classes readable; readResolve swaps each object read for the
 * current variant type.
 */
package eltabex.legacy.v49.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;

/**
 * Saved form of eltabex.domain.Variant before file version 50: a constant or a ramp held by a
 * subclass. Reading one gives today's {@link eltabex.domain.variant.Variant}.
 */
public abstract class Variant<ValType> implements Serializable {
	static final long serialVersionUID = 1L;

	public final ValType val;

	protected Variant(ValType val) {
		this.val = val;
	}

	/**
	 * Chooses by the runtime class of val: a UnitDouble becomes a constant, a Ramp becomes a ramp,
	 * and anything else, including null, becomes the default variant. RampVar's possibleInputs are
	 * not carried over.
	 */
	protected Object readResolve() throws ObjectStreamException {
		if (val instanceof UnitDouble)
			return eltabex.domain.variant.Variant.constant((UnitDouble) val);
		if (val instanceof Ramp)
			return eltabex.domain.variant.Variant.ramp((Ramp) val);
		return eltabex.domain.variant.Variant.def();
	}

	public static class UnitDoubleVar extends Variant<UnitDouble> {
		static final long serialVersionUID = 1L;

		public UnitDoubleVar(UnitDouble val) {
			super(val);
		}
	}

	public static class RampVar extends Variant<Ramp> {
		static final long serialVersionUID = 1L;

		public final IRampInput[] possibleInputs;

		public RampVar(Ramp val, IRampInput... possibleInputs) {
			super(val);
			this.possibleInputs = possibleInputs;
		}
	}
}
