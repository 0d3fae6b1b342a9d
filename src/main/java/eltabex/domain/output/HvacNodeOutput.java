/*
 * Measurement set for HVAC node output, reporting output type 1024 and declaring a limit of 20
 * quantities.
 */
package eltabex.domain.output;

public class HvacNodeOutput extends AMeasurementSet {

    static final long serialVersionUID = 1L;

    public static final int MAX_QUANTITIES = 20;

    public HvacNodeOutput() {
        super();
    }

    @Override
    public long getOutputType() {
        return 1024L;
    }
}
