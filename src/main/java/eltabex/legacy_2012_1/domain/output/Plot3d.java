package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.quantity.Quantity;

/**
 * PLOT3D output written on the DUMP record: at most five gas-phase quantities. A new set holds the
 * FDS default quantities.
 */
public class Plot3d extends AMeasurementSet {

    static final long serialVersionUID = 1L;

    /**
     * These five defaults already fill the limit of five quantities. One must be removed before
     * another can be added.
     */
    public Plot3d() {
        super(Quantity.TEMPERATURE.create(),
              Quantity.U_VELOCITY.create(),
              Quantity.V_VELOCITY.create(),
              Quantity.W_VELOCITY.create(),
              Quantity.HRRPUV.create());
    }

    /**
     * The output type used for PLOT3D measurements.
     */
    @Override
    public int getOutputType() {
        // Every measurement in a Plot3d set must support output type 64.
        return 64;
    }
}
