/*
 * Describes a heat-flux-dependent value as either a fixed unit quantity (Constant) or a ramp
 * (Custom). Each variant is serializable, equals only the same variant holding an equal value, and
 * prints as that value.
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * A value that can be determined as a function of the heat fluxes occurring near a
 * surface.
 *
 */
public interface IHeatBasedValue extends Serializable {

  public static class Constant implements IHeatBasedValue {
    /**
     * Fixed serialization version; changing it makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = 1;

    public final UnitDouble value;


    public Constant(final UnitDouble val) {
      value = val;
    }


    @Override public boolean equals(final Object obj) {
      return obj instanceof Constant && this.value.equals(((Constant)obj).value);
    }

    @Override public String toString() { return value.toString(); }

  }


  public static class Custom implements IHeatBasedValue {
    static final long serialVersionUID = 1;

    public final Ramp value;


    public Custom(final Ramp r) { value = r; }


    /**
     * A Custom never equals a Constant, even when its ramp describes the same quantity.
     */
    @Override public boolean equals(final Object obj) {
      return obj instanceof Custom && this.value.equals(((Custom)obj).value);
    }


    @Override public String toString() { return value.toString(); }

  }

}
