package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.IFDSRecordParser;

/**
 * Connects the ramps driven by a DEVC to that device's output once all devices are known.
 */
public class RampFinisher implements IFDSRecordParser
{
    private final FDS5ParsingInfo d_pi;
    private final PinConnParser d_pinConns;

    /**
     * @param pi The FDS parsing info struct.
     * @param pinConns The pin connection parser, which knows the device outputs.
     */
    public RampFinisher(FDS5ParsingInfo pi, PinConnParser pinConns)
    {
        d_pi = pi;
        d_pinConns = pinConns;
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        // Takes RAMP so that it is called in the RAMP pass.
        types.add("RAMP");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields)
    {
        // Nothing.
    }

    /**
     * Runs once, after the parsers before it have processed their records; the RAMP records
     * themselves were already taken by the RampParser.
     */
    @Override
    public void process(Collection<FDSParseRecord> recs,
            Collection<FDSParseRecord> unprocessed)
            throws FDSRecordFormatException
    {
        // recs and unprocessed are not read. finishRamps needs pinConns to know every device
        // output, so this runs after the parsers that fill it.
        d_pi.finishRamps(d_pinConns);
    }

    @Override
    public void postProcess() throws FDSRecordFormatException
    {
        // Nothing.
    }
}
