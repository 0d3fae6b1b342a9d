package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * Reads RAMP records and adds their values to the parsing context.
 */
public class RampParser extends AFDS6Parser {

    /**
     * Constructs a RampParser.
     *
     * @param parsingInfo
     *            The context in which this parser operates.
     */
    public RampParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("RAMP");
    }

    @Override
    public void getUnsupportedFields(String recordType,
            Map<String, String> fields) {
        // These RAMP keys are reported as unsupported instead of being read.
        fields.put("CTRL_ID", "UNSUPPORTED");
        fields.put("NUMBER_INTERPOLATION_POINTS", "UNSUPPORTED");
    }

    /**
     * Adds one (input, F) point per RAMP record. A missing ID or F, or the absence of all of T, X
     * and Z, throws FDSRecordFormatException.
     */
    @Override
    public boolean process(FDSParseRecord rec)
            throws FDSRecordFormatException {
        String id = rec.getString("ID");

        if (id == null) {
            throw new FDSRecordFormatException(rec,
                    Intl.intl("Ramp does not have ID."));
        }

        Double f = rec.getDouble("F");
        if (f == null) {
            throw new FDSRecordFormatException(rec,
                    Intl.intl("Ramp does not have an F."));
        }

        // Stays null only when T, X and Z are all null, which is rejected below before it is used.
        Double rampInput = null;
        Double t = rec.getDouble("T");
        Double x = rec.getDouble("X");
        Double z = rec.getDouble("Z");

        // At least one of T, X or Z is needed as the ramp input; when several are given, T is
        // preferred over X, and X over Z.
        if (t == null && x == null && z == null) {
            throw new FDSRecordFormatException(rec,
                    Intl.intl("Ramp does not have a T, X, or Z."));
        }

        if (t != null) {
            rampInput = t;
        } else if (x != null) {
            rampInput = x;
        } else if (z != null) {
            rampInput = z;
        }

        // DEVC_ID may be null; it is passed on as it is.
        String devcID = rec.getString("DEVC_ID");

        // Each RAMP record adds one point; records sharing an ID build up the same ramp.
        getParsingInfo().addRampValue(rec, id, rampInput, f, devcID);

        return true;
    }
}
