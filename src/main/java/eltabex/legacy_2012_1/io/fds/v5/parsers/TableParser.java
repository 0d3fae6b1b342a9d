/*
 * Reads TABL records and passes each record's ID and its TABLE_DATA numbers to the parsing info as
 * one table row. Records without an ID are returned unhandled, and records without values are
 * dropped with a warning. A null inside the values aborts the record with an exception.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.util.Lists;

/**
 * Parses a table.
 */
public class TableParser extends AFDS5Parser {

    public TableParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("TABL");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {}

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Returning false here, unlike the other exits, leaves the record unhandled, so it is kept
        // in the additional records section as the warning says.
        String id = (String) rec.get("ID");
        if(id == null) {
            addWarning(rec, Intl.intl("Table entry has no ID."),
                Intl.intl("Adding table entry to additional records section."));
            return false;
        }
        
        List<Double> vals = rec.getList("TABLE_DATA", false);
        // Both a missing list and an empty one count as no values. The record is still reported as
        // handled, so it is discarded.
        if(vals == null || vals.isEmpty()) {
            addWarning(rec, Intl.intl("Table entry has no values."),
                Intl.intl("Ignoring table entry."));
            return true;
        }
        // Null entries are a hard error rather than a warning, so one bad value rejects the whole
        // row.
        if(Lists.containsNull(vals))
            throw new FDSRecordFormatException(rec,
                Intl.intl("Null values are not allowed in table entries."));
        
        getParsingInfo().addTableRow(id, vals);
        
        return true;
    }

}
