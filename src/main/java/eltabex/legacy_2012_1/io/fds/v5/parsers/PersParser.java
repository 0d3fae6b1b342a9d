/*
 * Reads FDS PERS records and splits their properties between the simulation-wide Pers globals and
 * a new Pers entry in the container's list. Records without an ID, or with an ID already in the
 * list, are warned about and skipped before anything is changed. Avatar and dead colors are
 * converted to Color objects first. Every remaining property except ID, FYI and DEFAULT_PROPERTIES
 * is then written to the globals. The Pers entry is added unless the record carried only global
 * data.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.evac.Pers;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class PersParser extends AFDS5Parser {

    /**
     * Constructor.
     */
    public PersParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        
        // Both flags decide at the end whether the Pers entry is added to the list.
        boolean containsGlobalData = false;
        boolean containsInstanceData = false;
                
        // Check for existence of ID field
        if (!rec.contains("ID")) {
            addWarning(rec, 
                Intl.intl("Unable to process PERS record: ID missing"), 
                Intl.intl("PERS Record Ignored"));
            return false;
        }
                
        // Check for duplicate ID
        PersList mgr = getContainer().getPersList();
        String id = rec.getString("ID");
        // This check runs before the globals are touched, so a rejected duplicate leaves the
        // shared properties unchanged.
        if (mgr.get(id) != null) {
            addWarning(rec,
                Intl.intl("Unable to process PERS record: Duplicate ID"), 
                Intl.intl("PERS Record Ignored"));
            return false;
        }
                
        // See if default properties are listed.
        String strDefaults = null;
        Pers defaults = null;
        if (rec.contains("DEFAULT_PROPERTIES")) {
            // DEFAULT_PROPERTIES counts as instance data even when the name is unknown; in that
            // case the Pers is built with null defaults.
            containsInstanceData = true;
            strDefaults = rec.getString("DEFAULT_PROPERTIES");
            defaults = PersList.PREDEFINED.get(strDefaults);
            if (defaults == null) {
                addWarning(rec, 
                    String.format(Intl.intl("Unknown default properties type: %s"), strDefaults),
                    Intl.intl("Default properties reset to null."));
            }
        } 
        
        // Parse attributes
        Map<String, Object> props = new HashMap<String, Object> (rec.getProperties());
        if (props.containsKey("AVATAR_COLOR")) {
            // This only runs when AVATAR_COLOR is present. The RGB key is removed so that the
            // globals get a single Color value rather than also getting the raw AVATAR_RGB field.
            Color c = parseColor(rec, "AVATAR_RGB", "AVATAR_COLOR", null, false);
            props.remove("AVATAR_RGB");
            props.put("AVATAR_COLOR", c);
        }
        if (props.containsKey("DEAD_COLOR")) {
            Color c = parseColor(rec, "DEAD_RGB", "DEAD_COLOR", null, false);
            props.remove("DEAD_RGB");
            props.put("DEAD_COLOR", c);
        }
        
        // Set the global Pers attributes (shared by all instances).
        Pers globals = getContainer().getSimParams().getPersGlobals();
        Collection<String> instanceProps = new HashSet<String>();
        for (String prop : props.keySet()) {
            // instanceProps is created empty, so every key other than ID, FYI and
            // DEFAULT_PROPERTIES is set on the globals. Each one also flags the sim params as
            // added and marks evacuation data.
            if (!instanceProps.contains(prop) &&
                !theUtil.equal(prop, "ID") &&
                !theUtil.equal(prop, "FYI") &&
                !theUtil.equal(prop, "DEFAULT_PROPERTIES")) {
                globals.setProp(prop, props.get(prop));
                containsGlobalData = true;
                flagObjectAdded(getContainer().getSimParams());
                flagEvac();
            }
        }

        // Create added Pers object, set instance attributes
        Pers p = new Pers(id, defaults);       
        // FYI field must be instance data
        if (props.containsKey("FYI")) {
            // FYI is set only on this Pers, never on the globals.
            p.setProp("FYI", props.get("FYI"));
            containsInstanceData = true;
        }
        
        for (String prop : props.keySet()) {
            if (instanceProps.contains(prop) && 
                !theUtil.equal(prop, "ID") &&
                !theUtil.equal(prop, "FYI") &&
                !theUtil.equal(prop, "DEFAULT_PROPERTIES")) {
                p.setProp(prop, props.get(prop));
                containsInstanceData = true;          
            }
        }
        
        // Examples: ID plus AVATAR_COLOR only updates the globals and adds no entry; ID alone adds
        // an entry with no properties; ID plus FYI plus a global field does both. The method
        // returns true in every one of these cases.
        if (!containsGlobalData || containsInstanceData) {
            mgr.add(p);         
            flagObjectAdded(p);
            flagEvac();
        }
        
        return true;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("PERS");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        // no unsupported fields
    }
}
