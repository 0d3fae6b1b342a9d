/*
 * Gas point measurer fixed to the adiabatic surface temperature quantity. It adds an emissivity
 * and an optional heat transfer coefficient as extra settings. Both settings take part in
 * equality, and both setters fire changedEvt so listeners see the change.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class AdiabaticSurfTempGasMeasurer extends GasPointMeasurer {
    static final long serialVersionUID = 1L;

    private double              d_emissivity;
    /**
     * Null means no coefficient is given; the short constructor leaves it null.
     */
    private UnitDouble          d_heatTransferCoeff; // optional

    public AdiabaticSurfTempGasMeasurer(String name, FreePointLoc loc) {
        // Defaults are an emissivity of 0.85 and no heat transfer coefficient.
        this(name, 0.85, null, loc); // defaults
    }

    public AdiabaticSurfTempGasMeasurer(String name, double emissivity, UnitDouble heatTransferCoeff, FreePointLoc loc) {
        super(name, Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS.create(), loc);
        d_emissivity = emissivity;
        d_heatTransferCoeff = heatTransferCoeff;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AdiabaticSurfTempGasMeasurer)) { return false; }
        AdiabaticSurfTempGasMeasurer astgm = (AdiabaticSurfTempGasMeasurer) obj;
        // Equal only when the base comparison and both settings match.
        return super.equals(obj)
            && theUtil.equal(d_emissivity, astgm.d_emissivity)
            && theUtil.equal(d_heatTransferCoeff, astgm.d_heatTransferCoeff);
    }

    public void setEmissivity(double emissivity) {
        d_emissivity = emissivity;
        changedEvt();
    }

    public double getEmissivity() { return d_emissivity; }

    public void setHeatTransferCoeff(UnitDouble h) {
        d_heatTransferCoeff = h;
        changedEvt();
    }

    public UnitDouble getHeatTransferCoeff() {
        return d_heatTransferCoeff;
    }

}
