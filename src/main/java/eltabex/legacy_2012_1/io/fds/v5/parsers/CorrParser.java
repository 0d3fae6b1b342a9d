/*
 * Turns one CORR record into a Corr object and adds it to the container's corridor list. process
 * requires an ID and renames a duplicate with a bracketed counter. It copies the optional fields
 * into properties and resolves TO_NODE against objects already added. It then adds the object and
 * raises the added and evacuation flags; getRecordTypes registers the parser for CORR.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.evac.Corr;
import eltabex.legacy_2012_1.domain.evac.CorrList;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class CorrParser extends AFDS5Parser
{
	public CorrParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		// Without an ID nothing is created, and returning false reports the record as not
		// processed.
		if (! rec.contains("ID")) {
			addWarning(rec,
					Intl.intl("Unable to process CORR record: ID missing"),
					Intl.intl("CORR Record Ignored"));
			return false;
		}

		CorrList mgr = getContainer().getCorrList();
		String id = rec.getString("ID");
		// A taken ID gets the first free suffix: if "A" and "A[1]" already exist, the loop tries
		// "A[1]" and then settles on "A[2]".
		if (mgr.get(id) != null) {
			String idBase = id;
			int i = 1;
			do {
				id = String.format("%s[%d]", idBase, i);
				i++;
			}
			while (mgr.get(id) != null);
		
			addWarning(rec,
				Intl.intl("Invalid CORR record: Duplicate ID"),
				String.format(Intl.intl("ID changed from \"%s\"to \"%s\""), idBase, id));
		}

		Corr obj = new Corr(id);
		obj.setProp("FYI", rec.get("FYI"));
		if (rec.contains("MAX_HUMANS_INSIDE")) {
			obj.setProp("MAX_HUMANS_INSIDE", rec.getInteger("MAX_HUMANS_INSIDE"));
		}
		
		// TO_NODE is looked up in doors, exits, corridors and entries in that order, and the first
		// match wins. Only objects added before this record can match, and this corridor is not
		// yet in its list, so it cannot point at itself.
		if (rec.contains("TO_NODE")) {
			String toNode = rec.getString("TO_NODE");
			NamedPyroObject objToNode = null;
			if (objToNode == null) { objToNode = getContainer().getDoorList().get(toNode); }
			if (objToNode == null) { objToNode = getContainer().getExitList().get(toNode); }
			if (objToNode == null) { objToNode = getContainer().getCorrList().get(toNode); }
			if (objToNode == null) { objToNode = getContainer().getEntrList().get(toNode); }
			
			if (objToNode != null) {
				obj.setProp("TO_NODE", objToNode);
			} else {
				addWarning(rec,
					String.format(Intl.intl("Invalid CORR record: Unknown TO_NODE \"%s\""), toNode),
					Intl.intl("TO_NODE record dropped."));
			}
		}
		
		if (rec.contains("XB")) {
			FDSArray<UnitDouble> xbRaw;
			xbRaw = rec.getArray("XB", false);
			obj.setProp("XB1", xbRaw.toFlatArray(new UnitDouble[xbRaw.getTotalLength()]));
		}
		// XB1 is read after XB and overwrites the XB1 property that XB stored, so XB1 wins when
		// both appear.
		if (rec.contains("XB1")) {
			FDSArray<UnitDouble> xbRaw;
			xbRaw = rec.getArray("XB1", false);
			obj.setProp("XB1", xbRaw.toFlatArray(new UnitDouble[xbRaw.getTotalLength()]));
			if (rec.contains("XB")) {
				addWarning(rec,
					Intl.intl("Invalid CORR record: Cannot define both XB and XB1"),
					Intl.intl("Ignoring value for XB"));
			}
		}
		if (rec.contains("XB2")) {
			FDSArray<UnitDouble> xbRaw;
			xbRaw = rec.getArray("XB2", false);
			obj.setProp("XB2", xbRaw.toFlatArray(new UnitDouble[xbRaw.getTotalLength()]));
		}
		if (rec.contains("FAC_SPEED")) {
			obj.setProp("FAC_SPEED", rec.getDouble("FAC_SPEED"));
		}
		if (rec.contains("EFF_LENGTH")) {
			obj.setProp("EFF_LENGTH", rec.getUnitDouble("EFF_LENGTH"));
		}

		// Adding happens last, so the early return above leaves the list unchanged.
		mgr.add(obj);
		flagObjectAdded(obj);
		flagEvac();
		return true;
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("CORR");
	}

	@Override public void getUnsupportedFields(String type, Set<String> unsupportedFields) { }
}
