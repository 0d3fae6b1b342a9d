/*
 * Turns one EVAC record into an Evac object and adds it to the container's evacuation list.
 * process renames a duplicate ID with a bracketed counter and resolves the person type for the
 * constructor. It copies the placement and appearance values and maps known doors to probabilities
 * as the entry parser does. An unknown door name drops the whole record before it is added.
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
import eltabex.legacy_2012_1.domain.evac.Evac;
import eltabex.legacy_2012_1.domain.evac.EvacList;
import eltabex.legacy_2012_1.domain.evac.ExitList;
import eltabex.legacy_2012_1.domain.evac.Pers;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class EvacParser extends AFDS5Parser
{
	public EvacParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		if (! rec.contains("ID")) {
			addWarning(rec,
					Intl.intl("Unable to process EVAC record: ID missing"),
					Intl.intl("EVAC Record Ignored"));
			return false;
		}

		EvacList mgr = getContainer().getEvacList();
		String id = rec.getString("ID");
		// A taken ID such as "V" becomes the first free "V[n]", starting at "V[1]".
		if (mgr.get(id) != null) {
			String idBase = id;
			int i = 1;
			do {
				id = String.format("%s[%d]", idBase, i);
				i++;
			}
			while (mgr.get(id) != null);
		
			addWarning(rec,
				Intl.intl("Invalid EVAC record: Duplicate ID"),
				String.format(Intl.intl("ID changed from \"%s\"to \"%s\""), idBase, id));
		}

		GridList grids = getContainer().getGridManager();
		PersList pers = getContainer().getPersList();
		// Without PERS_ID the Evac is constructed with a null person.
		Pers per = null;
		if (rec.contains("PERS_ID")) { per = pers.get(rec.getString("PERS_ID")); }
		
		Evac obj = new Evac(id, per);
		obj.setProp("FYI", rec.get("FYI"));
		if (rec.contains("XB")) {
			FDSArray<UnitDouble> xbRaw;
			xbRaw = rec.getArray("XB", false);
			obj.setProp("XB", xbRaw.toFlatArray(new UnitDouble[xbRaw.getTotalLength()]));
		}
		if (rec.contains("MESH_ID")) {
			obj.setProp("MESH_ID", grids.get(rec.getString("MESH_ID")));
		}
		obj.setProp("NUMBER_INITIAL_PERSONS", rec.get("NUMBER_INITIAL_PERSONS"));
		// The person is looked up a second time here and also stored as the PERS_ID property,
		// alongside the one given to the constructor.
		if (rec.contains("PERS_ID")) {
			obj.setProp("PERS_ID", pers.get(rec.getString("PERS_ID")));
		}
		obj.setProp("ANGLE", rec.get("ANGLE"));
		obj.setProp("AVATAR_RGB", parseColor(rec, "AVATAR_RGB", "AVATAR_COLOR", null, false));
		if (rec.contains("FLOW_FIELD_ID")) {
			obj.setProp("FLOW_FIELD_ID", grids.get(rec.getString("FLOW_FIELD_ID")));
		}
		
		List<String> knownDoorNames = rec.getList("KNOWN_DOOR_NAMES", false);
		List<Double> knownDoorProbs = rec.getList("KNOWN_DOOR_PROBS", false);
		// Missing probabilities become an empty list, so the size comparison below needs no null
		// check and n becomes 0.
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
			
			// n is the shorter list length. Four names with four probabilities use all four; four
			// names with one probability trigger the warning and use one.
			int n = Math.min(knownDoorNames.size(), knownDoorProbs.size());
			for (int i=0; i<n; i++) {
				String doorName = knownDoorNames.get(i);
				NamedPyroObject door = null;
				// Exit names take priority over door names. The map is keyed by object, so a
				// repeated door keeps its last probability.
				if (door == null) { door = exits.get(doorName); }
				if (door == null) { door = doors.get(doorName); }
				
				if (door != null) {
					knownDoors.put(door, knownDoorProbs.get(i));
				} else {
					addWarning(rec,
						String.format(Intl.intl("Invalid EVAC record: Unknown door \"%s\""), doorName),
						Intl.intl("EVAC Record Ignored"));
					// The early return bypasses mgr.add, so no Evac with a partial door map is
					// stored.
					return false;
				}
			}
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
		types.add("EVAC");
	}

	@Override public void getUnsupportedFields(String type, Set<String> unsupportedFields) { }
}
