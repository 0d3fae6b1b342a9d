package eltabex.io.fds.v6.renderers;

import java.util.List;
import java.util.Map;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes tables: one TABL record per row, all with the ID of the table.
 */
public class TableRenderer {

	/**
	 * Renders each table under its name.
	 *
	 * @return true if any record was written
	 */
	public static boolean render(IFDSRecordRenderer props, Map<String, List<List<Double>>> tables) {
		boolean rendered = false;
		for (Map.Entry<String, List<List<Double>>> entry : tables.entrySet()) {
			if (render(props, entry.getKey(), entry.getValue()))
				rendered = true;
		}
		return rendered;
	}


	/**
	 * Renders the rows of a table as TABL records (TABLE_DATA) under the given ID.
	 *
	 * @return true if any record was written
	 */
	public static boolean render(IFDSRecordRenderer props, String name, List<List<Double>> table) {
		for (List<Double> tableRow : table) {
			FDSRenderRecord rec = FDS6Const.newRenderRecord("TABL");
			rec.setValue("ID", name);
			// Each row is a separate record; rows of different lengths are written as they are.
			rec.setValue("TABLE_DATA", tableRow);
			props.render(rec, null);
		}
		// An empty table writes nothing and returns false. An empty row still produces a record.
		return !table.isEmpty();
	}


	/**
	 * Returns a unique TABL ID made of the owner's ID and the field, e.g. "Nozzle_SPRAY_PATTERN_TABLE".
	 */
	public static String createID(FDSNameMap nameMap, String ownerID, String fieldName) {
		// The name map may change the joined ID to keep it unique among TABL names.
		return nameMap.generateName("TABL", ownerID + "_" + fieldName);
	}
}
