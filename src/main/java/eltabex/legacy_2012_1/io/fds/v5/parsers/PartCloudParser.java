/*
 * Turns PART and INIT records into particle clouds placed in the container. The batch process
 * first scans every PART record marked STATIC and remembers the matching particles. It then hands
 * all records to the inherited per-record loop, so each cloud's static flag is known whatever
 * order the records arrive in. Both record kinds share parsePartCloud: a record with XB yields one
 * box-shaped cloud, and otherwise a fill task spreads clouds over the flattened grids. PART
 * records pass no insertion-interval key, so they read mass per volume as a required value, while
 * INIT records may insert periodically.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Collection;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.geom.PartCloud;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.tasks.FillGridsWithPartsTask;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;

public class PartCloudParser extends AFDS5Parser {
    /**
     * Particles flagged STATIC by the first pass; membership is by identity, so only the exact
     * objects returned by findObject count.
     */
    private Set<Particle> d_staticParticles = new IdentityHashSet<Particle>();

    public PartCloudParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    public void getRecordTypes(Set<String> types) {
        types.add("PART");
        types.add("INIT");
    }

    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
    }

    public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException {
        // Do an first pass scan for static particles
        for (FDSParseRecord rec : recs) {
            if (rec.getType().equals("PART")) {
                boolean staticPart = rec.getBoolean("STATIC", true);
                if (staticPart) {
                    String id = rec.getString("ID");
                    // A STATIC PART without an ID, or whose ID doesn't resolve, is skipped
                    // silently here; any warning comes later from findParticle, and only if the
                    // record asks for droplets.
                    Particle part = id != null ? getParsingInfo().findObject(Particle.class, id) : null;
                    if (part != null)
                        d_staticParticles.add(part);
                }
            }
        }

        // Runs only after the scan, so d_staticParticles is complete before any record is turned
        // into a cloud.
        super.process(recs, unprocessed);
    }

    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (rec.getType().equals("PART")) {
            return processAsPart(rec);
        }
        else if (rec.getType().equals("INIT")) {
            return processAsInit(rec);
        }
        else {
            return false;
        }
    }

    protected boolean processAsPart(FDSParseRecord rec) throws FDSRecordFormatException {
        String partid = (String) rec.get("ID");
        return parsePartCloud(rec, partid, "NUMBER_INITIAL_DROPLETS", "MASS_PER_VOLUME", null, null, "XB");
    }

    protected boolean processAsInit(FDSParseRecord rec) throws FDSRecordFormatException {
        String partid = rec.getString("PART_ID");
        return parsePartCloud(rec, partid, "NUMBER_INITIAL_DROPLETS", "MASS_PER_VOLUME", "DT_INSERT", "MASS_PER_TIME", "XB");
    }

    protected boolean parsePartCloud(FDSParseRecord rec, String partid, String numDropsKey, 
                                     String massPerVolKey, String dtKey, String massPerTimeKey,
                                     String xbKey) throws FDSRecordFormatException {
        // A record with zero initial droplets is accepted as handled but creates nothing; the cast
        // unboxes, so the forced value must be an Integer.
        int numDrops = (Integer) rec.get(numDropsKey, true);
        if (numDrops == 0)
            return true;

        Particle part = findParticle(rec, partid);
        if (part == null)
            return true;

        // The trimmed record comment names the cloud. When it is empty, the name is the particle
        // ID, with the localized cloud suffix added unless the ID already contains the localized
        // word; with the untranslated format, ID Water gives "Water Cloud".
        String cloudID = rec.getComment().trim();
        if (cloudID == null || cloudID.isEmpty())
            cloudID = partid.contains(Intl.intl("Cloud")) ? partid : String.format(Intl.intl("%s Cloud"), partid);

        // Parse insertion
        boolean isStatic = d_staticParticles.contains(part);
        // Every cloud built from this record gets the same fixed droplet count of numDrops.
        PartCloud.IDropletCount dropCount = new PartCloud.ConstDropletCount(numDrops);
        PartCloud.IInsertion insertion = parseInsertion(rec, massPerVolKey, dtKey, massPerTimeKey);
        if (rec.contains(xbKey)) {
            // Parse the XB and create a solo part cloud out of it.
            AABoxGeom geom = parseXBGeom(rec, rec.getType(), xbKey, true);
            PartCloud cloud = new PartCloud(cloudID, part, geom);
            cloud.setInsertion(insertion);
            cloud.setInitDrops(dropCount);
            cloud.setStatic(isStatic);
            getContainer().getObstructions().add(cloud);
            flagObjectAdded(cloud);
        } else {
            // Create a fill operation that creates an array of part clouds.
            FillGridsWithPartsTask task = new FillGridsWithPartsTask(getContainer(), cloudID, 
                    getContainer().getGridManager().flatten(), part, dropCount, insertion, isStatic, false);
            task.run();
            flagObjectsAdded(task.getAddedObjects());
        }

        return true;
    }

    /**
     * Adds a warning and returns null when the ID is missing or unknown; parsePartCloud then
     * returns true, so the record still counts as handled.
     */
    protected Particle findParticle(FDSParseRecord rec, String partid) {
        if (partid == null) {
            addWarning(rec, Intl.intl("Missing PART_ID for initial droplets."), Intl.intl("Ignoring initial droplets."));
            return null;
        }

        Particle part = getParsingInfo().findObject(Particle.class, partid);
        if (part == null) {
            addWarning(rec, String.format(Intl.intl("Could not find particle, %s, for initial droplets."), partid), 
                                          Intl.intl("Ignoring initial droplets."));
            return null;
        }

        return part;
    }

    protected PartCloud.IInsertion parseInsertion(FDSParseRecord rec, String massPerVolKey, String dtKey, String massPerTimeKey) {
        // Mass per volume is required when there is no interval key or the record lacks it;
        // otherwise it may be absent, and its absence selects periodic insertion. For example, an
        // INIT with DT_INSERT and MASS_PER_TIME but no MASS_PER_VOLUME yields InsertPeriodically,
        // with mass per time read as required.
        boolean forceGet = dtKey == null || !rec.contains(dtKey);
        UnitDouble massPerVol = rec.getUnitDouble(massPerVolKey, forceGet);
        if (massPerVol != null) {
            return new PartCloud.InsertOnce(massPerVol);
        }
        else {
            UnitDouble dt = rec.getUnitDouble(dtKey);
            // Reaching this branch means mass per volume was optional, which only happens when the
            // record contains the interval key.
            assert(dt != null);
            UnitDouble massPerTime = rec.getUnitDouble(massPerTimeKey, true);
            return new PartCloud.InsertPeriodically(dt, massPerTime);
        }
    }
}
