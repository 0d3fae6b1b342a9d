/*
 * Point measurer on a solid that reports the gauge heat flux quantity and holds one extra setting,
 * the gauge temperature, which takes part in equality and announces each change through
 * changedEvt.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.geom.AttachedPointLoc;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class GaugeHeatFluxMeasurer extends SolidPointMeasurer {

    static final long serialVersionUID = 1L;

    public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemperature, AttachedPointLoc loc) {
        super(name, Quantity.GAUGE_HEAT_FLUX.create(), loc);
        d_gaugeTemperature = gaugeTemperature;
    }

    public boolean equals(Object obj) {
        // Two measurers are equal only when the inherited state matches and the gauge temperatures
        // compare equal through theUtil.equal.
        return obj instanceof GaugeHeatFluxMeasurer && super.equals(obj) &&
             theUtil.equal(d_gaugeTemperature,((GaugeHeatFluxMeasurer) obj).d_gaugeTemperature);
    }

    public void setGaugeTemperature(UnitDouble temp) {
        d_gaugeTemperature = temp;
        changedEvt();
    }

    public UnitDouble getGaugeTemperature() {
        return d_gaugeTemperature;
    }

    private UnitDouble d_gaugeTemperature;
}
