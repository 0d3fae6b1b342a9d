/*
 * Holds surface temperature regulation settings in the serialized layout of this class and turns
 * them into the current TempRegulation when deserialized. The static factories put every boundary
 * value into a nested ThermalBCs and leave the deprecated top-level fields null or zero. Those
 * fields get values only from defaultReadObject, when a stream still carries them. readObject runs
 * first and, if the stream had no ThermalBCs, builds one from the deprecated fields. readResolve
 * then classifies the result with the is*TR predicates and calls the matching factory of the
 * current class.
 */
package eltabex.legacy.v131.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.domain.TimeFunction;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Legacy surface temperature regulation settings, resolved to the current class on deserialization.
 *
 */
public class TempRegulation implements Serializable {

    static final long serialVersionUID = 1;

    /**
     * The constructor sets the deprecated fields only to null or 0, so they hold data only after
     * being read from a stream; readObject then copies them into d_thermalBCs.
     */
    @Deprecated
    public final UnitDouble d_netHeatFlux;

    @Deprecated
    public final UnitDouble d_temperature;

    @Deprecated
    public final UnitDouble d_heatFlux;

    @Deprecated
    public final TimeFunction d_rampup;

    @Deprecated
    public final double d_emissivity;

    /**
     * May be null, since getDefaultHtCoef returns null; equals compares it null-safely through
     * theUtil.equal.
     */
    public final UnitDouble d_htCoef;

    public final ThermalBCs d_thermalBCs;

    public final boolean d_logarithmic;
    
    /**
     * Only newCalcTempTR sets this to true, and isCalcTempTR reads it here rather than from
     * d_thermalBCs.
     */
    public final boolean d_calculatedTemp;

    /**
     * Private, so instances come only from the static factories or from deserialization.
     */
    private TempRegulation(ThermalBCs boundaryConds, UnitDouble htCoef, boolean log, boolean calculatedTemp) {
        d_thermalBCs = boundaryConds;
        d_htCoef = htCoef;
        d_logarithmic = log;
        d_calculatedTemp = calculatedTemp;

        d_netHeatFlux = null;
        d_temperature = null;
        d_heatFlux = null;
        d_rampup = null;
        d_emissivity = 0;
    }

    /**
     * The regulation type follows from which ThermalBCs slots are non-null; a non-null netHeatFlux
     * makes isNetHeatFluxTR true.
     */
    public static TempRegulation newNetHeatFluxTR(UnitDouble netHeatFlux, double emissivity, UnitDouble htCoef, boolean log) {
        return new TempRegulation(new ThermalBCs(netHeatFlux, null, null, null, emissivity, getDefaultAdiabatic()), htCoef, log, getDefaultCalculatedTemp());
    }

    /**
     * Setting heatFlux makes isGrossFluxTR true, even when the flux value is zero.
     */
    public static TempRegulation newFixedHeatFluxTR(UnitDouble temperature, UnitDouble heatFlux, TimeFunction rampup, double emissivity, UnitDouble htCoef, boolean log) {
        return new TempRegulation(new ThermalBCs(null, temperature, heatFlux, rampup, emissivity, getDefaultAdiabatic()), htCoef, log, getDefaultCalculatedTemp());
    }

    public static TempRegulation newFixedTempTR(UnitDouble temperature, double emissivity, UnitDouble htCoef, boolean log) {
        return new TempRegulation(new ThermalBCs(null, temperature, null, null, emissivity, getDefaultAdiabatic()), htCoef, log, getDefaultCalculatedTemp());
    }

    /**
     * No flux or temperature is set here; the calculatedTemp flag alone marks the type.
     */
    public static TempRegulation newCalcTempTR(double emissivity, UnitDouble htCoef, boolean log) {
        return new TempRegulation(new ThermalBCs(null, null, null, null, emissivity, getDefaultAdiabatic()), htCoef, log, true);
    }

    /**
     * All four value slots are null and both flags are false, so isFixedTempTR is true for the
     * default even though it has no temperature.
     */
    public static TempRegulation newDefault() {
        return new TempRegulation(new ThermalBCs(null, null, null, null, getDefaultEmissivity(), getDefaultAdiabatic()), getDefaultHtCoef(), getDefaultLog(), getDefaultCalculatedTemp());
    }

