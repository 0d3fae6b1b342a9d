/*
 * Measurement set for HVAC duct output, reporting output type 512 and declaring a limit of 20
 * quantities.
 */
package eltabex.domain.output;

public class HvacDuctOutput extends AMeasurementSet {

    static final long serialVersionUID = 1L;

    public static final int MAX_QUANTITIES = 20;

    public HvacDuctOutput() {
        super();
    }

    @Override
    public long getOutputType() {
        return 512L;
    }
}
