/*
 * Turns each EXIT record into an Exit object in the container's exit list. A record with a missing
 * or duplicate ID is skipped with a warning and makes process return false. XB and XYZ geometry is
 * flattened into plain arrays. MESH_ID, VENT_FFIELD and FLOW_FIELD_ID are each resolved by name
 * through the container's grid list, and the color comes from parseColor. Each accepted exit is
 * added, flagged as added, and the parse is flagged as using evacuation.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.evac.Exit;
import eltabex.legacy_2012_1.domain.evac.ExitList;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class ExitParser extends AFDS5Parser {
    public ExitParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }
    
    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (!rec.contains("ID")) {
            this.addWarning(rec, Intl.intl("Unable to process EXIT record: ID missing"),
                Intl.intl("EXIT Record Ignored"));
            return false;
        }
        
        ExitList mgr = this.getContainer().getExitList();

        String id = rec.getString("ID");
        // if an EXIT's ID already exists, it's an error
        if (mgr.get(id) != null) {
            this.addWarning(rec, Intl.intl("Unable to process EXIT record: Duplicate ID"),
                Intl.intl("EXIT Record Ignored"));
            return false;
        }

        Exit e = new Exit(id);
        e.setProp("FYI", rec.get("FYI"));
        
        if (rec.contains("XB")) {
            FDSArray<UnitDouble> xbRaw = rec.getArray("XB", false);
            // Nested array values are flattened into one array sized by the total element count;
            // XYZ below is handled the same way.
            e.setProp("XB", xbRaw.toFlatArray(new UnitDouble[xbRaw.getTotalLength()]));
        }
        if (rec.contains("XYZ")) {
            FDSArray<UnitDouble> xyzRaw = rec.getArray("XYZ", false);
            e.setProp("XYZ", xyzRaw.toFlatArray(new UnitDouble[xyzRaw.getTotalLength()]));
        }
        e.setProp("IOR", rec.get("IOR"));
        e.setProp("COUNT_ONLY", rec.get("COUNT_ONLY"));
        // All three reference fields resolve through this grid list, so each property holds the
        // object looked up by that name, not the name string.
        GridList gridList = this.getContainer().getGridManager();
        if (rec.contains("MESH_ID"))
            e.setProp("MESH_ID", gridList.get(rec.getString("MESH_ID")));
        if (rec.contains("VENT_FFIELD"))
            e.setProp("VENT_FFIELD", gridList.get(rec.getString("VENT_FFIELD")));
        if (rec.contains("FLOW_FIELD_ID"))
            e.setProp("FLOW_FIELD_ID", gridList.get(rec.getString("FLOW_FIELD_ID")));
        // The color comes from parseColor, which is given both the RGB and COLOR field names.
        e.setProp("RGB", this.parseColor(rec, "RGB", "COLOR", null, false));
        e.setProp("TIME_OPEN", rec.get("TIME_OPEN"));
        e.setProp("TIME_CLOSE", rec.get("TIME_CLOSE"));
        
        // The exit is added only after every property is set, then flagged, and true marks the
        // record as consumed.
        mgr.add(e);
        this.flagObjectAdded(e);
        this.flagEvac();
        return true;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("EXIT");
    }
    
    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        
    }
}
