/*
 * Turns each EVSS record into an Evss object and adds it to the container's EVSS list. A record
 * without an ID is rejected with a warning. A record whose ID is already in the list is kept, but
 * it gets a new bracket-numbered ID, and the rename is reported as a warning. Record values are
 * copied onto the object as named properties, and MESH_ID is first resolved to an object from the
 * container's grid list. Each accepted object is then added, flagged as added, and the parse is
 * flagged as using evacuation.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.evac.Evss;
import eltabex.legacy_2012_1.domain.evac.EvssList;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class EvssParser extends AFDS5Parser {
    
    public EvssParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }
    
    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (!rec.contains("ID")) {
            this.addWarning(rec, Intl.intl("Unable to process EVSS record: ID missing"), 
                Intl.intl("EVSS Record Ignored"));
            return false;
        }
        
        EvssList mgr = this.getContainer().getEvssList();

        String id = rec.getString("ID");
        // if the ID already exists, change the ID
        if (mgr.get(id) != null) {
            String idBase = id;
            int i = 1;
            do {
                id = String.format("%s[%d]", idBase, i);
                i++;
            }
            while (mgr.get(id) != null);
            this.addWarning(rec, 
                Intl.intl("Invalid EVSS record: Duplicate ID"), 
                String.format(Intl.intl("ID changed from \"%s\"" +
                    "to \"%s\""), idBase, id)
            );
        }
        
        GridList grids = this.getContainer().getGridManager();

        Evss obj = new Evss(id);
        // FYI is set whether or not the record has it, unlike XB and MESH_ID, which are set only
        // when present.
        obj.setProp("FYI", rec.get("FYI"));
        
        if (rec.contains("XB")) {
            FDSArray<UnitDouble> xbRaw = rec.getArray("XB", false);
            // XB may come back as a nested array, so it is flattened into one array sized by its
            // total element count.
            obj.setProp("XB", xbRaw.toFlatArray(new UnitDouble[xbRaw.getTotalLength()]));
        }
        obj.setProp("IOR", rec.get("IOR", true));
        if (rec.contains("MESH_ID"))
            obj.setProp("MESH_ID", grids.get(rec.getString("MESH_ID")));
        obj.setProp("HEIGHT", rec.get("HEIGHT", true));
        obj.setProp("HEIGHT0", rec.get("HEIGHT0", true));
        obj.setProp("FAC_V0_UP", rec.get("FAC_V0_UP", true));
        obj.setProp("FAC_V0_DOWN", rec.get("FAC_V0_DOWN", true));
        obj.setProp("FAC_V0_HORI", rec.get("FAC_V0_HORI", true));
        obj.setProp("ESC_SPEED", rec.get("ESC_SPEED", true));
        
        // The object is added and flagged only after every property is set, and returning true
        // marks the record as consumed.
        mgr.add(obj);
        this.flagObjectAdded(obj);
        this.flagEvac();
        return true;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("EVSS");
    }
    
    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        
    }
}
