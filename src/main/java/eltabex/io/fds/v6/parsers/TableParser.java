package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.util.Lists;

/**
 * Stores each TABL record's TABLE_DATA row under its ID in the parsing info, where other records
 * can look it up.
 */
public class TableParser extends AFDS6Parser
{
	public TableParser(FDS6ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("TABL");
	}

	@Override
	public void getUnsupportedFields(String type,
		Map<String, String> unsupportedFields)
	{
	}

	/**
	 * Returns false only when the ID is missing, so the record is kept as additional. An empty row
	 * returns true and is dropped.
	 */
	@Override
	public boolean process(FDSParseRecord rec)
		throws FDSRecordFormatException
	{
		String id = (String)rec.get("ID");
		// With no ID the row could not be referenced, so the raw record is kept as additional.
		if (id == null)
		{
			addWarning(rec, Intl.intl("Table entry has no ID."),
				Intl.intl("Adding table entry to additional records section."));
			return false;
		}

		List<Double> vals = rec.getList("TABLE_DATA", false);
		// An empty table is dropped with a warning rather than kept as additional.
		if (vals == null || vals.isEmpty())
		{
			addWarning(rec, Intl.intl("Table entry has no values."),
				Intl.intl("Ignoring table entry."));
			return true;
		}

		// A null entry fails the whole record instead of being skipped.
		if (Lists.containsNull(vals))
			throw new FDSRecordFormatException(rec, Intl.intl("Null values are not allowed in table entries."));

		// Each TABL record contributes one row under its ID.
		getParsingInfo().addTableRow(id, vals);

		return true;
	}
}