    /**
     * Emissivity is fixed at 1 and every value slot is null; the adiabatic flag marks the type.
     */
    public static TempRegulation newAdiabaticTR(UnitDouble htCoef, boolean log) {
        return new TempRegulation(new ThermalBCs(null, null, null, null, 1, true), htCoef, log, getDefaultCalculatedTemp());
    }

    public static double getDefaultEmissivity() {
        return 0.9;
    }

    public static UnitDouble getDefaultHtCoef() {
        return null;
    }

    public static boolean getDefaultLog() {
        return false;
    }

    public static boolean getDefaultAdiabatic() {
        return false;
    }

    public static boolean getDefaultCalculatedTemp() {
        return false;
    }

    /**
     * Gives a zero heat flux with a default ramp and emissivity 0.9; because heatFlux is non-null,
     * this classifies as gross flux, not fixed temperature.
     */
    public static TempRegulation legacyDefaultTR() {
        return new TempRegulation(new ThermalBCs(null, null, SIUS.newud(0.0, UnitSystem.HEAT_FLUX), TimeFunction.newDefault(), 0.9, false), null, false, false);
    }

    public boolean isNetHeatFluxTR() {
        return d_thermalBCs.d_netHeatFlux != null;
    }

    public boolean isAdiabaticTR() {
        return d_thermalBCs.d_adiabatic;
    }

    /**
     * Fixed temperature is the fallback: it is true whenever none of the other four predicates
     * holds, whether or not d_temperature is set.
     */
    public boolean isFixedTempTR() {
        return !isNetHeatFluxTR() && !isAdiabaticTR() && !isGrossFluxTR() && !isCalcTempTR();
    }

    public boolean isCalcTempTR() {
        return d_calculatedTemp;
    }

