package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;

/**
 * Reads RAMP records. Each record is one point of the ramp named by its ID; the points are kept
 * in the parsing info until the parsers that use the ramp ask for it.
 */
public class RampParser extends AFDS5Parser {

    public RampParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("RAMP");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {}

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // ID and F are required; a missing one rejects the whole record.
        String id = rec.getString("ID");
        if (id == null)
            throw new FDSRecordFormatException(rec, Intl.intl("Ramp does not have ID."));

        // F is the ramp value at the input T or X.
        Double f = rec.getDouble("F");
        if (f == null)
            throw new FDSRecordFormatException(rec, Intl.intl("Ramp does not have an F."));

        // The input is T, or X for ramps over position; T wins when both are given.
        Double input = rec.getDouble("T");
        if (input == null)
            input = rec.getDouble("X");
        if (input == null)
            throw new FDSRecordFormatException(rec, Intl.intl("Ramp does not have a T or X."));

        // DEVC_ID is optional and is passed on as read, null included.
        getParsingInfo().addRampValue(rec, id, input, f, rec.getString("DEVC_ID"));
        return true;
    }
}
