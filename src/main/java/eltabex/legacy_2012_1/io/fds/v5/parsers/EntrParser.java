/*
 * Turns one ENTR record into an Entr object and adds it to the container's entry list. process
 * renames a duplicate ID with a bracketed counter and resolves mesh, person and flow field names
 * against lists already filled. It copies the timing and flow values and builds a map from known
 * doors to probabilities. An unknown door name drops the whole record.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.evac.DoorList;
import eltabex.legacy_2012_1.domain.evac.Entr;
import eltabex.legacy_2012_1.domain.evac.EntrList;
import eltabex.legacy_2012_1.domain.evac.ExitList;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class EntrParser extends AFDS5Parser
{
	public EntrParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		if (! rec.contains("ID")) {
			addWarning(rec,
					Intl.intl("Unable to process ENTR record: ID missing"),
					Intl.intl("ENTR Record Ignored"));
			return false;
		}

		EntrList mgr = getContainer().getEntrList();
		String id = rec.getString("ID");
		// A taken ID gets the first free suffix: with "E" and "E[1]" present, "E" becomes "E[2]".
		if (mgr.get(id) != null) {
			String idBase = id;
			int i = 1;
			do {
				id = String.format("%s[%d]", idBase, i);
				i++;
			}
			while (mgr.get(id) != null);
		
			addWarning(rec,
				Intl.intl("Invalid ENTR record: Duplicate ID"),
				String.format(Intl.intl("ID changed from \"%s\"to \"%s\""), idBase, id));
		}

		GridList grids = getContainer().getGridManager();
		PersList pers = getContainer().getPersList();
		Entr obj = new Entr(id);
		obj.setProp("FYI", rec.get("FYI"));
		if (rec.contains("XB")) {
			FDSArray<UnitDouble> xbRaw;
			xbRaw = rec.getArray("XB", false);
			obj.setProp("XB", xbRaw.toFlatArray(new UnitDouble[xbRaw.getTotalLength()]));
		}
		if (rec.contains("MESH_ID")) {
			obj.setProp("MESH_ID", grids.get(rec.getString("MESH_ID")));
		}
		obj.setProp("IOR", rec.get("IOR", true));
		obj.setProp("MAX_FLOW", rec.get("MAX_FLOW", true));
		obj.setProp("MAX_HUMANS", rec.get("MAX_HUMANS", true));
		obj.setProp("TIME_START", rec.get("TIME_START", true));
		obj.setProp("TIME_STOP", rec.get("TIME_STOP", true));
		// PERS_ID resolves only against PERS records already in the person list at this point.
		if (rec.contains("PERS_ID")) {
			obj.setProp("PERS_ID", pers.get(rec.getString("PERS_ID")));
		}
		obj.setProp("AVATAR_RGB", parseColor(rec, "AVATAR_RGB", "AVATAR_COLOR", null, false));
		if (rec.contains("FLOW_FIELD_ID")) {
			obj.setProp("FLOW_FIELD_ID", grids.get(rec.getString("FLOW_FIELD_ID")));
		}

		List<String> knownDoorNames = rec.getList("KNOWN_DOOR_NAMES", false);
		List<Double> knownDoorProbs = rec.getList("KNOWN_DOOR_PROBS", false);
		// A missing probability list becomes empty, so names without probabilities give n = 0 and
		// an empty map after the mismatch warning.
		if (knownDoorProbs == null) { knownDoorProbs = Collections.emptyList(); }
		if (knownDoorNames != null && ! knownDoorNames.isEmpty()) { 
			if (knownDoorNames.size() != knownDoorProbs.size()) {
				addWarning(rec,
					Intl.intl("List length mismatch: KNOWN_DOOR_NAMES, KNOWN_DOOR_PROBS"),
					Intl.intl("Ignoring tailing entries."));
			}

			ExitList exits = getContainer().getExitList();
			DoorList doors = getContainer().getDoorList();
			Map<NamedPyroObject,Double> knownDoors = new HashMap<NamedPyroObject,Double>();
			
			// Only paired entries are used: three names with two probabilities trigger the warning
			// and keep the first two pairs.
			int n = Math.min(knownDoorNames.size(), knownDoorProbs.size());
			for (int i=0; i<n; i++) {
				String doorName = knownDoorNames.get(i);
				NamedPyroObject door = null;
				// Exits are searched before doors, so a name present in both resolves to the exit.
				if (door == null) { door = exits.get(doorName); }
				if (door == null) { door = doors.get(doorName); }

				if (door != null) {
					// Keys are the resolved objects, so a door named twice keeps the probability
					// of its last occurrence.
					knownDoors.put(door, knownDoorProbs.get(i));
				} else {
					addWarning(rec,
						String.format(Intl.intl("Invalid ENTR record: Unknown door \"%s\""), doorName),
						Intl.intl("ENTR Record Ignored"));
					// Returning here skips the add below, so no partial entry is left in the list
					// even if earlier doors resolved.
					return false;
				}
			}
			// This property is set only when KNOWN_DOOR_NAMES is present and non-empty.
			obj.setProp("KNOWN_DOOR_PROBS", knownDoors);
		}

		mgr.add(obj);
		flagObjectAdded(obj);
		flagEvac();
		return true;
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("ENTR");
	}

	@Override public void getUnsupportedFields(String type, Set<String> unsupportedFields) { }
}