    /**
     * readResolve checks this before isNetHeatFluxTR, so an instance with both heatFlux and
     * netHeatFlux set resolves as gross flux.
     */
    public boolean isGrossFluxTR() {
        return d_thermalBCs.d_heatFlux != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TempRegulation)) {
            return false;
        }
        TempRegulation reg = (TempRegulation)obj;

        // Equality covers the heat transfer coefficient, the log flag and the boundary conditions;
        // d_calculatedTemp is not compared.
        return theUtil.equal(this.d_htCoef, reg.d_htCoef) &&
            this.d_logarithmic == reg.d_logarithmic &&
            this.d_thermalBCs.equals(reg.d_thermalBCs);
    }

    /**
     * Contains surface heat balance boundary conditions.
     *
     */
    public static class ThermalBCs implements Serializable {
        static final long serialVersionUID = 1;

        public final UnitDouble d_temperature;
        public final UnitDouble d_heatFlux;
        public final UnitDouble d_netHeatFlux;
        public final double d_emissivity;
        public final TimeFunction d_rampup;
        public final boolean d_adiabatic;

        /**
         * The argument order (netHeatFlux, temperature, heatFlux, ...) differs from the field
         * order, and callers pass values by position, so swapping two UnitDouble arguments
         * compiles but changes the regulation type.
         */
        public ThermalBCs(UnitDouble netHeatFlux, UnitDouble temperature, UnitDouble heatFlux, TimeFunction rampup, double emissivity, boolean adiabatic) {
            d_temperature = temperature;
            d_heatFlux = heatFlux;
            d_netHeatFlux = netHeatFlux;
            d_emissivity = emissivity;
            d_rampup = rampup;
            d_adiabatic = adiabatic;
        }

        @Override
        public int hashCode() {
            // Combines the same six fields that equals compares, so equal objects hash the same.
            int hash = 7;
            hash = 31 * hash + theUtil.hashCode(d_temperature);
            hash = 31 * hash + theUtil.hashCode(d_heatFlux);
            hash = 31 * hash + theUtil.hashCode(d_netHeatFlux);
            hash = 31 * hash + theUtil.hashCode(d_rampup);
            hash = 31 * hash + theUtil.hashCode(d_emissivity);
            hash = 31 * hash + theUtil.hashCode(d_adiabatic);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ThermalBCs)) {
                return false;
            }
            ThermalBCs bc = (ThermalBCs)obj;

            // Emissivity is compared with ==, so 0.0 and -0.0 are equal and NaN never equals
            // itself.
            return theUtil.equal(this.d_temperature, bc.d_temperature) &&
                theUtil.equal(this.d_heatFlux, bc.d_heatFlux) &&
                theUtil.equal(this.d_netHeatFlux, bc.d_netHeatFlux) &&
                theUtil.equal(this.d_rampup, bc.d_rampup) &&
                this.d_emissivity == bc.d_emissivity &&
                this.d_adiabatic == bc.d_adiabatic;
        }
    }

    /**
     * Runs before readResolve and must leave d_thermalBCs non-null, because every predicate
     * readResolve uses dereferences it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        //a zero heat flux read from a file older than version 63 is treated as unset:
        UnitDouble heatFlux = d_heatFlux;
        // The version check applies only when the stream is a EltaBexObjectInputStream. Plain
        // ObjectInputStreams keep a zero flux as it is.
        if (in instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)in).getVersion() < 63 && d_heatFlux != null && d_heatFlux.getValueNoUnit() == 0) {
            heatFlux = null;
        }

        // Only streams without a ThermalBCs get past this check; when the stream already had one,
        // the local heatFlux goes unused and any zero flux inside it is kept.
        if (d_thermalBCs == null) {

            try {
                // The field is final, so it is set through Util.assignFinalField after default
                // reading; data taken from the deprecated fields always gets adiabatic false.
                Util.assignFinalField(this, "d_thermalBCs", new ThermalBCs(d_netHeatFlux, d_temperature, heatFlux, d_rampup, d_emissivity, false));
            } catch (Exception ex) {
                // A failed assignment is rethrown as IOException, so deserialization fails instead
                // of going on with a null d_thermalBCs.
                throw new IOException(ex);
            }
        }
    }

    /**
     * The order of the checks decides ties: adiabatic and calculated come before fixed
     * temperature, and gross flux comes before net flux.
     */
    private Object readResolve() throws ObjectStreamException {
        if (isAdiabaticTR()) {
            return eltabex.domain.boundcond.surf.TempRegulation.newAdiabaticTR(d_htCoef, d_logarithmic);
        } else if (isCalcTempTR()) {
            return eltabex.domain.boundcond.surf.TempRegulation.newCalcTempTR(d_thermalBCs.d_emissivity, d_htCoef, d_logarithmic);
        } else if (isFixedTempTR()) {
            // The fixed-temperature result gets a default TimeFunction, because this class keeps
            // no ramp for temperature alone.
            return eltabex.domain.boundcond.surf.TempRegulation.newFixedTempTR(d_thermalBCs.d_temperature, TimeFunction.newDefault(), d_thermalBCs.d_emissivity, d_htCoef, d_logarithmic);
        } else if (isGrossFluxTR()) {
            TimeFunction tempFunction, convFunction;
            // The stored ramp follows the sign of the flux: for heatFlux 5 it becomes convFunction
            // and tempFunction is the default; for 0 or -5 it becomes tempFunction and
            // convFunction is the default.
            if (d_thermalBCs.d_heatFlux.getValueNoUnit() > 0) {
                tempFunction = TimeFunction.newDefault();
                convFunction = d_thermalBCs.d_rampup;
            } else {
                tempFunction = d_thermalBCs.d_rampup;
                convFunction = TimeFunction.newDefault();
            }
            return eltabex.domain.boundcond.surf.TempRegulation.newFixedHeatFluxTR(d_thermalBCs.d_temperature, tempFunction, d_thermalBCs.d_heatFlux, convFunction, d_thermalBCs.d_emissivity, d_htCoef, d_logarithmic);
        } else if (isNetHeatFluxTR()) {
            return eltabex.domain.boundcond.surf.TempRegulation.newNetHeatFluxTR(d_thermalBCs.d_netHeatFlux, TimeFunction.newDefault(), d_thermalBCs.d_emissivity, d_htCoef, d_logarithmic);
        } else {
            // Unreachable: once the adiabatic, calculated and fixed-temperature checks fail, the
            // definition of isFixedTempTR leaves gross or net flux true.
            assert false;
            return null;
        }
    }
}
