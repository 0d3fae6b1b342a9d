/*
 * Turns one DOOR record into a Door object and adds it to the container's door list. Unlike the
 * corridor, entry, evacuation and EVHO parsers, it rejects a duplicate ID outright instead of
 * renaming it. Mesh and flow field names are resolved through the grid list and TO_NODE through
 * the node lists. The remaining fields are copied as properties.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.evac.Door;
import eltabex.legacy_2012_1.domain.evac.DoorList;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class DoorParser extends AFDS5Parser
{
	public DoorParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		if (! rec.contains("ID")) {
			addWarning(rec,
					Intl.intl("Unable to process DOOR record: ID missing"),
					Intl.intl("DOOR Record Ignored"));
			return false;
		}

		DoorList mgr = getContainer().getDoorList();
		String id = rec.getString("ID");
		// A duplicate ID skips the whole record with return false, so the first DOOR with a given
		// ID is the one kept.
		if (mgr.get(id) != null) {
			addWarning(rec,
					Intl.intl("Unable to process DOOR record: Duplicate ID"),
					Intl.intl("DOOR Record Ignored"));
			return false;
		}

		Door obj = new Door(id);
		obj.setProp("FYI", rec.get("FYI"));
		if (rec.contains("XB")) {
			FDSArray<UnitDouble> xbRaw;
			xbRaw = rec.getArray("XB", false);
			obj.setProp("XB", xbRaw.toFlatArray(new UnitDouble[xbRaw.getTotalLength()]));
		}
		if (rec.contains("XYZ")) {
			FDSArray<UnitDouble> xyzRaw;
			xyzRaw = rec.getArray("XYZ", false);
			obj.setProp("XYZ", xyzRaw.toFlatArray(new UnitDouble[xyzRaw.getTotalLength()]));
		}
		
		GridList gridList = getContainer().getGridManager();
		// The mesh name is resolved against the grid list and the result is stored as returned.
		// Unlike TO_NODE below, an unknown name raises no warning.
		if (rec.contains("MESH_ID")) {
			obj.setProp("MESH_ID", gridList.get(rec.getString("MESH_ID")));
		}
		
		obj.setProp("IOR", rec.get("IOR", true));
		
		if (rec.contains("TO_NODE")) {
			String toNode = rec.getString("TO_NODE");
			NamedPyroObject objToNode = null;
			// The search order is doors, exits, corridors, entries, and the first list with a
			// match wins. Only objects added before this record are found.
			if (objToNode == null) { objToNode = getContainer().getDoorList().get(toNode); }
			if (objToNode == null) { objToNode = getContainer().getExitList().get(toNode); }
			if (objToNode == null) { objToNode = getContainer().getCorrList().get(toNode); }
			if (objToNode == null) { objToNode = getContainer().getEntrList().get(toNode); }
			
			if (objToNode != null) {
				obj.setProp("TO_NODE", objToNode);
			} else {
				addWarning(rec,
					String.format(Intl.intl("Invalid DOOR record: Unknown TO_NODE \"%s\""), toNode),
					Intl.intl("TO_NODE record dropped."));
			}
		}
		
		obj.setProp("EXIT_SIGN", rec.get("EXIT_SIGN", true));
		obj.setProp("KEEP_XY", rec.get("KEEP_XY", true));
		if (rec.contains("VENT_FFIELD")) {
			obj.setProp("VENT_FFIELD", gridList.get(rec.getString("VENT_FFIELD")));
		}
		if (rec.contains("FLOW_FIELD_ID")) {
			obj.setProp("FLOW_FIELD_ID", gridList.get(rec.getString("FLOW_FIELD_ID")));
		}
		obj.setProp("RGB", parseColor(rec, "RGB", "COLOR", null, false));
		obj.setProp("TIME_OPEN", rec.get("TIME_OPEN"));
		obj.setProp("TIME_CLOSE", rec.get("TIME_CLOSE"));
		
		// Adding comes after all lookups, so an early return leaves the door list untouched.
		mgr.add(obj);
		flagObjectAdded(obj);
		flagEvac();
		return true;
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("DOOR");
	}

	@Override public void getUnsupportedFields(String type, Set<String> unsupportedFields) { }
}
