/*
 * Turns one EVHO record into an Evho object and adds it to the container's list. process renames a
 * duplicate ID with a bracketed counter and copies FYI and XB. It resolves mesh, person and
 * evacuation names into referenced objects, then adds the object and raises the added and
 * evacuation flags.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.evac.EvacList;
import eltabex.legacy_2012_1.domain.evac.Evho;
import eltabex.legacy_2012_1.domain.evac.EvhoList;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class EvhoParser extends AFDS5Parser
{
	public EvhoParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		if (! rec.contains("ID")) {
			addWarning(rec,
					Intl.intl("Unable to process EVHO record: ID missing"),
					Intl.intl("EVHO Record Ignored"));
			return false;
		}

		EvhoList mgr = getContainer().getEvhoList();
		String id = rec.getString("ID");
		// A taken ID gets the first free suffix, starting at "[1]", and the warning names both the
		// old and new IDs.
		if (mgr.get(id) != null) {
			String idBase = id;
			int i = 1;
			do {
				id = String.format("%s[%d]", idBase, i);
				i++;
			}
			while (mgr.get(id) != null);
		
			addWarning(rec,
				Intl.intl("Invalid EVHO record: Duplicate ID"),
				String.format(Intl.intl("ID changed from \"%s\"to \"%s\""), idBase, id));
		}

		GridList grids = getContainer().getGridManager();
		PersList pers = getContainer().getPersList();
		EvacList evacs = getContainer().getEvacList();
		
		Evho obj = new Evho(id);
		obj.setProp("FYI", rec.get("FYI"));
		if (rec.contains("XB")) {
			FDSArray<UnitDouble> xbRaw;
			xbRaw = rec.getArray("XB", false);
			obj.setProp("XB", xbRaw.toFlatArray(new UnitDouble[xbRaw.getTotalLength()]));
		}
		if (rec.contains("MESH_ID")) {
			obj.setProp("MESH_ID", grids.get(rec.getString("MESH_ID")));
		}
		if (rec.contains("PERS_ID")) {
			obj.setProp("PERS_ID", pers.get(rec.getString("PERS_ID")));
		}
		// EVAC_ID resolves only against EVAC records added before this one. The result is stored
		// as returned, with no warning for an unknown name.
		if (rec.contains("EVAC_ID")) {
			obj.setProp("EVAC_ID", evacs.get(rec.getString("EVAC_ID")));
		}

		// Returns true once added; the only false path is a missing ID.
		mgr.add(obj);
		flagObjectAdded(obj);
		flagEvac();
		return true;
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("EVHO");
	}

	@Override public void getUnsupportedFields(String type, Set<String> unsupportedFields) { }
}
