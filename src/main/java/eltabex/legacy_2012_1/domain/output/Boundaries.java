/*
 * Measurement set for boundary output, with two extra settings: a characteristic velocity for the
 * pressure coefficient and a gauge temperature. Each setter raises changedEvt.
 */
package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class Boundaries extends AMeasurementSet {

    static final long serialVersionUID = 1L;

    private UnitDouble d_pressCoeffCharVel;
    private UnitDouble d_gaugeTemperature;

    public Boundaries(IQuantity... measurements) {
        super(measurements);
        // The velocity defaults to 1 in SI velocity units only when the initial quantities include
        // one equal to a new pressure-coefficient quantity; otherwise it stays null.
        d_pressCoeffCharVel = getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create()) ? SIUS.newud(1,
                UnitSystem.VELOCITY) : null;
        d_gaugeTemperature = null;
    }

    /**
     * The output type used for boundary measurements.
     */
    @Override
    public int getOutputType() {
        // Every quantity added by a replacement must be able to output this type.
        return 16;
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

}
