/*
 * Describes a point measurer attached to a solid surface that always reads the gauge heat flux
 * quantity. It carries a gauge temperature, an emissivity and an optional heat-transfer
 * coefficient. Three shorter constructors fill gaps by delegating to the full one: emissivity
 * defaults to 1.0 and the coefficient to null. All three values take part in equality, and each
 * setter fires a change event.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** POJO
 *
 *
 * TODO! show gauge diameter in display
 */
public class GaugeHeatFluxMeasurer extends SolidPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_gaugeTemperature;
	private UnitDouble d_heatTransferCoeff;
	private double d_gaugeEmissivity;

	public GaugeHeatFluxMeasurer(String _name, UnitDouble _gaugeTemperature, AttachedPointLoc _loc) {
		// Leaves emissivity at 1.0 and no heat-transfer coefficient.
		this(_name, _gaugeTemperature, 1.0, (UnitDouble) null, _loc);
	}

	public GaugeHeatFluxMeasurer(String _name, UnitDouble _gaugeTemperature, double _gaugeEmissivity, AttachedPointLoc _loc) {
		// Keeps the given emissivity and leaves no coefficient.
		this(_name, _gaugeTemperature, _gaugeEmissivity, (UnitDouble) null, _loc);
	}

	public GaugeHeatFluxMeasurer(String _name, UnitDouble _gaugeTemperature, UnitDouble _heatTransferCoeff, AttachedPointLoc _loc) {
		// Keeps the given coefficient with emissivity 1.0.
		this(_name, _gaugeTemperature, 1.0, _heatTransferCoeff, _loc);
	}

	public GaugeHeatFluxMeasurer(String _name, UnitDouble _gaugeTemperature, double _gaugeEmissivity, UnitDouble _heatTransferCoeff, AttachedPointLoc _loc) {
		super(_name, Quantity.GAUGE_HEAT_FLUX.create(), _loc);
		this.d_gaugeTemperature = _gaugeTemperature;
		this.d_gaugeEmissivity = _gaugeEmissivity;
		this.d_heatTransferCoeff = _heatTransferCoeff;
	}

	/**
	 * The coefficient and temperature can be null from the shorter constructors, so all three
	 * values go through theUtil.equal. The emissivity is auto-boxed for that call.
	 */
	public boolean equals(Object _obj) {
		return (_obj instanceof GaugeHeatFluxMeasurer) && super.equals(_obj) &&
			theUtil.equal(this.d_gaugeTemperature, ((GaugeHeatFluxMeasurer)_obj).d_gaugeTemperature) &&
			theUtil.equal(this.d_gaugeEmissivity, ((GaugeHeatFluxMeasurer)_obj).d_gaugeEmissivity) &&
			theUtil.equal(this.d_heatTransferCoeff, ((GaugeHeatFluxMeasurer)_obj).d_heatTransferCoeff);
	}

	public void setGaugeTemperature(UnitDouble _temp) {
		this.d_gaugeTemperature = _temp;
		changedEvt();
	}
	public UnitDouble getGaugeTemperature() {
		return this.d_gaugeTemperature;
	}

	public void setGaugeEmissivity(double _emiss) {
		this.d_gaugeEmissivity = _emiss;
		changedEvt();
	}
	public double getGaugeEmissivity() {
		return this.d_gaugeEmissivity;
	}

	public void setHeatTransferCoefficient(UnitDouble _coeff) {
		this.d_heatTransferCoeff = _coeff;
		changedEvt();
	}
	public UnitDouble getHeatTransferCoefficient() {
		return this.d_heatTransferCoeff;
	}

}
