/*
 * Turns each INIT record into model objects: an init region when DENSITY, TEMPERATURE or a species
 * fraction is present, particle clouds when PART_ID is present, or both from the same record.
 * process runs the two builders independently and collects what they create. It then registers
 * DEVC_ID or CTRL_ID inputs for periodically inserted clouds through the shared PinConnParser and
 * applies custom FDS properties. Particle clouds are built from a count, then a geometry, then an
 * insertion mode, then optional DX/DY/DZ offsets. With no XB or XYZ, a fill task spreads particles
 * over every grid instead.
 */
package eltabex.io.fds.v7.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.FillGridsWithPartsTask;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

public class InitParser extends AFDSObjParser {

    /**
     * Receives the single DEVC_ID or CTRL_ID input of each periodically inserted cloud so the
     * connection can be resolved later.
     */
    private final PinConnParser d_pinConns;

    public InitParser(FDS7ParsingInfo parsingInfo, PinConnParser pinConns) {
        super(parsingInfo);
        d_pinConns = pinConns;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("INIT");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        // Each of these INIT fields is reported as unsupported.
        unsupportedFields.put("DIAMETER", "UNSUPPORTED");
        unsupportedFields.put("HEIGHT", "UNSUPPORTED");
        unsupportedFields.put("HRRPUV", "UNSUPPORTED");
        unsupportedFields.put("PARTICLE_WEIGHT_FACTOR", "UNSUPPORTED");
        unsupportedFields.put("RADIUS", "UNSUPPORTED");
        unsupportedFields.put("SHAPE", "UNSUPPORTED");
        unsupportedFields.put("UVW", "UNSUPPORTED");
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {

        UnitDouble density = rec.getUnitDouble("DENSITY");
        UnitDouble temp = rec.getUnitDouble("TEMPERATURE");
        boolean hasExSpecComps = rec.contains("MASS_FRACTION") || rec.contains("VOLUME_FRACTION");
        String partid = rec.getString("PART_ID");

        List<IPyroObject> addObjs = new ArrayList<>();

        // Both checks run, so one record can give an init region and particle clouds together.
        if (density != null || temp != null || hasExSpecComps) {
            addObjs.addAll(processAsInitRegion(rec));
        }
        if (partid != null) {
            addObjs.addAll(processAsPartCloud(rec));
        }

        // Empty when no region or particle field was present, or when every particle path bailed
        // out with its own warning.
        if (addObjs.isEmpty()) {
            addWarning(rec,
                    Intl.intl("Could not extract any data from INIT record."),
                    Intl.intl("Adding INIT record to <b>Additional Records</b>."));
            return false;
        }

        // Periodically inserted particle clouds may be driven by a DEVC_ID or CTRL_ID input
        for (PartCloud sink : Hierarchy.flatten(addObjs, PartCloud.class)) {
            // One-time insertion has no control input, so only periodic clouds are marked.
            if (sink.getInsertion() instanceof PartCloud.InsertPeriodically) {
                markSingleInputForRetrieval(rec, sink, d_pinConns, "DEVC_ID", "CTRL_ID");
            }
        }

        // Custom properties are applied only after every object from this record has been created
        // and added.
        for (ICustomFDSPropsContainer customFDS : Hierarchy.flatten(addObjs, ICustomFDSPropsContainer.class)) {
            parseCustomFDSProps(customFDS, rec);
        }

        return true;
    }

    /**
     * Names the region from ID, then from the trimmed record comment, then from a localized
     * default. A missing XB box gives a region covering the union of all grid bounds. Fractions
     * are paired by position with SPEC_ID entries, and MULT_ID may expand the region into several
     * copies; all copies are added and returned.
     */
    protected Collection<? extends IPyroObject> processAsInitRegion(FDSParseRecord rec) throws FDSRecordFormatException {

        UnitDouble density = rec.getUnitDouble("DENSITY");
        UnitDouble temp = rec.getUnitDouble("TEMPERATURE");
        List<String> exSpecNames = rec.getList("SPEC_ID", false);
        String name = rec.getString("ID");
        if (name == null || name.isEmpty()) {
            name = rec.getComment().trim();
        }
        if (name == null || name.isEmpty()) {
            name = Intl.intl("Init Region");
        }

        AABoxGeom region = parseXBGeom(rec, "INIT", "XB", false);
        if (region == null) {
            AABox modelBounds = new AABox();
            for (Grid grid : getParsingInfo().getContainer().getGridManager().flatten()) {
                modelBounds.add(grid.getBounds());
            }
            region = new AABoxGeom(modelBounds);
        }

        InitRegion init = new InitRegion(name, region);
        init.setDensity(density);
        init.setTemperature(temp);

        // Parse extra species
        List<UnitDouble> exSpecs = null;
        InitRegion.SpecFractionType type = null;
        if (rec.contains("MASS_FRACTION")) {
            exSpecs = rec.getList("MASS_FRACTION", false);
            type = InitRegion.SpecFractionType.MASS_FRACTION;
        }
        // Checked after MASS_FRACTION, so if both lists are present the volume fractions replace
        // the mass fractions.
        if (rec.contains("VOLUME_FRACTION")) {
            exSpecs = rec.getList("VOLUME_FRACTION", false);
            type = InitRegion.SpecFractionType.VOLUME_FRACTION;
        }
        if (exSpecs != null) {
            Map<ExSpec, UnitDouble> specMF = new LinkedIdentityHashMap<ExSpec, UnitDouble>(exSpecs.size());
            for (int m = 0; m < exSpecs.size(); m++) {
                UnitDouble mf = exSpecs.get(m);
                // Zero or missing fractions are dropped. For example, MASS_FRACTION=0.0,0.2 with
                // SPEC_ID='A','B' stores only B.
                if (mf == null || mf.getValueNoUnit() == 0d) {
                    continue;
                }
                ExSpec spec = getContainer().getExSpecList().get(exSpecNames.get(m));
                if (spec == null) {
                    // The species number is 1-based, so an unknown second entry reports "Species
                    // 2".
                    String msg = String.format(Intl.intl("Species %d could not be found."), m + 1);
                    String action = String.format(Intl.intl("Ignoring species %d."), m + 1);
                    addWarning(rec, msg, action);
                    continue;
                }
                specMF.put(spec, mf);
            }
            init.setExtraSpecies(specMF, type);
        }

        Pair<String, List<InitRegion>> toAdd = applyMult(rec, "MULT_ID", init);
        addObjects(toAdd.v1, toAdd.v2);

        return toAdd.v2;
    }

    /**
     * Returns an empty list, after a warning, when the particle or the count is missing. Otherwise
     * it names the clouds from ID, then the comment, then PART_ID. The same insertion object is
     * set on every cloud built here.
     */
    protected Collection<? extends IPyroObject> processAsPartCloud(FDSParseRecord rec) throws FDSRecordFormatException {

        String partid = rec.getString("PART_ID");

        // If no part ID is specified or the particle isn't found,
        // ignore these initial particles
        Particle part = findParticle(rec, partid);
        if (part == null) {
            return Collections.emptyList();
        }

        // Particle count
        PartCloud.IDropletCount dropCount = parseParticleCount(rec);
        if (dropCount == null) {
            String msg = Intl.intl("No particle count is specified.");
            String action = Intl.intl("Ignoring INIT particles.");
            addWarning(rec, msg, action);
            return Collections.emptyList();
        }

        // Get name
        String name = rec.getString("ID");
        if (name == null || name.isEmpty()) {
            name = rec.getComment().trim();
        }
        if (name == null || name.isEmpty()) {
            name = partid;
        }

        IGeom baseGeom = parseParticleGeom(rec);
        PartCloud.IInsertion insertion = parseInsertion(rec, baseGeom);
        // An empty result means neither XYZ nor XB was given. That selects the grid fill branch
        // below.
        List<Pair<IGeom, PartCloud.IDropletCount>> geoms = parseParticleTransform(rec, baseGeom, dropCount);

        if (!geoms.isEmpty()) {
            List<PartCloud> objs = new ArrayList<PartCloud>();
            for (Pair<IGeom, PartCloud.IDropletCount> geom : geoms) {
                // Each geometry and count pair becomes one cloud, which MULT_ID may then multiply.
                PartCloud cloud = new PartCloud(name, part, geom.v1);
                cloud.setInsertion(insertion);
                cloud.setInitDrops(geom.v2);
                Pair<String, List<PartCloud>> toAdd = applyMult(rec, "MULT_ID", cloud);
                addObjects(toAdd.v1, toAdd.v2);
                objs.addAll(toAdd.v2);
            }
            return objs;
        } else {
            // The task runs immediately on all grids, and the objects it creates are flagged as
            // added by this parser.
            FillGridsWithPartsTask task = new FillGridsWithPartsTask(getContainer(), name, 
                    getContainer().getGridManager().flatten(), part, dropCount, insertion, false);
            task.run();
            flagObjectsAdded(task.getAddedObjects());
            return task.getAddedObjects();
        }
    }

    private PartCloud.IDropletCount parseParticleCount(FDSParseRecord rec) throws FDSRecordFormatException {

        // Both counts may be given; N_PARTICLES then takes precedence.
        if (rec.contains("N_PARTICLES") && rec.getInteger("N_PARTICLES", true) != 0 
                && rec.contains("N_PARTICLES_PER_CELL") && rec.getInteger("N_PARTICLES_PER_CELL", true) != 0) {
            addWarning(rec, 
                    String.format(Intl.intl("Only %1$s or %2$s should be specified"), "N_PARTICLES", "N_PARTICLES_PER_CELL"), 
                    String.format(Intl.intl("Ignoring %s"), "N_PARTICLES_PER_CELL"));
        }

        // A zero value counts as not given. With N_PARTICLES=0 and N_PARTICLES_PER_CELL=2, a
        // per-cell count of 2 is returned, honouring CELL_CENTERED. Null is returned when both are
        // zero.
        if (rec.getInteger("N_PARTICLES", true) != 0) {
            // There are a specific number of droplets
            int count = rec.getInteger("N_PARTICLES", true);
            return new PartCloud.ConstDropletCount(count);
        } else if (rec.getInteger("N_PARTICLES_PER_CELL", true) != 0) {
            // There are a specific number of droplets per grid cell
            boolean cellCentered = rec.getBoolean("CELL_CENTERED", true);
            return new PartCloud.PerCellCount(rec.getInteger("N_PARTICLES_PER_CELL", true), cellCentered);
        } else {
            return null;
        }
    }

    /**
     * Warns and returns null both when PART_ID is absent and when no particle has that ID.
     */
    protected Particle findParticle(FDSParseRecord rec, String partid) {

        if (partid == null) {
            addWarning(rec,
                    Intl.intl("Missing PART_ID for INIT particles."),
                    Intl.intl("Ignoring INIT particles."));
            return null;
        }

        Particle part = findObject(Particle.class, partid);
        if (part == null) {
            addWarning(rec,
                    String.format(Intl.intl("Could not find particle, %s, for INIT particles."), partid),
                    Intl.intl("Ignoring INIT particles."));
            return null;
        }
        return part;
    }

    protected PartCloud.IInsertion parseInsertion(FDSParseRecord rec, IGeom geom) {

        // A point geometry has no volume, so MASS_PER_VOLUME there only produces a warning. The
        // value is still read below.
        if (rec.contains("MASS_PER_VOLUME")) {
            if (geom instanceof Point) {
                addWarning(rec,
                        String.format(Intl.intl("%s cannot be used when there is no volume."), "MASS_PER_VOLUME"),
                        String.format(Intl.intl("Ignoring %s"), "MASS_PER_VOLUME"));
            }
        }
        
        // The lookup flag is set only when DT_INSERT is absent, so one-time insertion is chosen
        // unless that lookup returns null. When DT_INSERT is present, an explicitly given
        // MASS_PER_VOLUME still selects one-time insertion. Without it, DT_INSERT and
        // MASS_PER_TIME define periodic insertion.
        boolean forceGet = !rec.contains("DT_INSERT");
        UnitDouble massPerVol = rec.getUnitDouble("MASS_PER_VOLUME", forceGet);
        if (massPerVol != null) {
            return new PartCloud.InsertOnce(massPerVol);
        } else {
            UnitDouble dt = rec.getUnitDouble("DT_INSERT");
            assert(dt != null);
            UnitDouble massPerTime = rec.getUnitDouble("MASS_PER_TIME", true);
            return new PartCloud.InsertPeriodically(dt, massPerTime);
        }
    }

    protected IGeom parseParticleGeom(FDSParseRecord rec) throws FDSRecordFormatException {

        // When both are given, XYZ is used and XB is ignored, matching the order of the checks
        // below.
        if (rec.contains("XB") && rec.contains("XYZ")) {
            addWarning(rec, 
                    String.format(Intl.intl("Only %1$s or %2$s should be specified."), "XB", "XYZ"), 
                    String.format(Intl.intl("Ignoring %s."), "XB"));
        }

        if (rec.contains("XYZ")) {
            UnitPoint3D loc = parseLoc(rec, "INIT", "XYZ", true);
            // The location is converted to Geometry.LU units before it becomes a point.
            return new Point(loc.getPoint3dValue(Geometry.LU));
        } else if (rec.contains("XB")) {
            return parseXBGeom(rec, rec.getType(), "XB", true);
        } else {
            return null;
        }
    }

    /**
     * A point with more than one particle and a nonzero offset becomes a row of single-particle
     * points. For example, XYZ=0,0,0 with N_PARTICLES=3 and DX=0.5 gives points at x=0, 0.5 and
     * 1.0, each with a count of 1. Otherwise the geometry keeps the original count. A null
     * geometry yields an empty list.
     */
    protected List<Pair<IGeom, PartCloud.IDropletCount>> parseParticleTransform(FDSParseRecord rec, IGeom geom, PartCloud.IDropletCount count) throws FDSRecordFormatException {

        if (geom instanceof Point) {
            Point pgeom = (Point) geom;
            List<Pair<IGeom, PartCloud.IDropletCount>> geoms = new ArrayList<>();
            int numDrops = count.getNumDrops(null);
            double dx = rec.getUnitDouble("DX", true).get(Geometry.LU);
            double dy = rec.getUnitDouble("DY", true).get(Geometry.LU);
            double dz = rec.getUnitDouble("DZ", true).get(Geometry.LU);
            if (numDrops > 1 && (dx != 0 || dy != 0 || dz != 0)) {
                // A geometry was specified with a point and a delta location
                for (int m = 0; m < numDrops; m++) {
                    Point3d newLoc = new Point3d(
                            pgeom.loc.x + dx * m,
                            pgeom.loc.y + dy * m,
                            pgeom.loc.z + dz * m);

                    geoms.add(new Pair<>((IGeom) new Point(newLoc), (PartCloud.IDropletCount) new PartCloud.ConstDropletCount(1)));
                }
            } else {
                geoms.add(new Pair<>(geom, count));
            }

            return geoms;
        } else if (geom != null) {
            // Offsets apply only to XYZ points, so on a box they are warned about and dropped.
            if (rec.contains("DX") || rec.contains("DY") || rec.contains("DZ")) {
                addWarning(rec, 
                        String.format(Intl.intl("%1$s, %2$s, and %3$s may only be specified with %4$s."), "DX", "DY", "DZ", "XYZ"), 
                        Intl.intl("Ignoring offset parameters."));
            }
            
            return Arrays.asList(new Pair<>(geom, count));
        } else {
            return Collections.emptyList();
        }
    }
}
