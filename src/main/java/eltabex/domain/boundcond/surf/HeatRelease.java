package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** Describes the heat release properties of a surface, which can either be an HRRPUA or an MLRPUA.
 */
public class HeatRelease implements Serializable {
    static final long serialVersionUID = 1L;

    public final Type d_type; 
    /** The extinction coefficient in the extinction model for the fire. */
    public final UnitDouble d_extingCoeff;

    /** Constructs a new {@link HeatRelease} object with a default {@link HRRType} and an extinction coefficient of $0$. */
    public HeatRelease() {
        // The default is an HRR type of 1000 kW/m² with a zero extinction coefficient, unlike the
        // zero-HRR fallback in GeneralSurfDesc.
        this(new HRRType(), new UnitDouble(0.0, SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT)));
    }

    /** Constructs a new {@link HeatRelease} object with all of the specified parameters. 
     * @param type specifies the type of heat release model - HRR or MLR.
     * @param extingCoeff the extinction coefficient in the extinction model for the fire. */
    public HeatRelease(Type type, UnitDouble extingCoeff) {
        d_type = type; d_extingCoeff = extingCoeff;
    }

    @Override public int hashCode() {
        int hash = 7;
        hash = 31 * hash + theUtil.hashCode(d_type);
        hash = 31 * hash + theUtil.hashCode(d_extingCoeff);
        return hash;
    }

    @Override public boolean equals(Object obj) {
        if (!(obj instanceof HeatRelease)) return false;
        HeatRelease hr = (HeatRelease) obj;
        // Neither field is null-checked here, so this requires d_type and d_extingCoeff to be
        // non-null on this object.
        return d_type.equals(hr.d_type) && d_extingCoeff.equals(hr.d_extingCoeff);
    }

    /**
     * There are two types of Heat Release Model (HRM) currently supported -
     * {@link HRRType} and {@link MLRType}.
     */
    public abstract static class Type extends TimeBasedValue<UnitDouble> {
        static final long serialVersionUID = 1L;

		/** Constructs a new {@link Type} object with the given value and the given time function.
		 * @param hrrpua the heat release value
		 * @param tFunc specifies how the value changes with time
		 */
		public Type(UnitDouble hrrpua, TimeFunction tFunc) {
			super(hrrpua, tFunc);
		}

        @Override public int hashCode() {
            int hash = 7;
            hash = 31 * hash + super.hashCode();
            return hash;
        }

        @Override public boolean equals(Object obj) {
            // This accepts any Type subclass, so the subclasses narrow it with their own
            // instanceof check to keep an HRR from equalling an MLR of the same value.
            return (obj instanceof Type) && super.equals(obj);
        }
    }
    
    /**
     * Heat release described by a heat release rate per unit area (HRRPUA).
     */
    public static class HRRType extends Type {
        static final long serialVersionUID = -2937414973907714621L;

		/** Constructs a new {@link HRRType} object with the default heat release rate per unit area 
		 * of 1000 kW/m<sup>2</sup> and the default time function.*/
        public HRRType() {
            this(new UnitDouble(1000.0, SIUS.unit(UnitSystem.HRRPUA)), TimeFunction.newDefault());
        }
		/** Constructs a new {@link HRRType} object with the given heat release rate per unit area (HRRPUA) 
         * and the given time function.
         * @param hrrpua the heat release rate per unit area (HRRPUA)
         * @param tFunc specifies how the value changes with time
         */
        public HRRType(UnitDouble hrrpua, TimeFunction tFunc) {
            super(hrrpua, tFunc);
        }

        @Override public int hashCode() {
            int hash = 7;
            hash = 31 * hash + super.hashCode();
            return hash;
        }

        @Override public boolean equals(Object obj) {
            // The HRRType check stops an HRRType with the same value and time function from
            // equalling an MLRType.
            return obj instanceof HRRType && super.equals(obj);
        }
    }

    /**
     * Heat release described by a mass loss rate per unit area (MLRPUA).
     */
    public static class MLRType extends Type {
        static final long serialVersionUID = 6552285593797687956L;

        public MLRType() {
            // The default mass loss rate is zero, so a new MLR surface releases nothing until a
            // value is set.
            this(new UnitDouble(0.0, SIUS.unit(UnitSystem.MLRPUA)), TimeFunction.newDefault());
        }

        public MLRType(UnitDouble mlrpua, TimeFunction tFunc) {
        	super(mlrpua, tFunc);
        }

		/**
		 * This overrides equals without hashCode, so it inherits Type's hashCode; equal objects
		 * still hash the same because the class test only narrows equality.
		 */
		@Override public boolean equals(Object obj) { return (obj instanceof MLRType) && super.equals(obj); }
    }
}
