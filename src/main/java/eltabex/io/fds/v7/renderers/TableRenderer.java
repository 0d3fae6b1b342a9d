package eltabex.io.fds.v7.renderers;

import java.util.List;
import java.util.Map;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

public class TableRenderer {
	
	/**
	 * Renders every table; the result is true when any one table produced at least one row, so an
	 * empty map or only empty tables give false.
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
	 * Each inner list becomes its own TABL record under the same ID, so one table name spans as
	 * many records as it has rows.
	 */
	public static boolean render(IFDSRecordRenderer props, String name, List<List<Double>> table) {
		for (List<Double> tableRow : table) {
			FDSRenderRecord rec = FDS7Const.newRenderRecord("TABL");
			rec.setValue("ID", name);
			rec.setValue("TABLE_DATA", tableRow);
			
			// node can be null here since we're just anonymously rendering a list of values, not a Pyro object
			props.render(rec, null);
		}
		
		// true if at least one row was rendered
		return !table.isEmpty();
	}

	/**
	 * The base name is ownerID joined to fieldName by an underscore, for example "HRR" and "RAMP"
	 * give "HRR_RAMP"; the name map may change it so that the ID stays unique among TABL names.
	 */
	public static String createID(FDSNameMap nameMap, String ownerID, String fieldName) {
		String baseName = ownerID + "_" + fieldName;

		return nameMap.generateName("TABL", baseName);
	}
}
