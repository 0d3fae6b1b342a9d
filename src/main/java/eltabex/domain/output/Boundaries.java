package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

/**
 * Boundary file output (BNDF records): the solid-phase quantities written on all boundaries, with
 * the PROP settings used by the pressure coefficient and gauge heat flux quantities.
 */
public class Boundaries extends AMeasurementSet {

    static final long serialVersionUID = 1L;

    /** Emissivity assumed by FDS when a PROP gives none. */
    private static final double DEF_GAUGE_EMISSIVITY = 0.9;

    private UnitDouble d_pressCoeffCharVel;
    private UnitDouble d_gaugeTemperature;
    /**
     * Boxed so that readObject can tell a missing stored value (null) from a real one.
     */
    private Double d_gaugeEmissivity;

    public Boundaries(IQuantity... measurements) {
        super(measurements);
        // The characteristic velocity defaults to 1 only when pressure coefficient is among the
        // starting measurements; later changes to the quantities do not update it.
        d_pressCoeffCharVel = getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create()) ? SIUS.newud(1,
                UnitSystem.VELOCITY) : null;
        d_gaugeTemperature = null;
        // Every new set starts with the FDS default emissivity, whatever its measurements.
        d_gaugeEmissivity = DEF_GAUGE_EMISSIVITY;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Streams written before the emissivity was stored get the FDS default.
        if (d_gaugeEmissivity == null)
            d_gaugeEmissivity = DEF_GAUGE_EMISSIVITY;
    }

    /**
     * Every measurement in a Boundaries set must support output type 16.
     */
    @Override
    public long getOutputType() {
        return 16L;
    }

    public UnitDouble getPressCoeffCharVel() {
        return d_pressCoeffCharVel;
    }

    public void setPressCoeffCharVel(UnitDouble charVel) {
        d_pressCoeffCharVel = charVel;
        changedEvt();
    }

    public UnitDouble getGaugeTemperature() {
        return d_gaugeTemperature;
    }

    public void setGaugeTemperature(UnitDouble gaugeTemp) {
        d_gaugeTemperature = gaugeTemp;
        changedEvt();
    }

    public double getGaugeEmissivity() {
        return d_gaugeEmissivity;
    }

    public void setGaugeEmissivty(double gaugeEmissivity) {
        d_gaugeEmissivity = gaugeEmissivity;
        changedEvt();
    }

    /**
     * Returns a new set holding the quantities of existing followed by those of added. Settings
     * come from existing, with any it leaves unset taken from added; neither argument is changed.
     */
    public static Boundaries mergeBoundaries(Boundaries added, Boundaries existing) {
        // existing's quantities come first in the order; added ones already present are not
        // repeated, e.g. {A, B} and {B, C} give {A, B, C}.
        final Set<IQuantity> quantities = new LinkedHashSet<IQuantity>(existing.getQuantities());
        quantities.addAll(added.getQuantities());
        // The constructor may set a default characteristic velocity here; it is overwritten just
        // below.
        final Boundaries merged = new Boundaries(quantities.toArray(new IQuantity[quantities.size()]));
        // Only existing's sign is kept; added's sign is never used.
        merged.setVelocitySign(existing.getVelocitySign());
        merged.d_pressCoeffCharVel = existing.d_pressCoeffCharVel != null
                ? existing.d_pressCoeffCharVel : added.d_pressCoeffCharVel;
        merged.d_gaugeTemperature = existing.d_gaugeTemperature != null
                ? existing.d_gaugeTemperature : added.d_gaugeTemperature;
        // existing's emissivity is always set by its constructor or readObject, so added's value
        // is never consulted.
        merged.d_gaugeEmissivity = existing.d_gaugeEmissivity;
        return merged;
    }
}
