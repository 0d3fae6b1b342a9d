/*
 * Describes a gas point measurer fixed to the gauge heat flux gas quantity, plus an optional gauge
 * temperature and heat-transfer coefficient. Both values take part in equality, and each setter
 * fires a change event.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** POJO?
 *
 *
 * TODO! show gauge diameter in display
 */
public class GaugeHeatFluxGasMeasurer extends GasPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_gaugeTemperature;
	private UnitDouble d_heatTransferCoeff;

	public GaugeHeatFluxGasMeasurer(String _name, FreePointLoc _loc) {
		// The short constructor leaves both values null. The cast only gives the null argument a
		// type for the call.
		this(_name, (UnitDouble)null, null, _loc);
	}
	public GaugeHeatFluxGasMeasurer(String _name, UnitDouble _gaugeTemperature, UnitDouble _heatTransferCoeff, FreePointLoc _loc) {
		super(_name, Quantity.GAUGE_HEAT_FLUX_GAS.create(), _loc);
		this.d_heatTransferCoeff = _heatTransferCoeff;
		this.d_gaugeTemperature = _gaugeTemperature;
	}

	public boolean equals(Object _obj) {
		// Both extra values may be null, so they are compared with theUtil.equal rather than with
		// a direct equals call on this side's field.
		return (_obj instanceof GaugeHeatFluxGasMeasurer) && super.equals(_obj) &&
			theUtil.equal(this.d_gaugeTemperature, ((GaugeHeatFluxGasMeasurer)_obj).d_gaugeTemperature) &&
			theUtil.equal(this.d_heatTransferCoeff, ((GaugeHeatFluxGasMeasurer)_obj).d_heatTransferCoeff);
	}

	public void setGaugeTemperature(UnitDouble _temp) {
		this.d_gaugeTemperature = _temp;
		changedEvt();
	}
	public UnitDouble getGaugeTemperature() {
		return this.d_gaugeTemperature;
	}

	public void setHeatTransferCoefficient(UnitDouble _htc) {
		this.d_heatTransferCoeff = _htc;
		changedEvt();
	}
	public UnitDouble getHeatTransferCoefficient() {
		return this.d_heatTransferCoeff;
	}

}
