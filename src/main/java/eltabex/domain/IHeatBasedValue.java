package eltabex.domain;

import java.io.Serializable;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;

/**
 * Represents values which can either be constant or based on a heat-based ramp.
 */
public interface IHeatBasedValue extends Serializable {

    public static class Constant implements IHeatBasedValue {
        static final long serialVersionUID = 1L;

        /**Value used as-is.*/
        public final UnitDouble value;

        public Constant(UnitDouble val) {
            value = val;
        }

        @Override
        public boolean equals(Object obj) {
            // Only Constants compare equal, by their UnitDouble values; hashCode is overridden
            // to match.
            return (obj instanceof Constant) && value.equals(((Constant)obj).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString(){
            return value.toString();
        }
    }

    public static class Custom implements IHeatBasedValue {
        static final long serialVersionUID = 1L;

        /**Ramp used to determine the value.*/
        public final Ramp value;

        public Custom(Ramp r) {
            value = r;
        }

        @Override
        public boolean equals(Object obj) {
            // Only Custom values compare equal, and then only when their Ramps are equal.
            return (obj instanceof Custom) && value.equals(((Custom)obj).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString(){
            return value.toString();
        }
    }
}
