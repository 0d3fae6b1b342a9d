package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * Finishes the collected ramps when RAMP records are processed.
 */
public class RampFinisher extends AFDS6Parser {

    /**
     * Allows for retrieval of connectivity information for pin input control.
     */
    private final PinConnParser d_pinConns;

    /**
     * Constructs the finisher.
     *
     * @param parsingInfo
     *            The context this parser operates in.
     * @param pinConns
     *            Provides connectivity information about pin inputs.
     */
    public RampFinisher(FDS6ParsingInfo parsingInfo,
            PinConnParser pinConns) {
        super(parsingInfo);
        d_pinConns = pinConns;
    }

    /**
     * Registers for RAMP just as RampParser does, so both run on each RAMP record.
     */
    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("RAMP");
    }

    @Override
    public void getUnsupportedFields(String recordType,
            Map<String, String> fields) {
        // There are no unsupported fields for this record type.
    }

    /**
     * Since it runs once per RAMP record, finishRamps has to cope with being called repeatedly on
     * the same ramps.
     */
    @Override
    protected boolean process(FDSParseRecord rec)
            throws FDSRecordFormatException {
        // Every RAMP record triggers a finish of all collected ramps using the pin connectivity;
        // it must run after RampParser has added the values.
        getParsingInfo().finishRamps(d_pinConns);
        // Returning true marks the record as consumed.
        return true;
    }
}
