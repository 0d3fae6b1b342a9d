/*
 * Turns each VENT record into one or more Vent objects and adds them to the model. process picks
 * the geometry from the first key present, in the order XB, PBX, PBY, PBZ, MB. XB yields one
 * rectangle. A PB plane yields a vent for every matching mesh boundary face or obstruction face on
 * that plane. MB yields vents along one side of the meshes. Every vent built passes through
 * addVent, which fills its texture, fire spread, colour, control links, evacuation and OPEN
 * properties and records it in the record-to-vent map. Mesh boundary faces are merged once, on
 * first need, and shared by the PB and MB paths.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import static java.lang.String.format;
import static eltabex.Intl.intl;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.GridMergeUtil;
import eltabex.legacy_2012_1.domain.GridUtil;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.FireSpread;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.IGeomSource;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSParseWarning;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.v5.FDS5Const;
import eltabex.legacy_2012_1.io.fds.v5.common.GeomUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Face;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Converts VENT records to Vent objects.
 */
public class VentParser extends AFDSObjParser {

    /**
     * Receives the DEVC_ID / CTRL_ID links that addVent marks for each vent.
     */
    private final PinConnParser d_pinConns;
    /**
     * Resolves a MASS_FRACTION list position to the species defined at that index.
     */
    private final ExSpecParser d_specParser;
    /**
     * Holds one entry per processed VENT record. The value stays null when no vent was built. When
     * a record yields several vents, it holds the last one passed to addVent.
     */
    private Map<FDSParseRecord, Vent> d_ventMap;
    /**
     * Cache of merged mesh boundary faces. It is null until getGridFaces first runs.
     */
    private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces;

    public VentParser(FDS5ParsingInfo parsingInfo,
                      PinConnParser pinConns,
                      ExSpecParser specParser) {
        super(parsingInfo);
        d_pinConns = pinConns;
        d_specParser = specParser;
        d_ventMap = new HashMap<FDSParseRecord, Vent>();
        d_gridFaces = null;
    }

    /**
     * Returns the live map, so entries added later show up to the caller.
     */
    public Map<FDSParseRecord, Vent> getVentMap() {
        return d_ventMap;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("VENT");
    }

    @Override
    public void getUnsupportedFields(String type,
                                     Set<String> unsupportedFields) {
    }

    /**
     * Returns true when the record became model objects. The MB path returns false when no mesh
     * boundaries exist, and a missing geometry key throws.
     */
    @Override
    public boolean process(FDSParseRecord rec)
        throws FDSRecordFormatException {
        String surfName = rec.get("SURF_ID", false);
        Surface surf = getSurfaceSafe(rec,
                                      surfName,
                                      Vent.getSurfaceFilter());

        // Seeds the record with a null vent before any geometry is parsed, so a record that throws
        // or yields nothing still appears in the map.
        d_ventMap.put(rec, null);

        String name = rec.<String> get("ID");
        if (name == null) {
            // Falls back to a generated name only when ID is absent; the PB paths append [n]
            // suffixes to this base name.
            name = generateName(rec, intl("Vent"));
        }

        if (rec.contains("XB")) {
            UnitPoint3D[] xb = parseXB(rec, "VENT", "XB", true);

            // Rejects an XB box that countDimensions rates above two; flat boxes pass and become
            // one axis-aligned rectangle.
            if (countDimensions(xb[0], xb[1]) > 2) {
                throw new FDSRecordFormatException(rec,
                                                   intl("Vents must be specified as two-dimensional objects."));
            }

            Vent vent = new Vent(name,
                                 surf,
                                 AARectangle.construct(xb[0].getPoint3dValue(Geometry.LU),
                                                       xb[1].getPoint3dValue(Geometry.LU)));
            // An explicit IOR integer is converted to a world-space vector and overrides the vent
            // normal.
            if (rec.contains("IOR")) {
                vent.setNormal(GeomUtil.toWorldVec(rec.getInteger("IOR",
                                                                  false)));
            }

            // addVent registers and decorates the vent; addObject is a separate step because the
            // PB path instead adds its vents as one group.
            addVent(rec, vent);
            addObject(vent);
        } else if (rec.contains("PBX")) {
            double xPlane = rec.getUnitDouble("PBX", false)
                               .getValue(Geometry.LU);
            // The plane coefficients put points with x equal to PBX at dot zero; for PBX=2.5 the
            // plane is (1,0,0,-2.5), and the vertex (2.5,y,z) gives 0 in the obstruction test
            // below.
            Plane3d plane = new Plane3d(1, 0, 0, -xPlane);
            addVentsAlongPlane(rec, name, surf, plane);
        } else if (rec.contains("PBY")) {
            double yPlane = rec.getUnitDouble("PBY", false)
                               .getValue(Geometry.LU);
            Plane3d plane = new Plane3d(0, 1, 0, -yPlane);
            addVentsAlongPlane(rec, name, surf, plane);
        } else if (rec.contains("PBZ")) {
            double zPlane = rec.getUnitDouble("PBZ", false)
                               .getValue(Geometry.LU);
            Plane3d plane = new Plane3d(0, 0, 1, -zPlane);
            addVentsAlongPlane(rec, name, surf, plane);
        } else if (rec.contains("MB")) {
            FDS5Const.VentMB mb = getMB(rec);
            // The MB path builds and adds its own vents, and its result is returned directly
            // instead of the shared true below.
            return addVentsForGridFace(rec, surf, mb);
        } else {
            throw new FDSRecordFormatException(rec,
                                               intl("Vents must have geometry specified."));
        }
        return true;
    }

    /**
     * The bounding box is computed once and used both as the texture origin reference and as the
     * limits for the fire spread origin.
     */
    private void addVent(FDSParseRecord rec, Vent vent)
        throws FDSRecordFormatException {
        AABox ventBounds = vent.getGeom().getBoundingBox(new AABox());

        TexOrigin texOrigin = parseTexLoc(rec,
                                          ventBounds.getMin(),
                                          "VENT",
                                          "TEXTURE_ORIGIN");
        vent.setTextureOrigin(texOrigin);

        FireSpread fs = parseFireSpread(rec, vent.getSurface(), ventBounds);
        vent.setFireSpread(fs);

        Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
        applyColor(vent, color);

        markSingleInputForRetrieval(rec,
                                    vent,
                                    d_pinConns,
                                    "DEVC_ID",
                                    "CTRL_ID");

        // Option slot 1 holds the OUTLINE flag read from the record.
        vent.setOptions(1,
                        rec.getBoolean("OUTLINE", true));

        vent.setEvac(parseEvac(rec,
                               "EVACUATION",
                               "MESH_ID"));

        // OPEN properties are kept only when the vent's surface has the predefined OPEN surface
        // name; otherwise they are dropped with a warning.
        Vent.OpenProps openProps = parseOpenProps(rec);
        if (openProps != null) {
            if (vent.getSurface()
                    .getName()
                    .equals(PredefSurf.OPEN.name())) {
                vent.setOpenProps(openProps);
            } else {
                addWarning(rec,
                           intl("OPEN vent properties specified for a non-OPEN vent."),
                           intl("Ignoring OPEN vent properties"));
            }
        }

        // Replaces the null seeded in process. For multi-vent records each call overwrites the
        // previous vent.
        d_ventMap.put(rec, vent);
        flagObjectAdded(vent);
    }

    /**
     * Returns null unless at least one of the four OPEN keys is present. Once any one is present,
     * all three parts are built, even from absent values.
     */
    private Vent.OpenProps parseOpenProps(FDSParseRecord rec)
        throws FDSRecordFormatException {
        if (!rec.contains("TMP_EXTERIOR")
            && !rec.contains("MASS_FRACTION")
            && !rec.contains("PRESSURE_RAMP")
            && !rec.contains("DYNAMIC_PRESSURE")) {
            return null;
        }

        UnitDouble temp = rec.getUnitDouble("TMP_EXTERIOR", true);

        // List position m corresponds to species index m. For example, the third MASS_FRACTION
        // entry is m=2, looked up as spec 2 and reported to the user as 3.
        List<UnitDouble> massFracs = rec.getList("MASS_FRACTION", true);
        // Species are keyed by object identity, so each ExSpec instance gets at most one fraction.
        Map<ExSpec, UnitDouble> massFracsMap = new IdentityHashMap<ExSpec, UnitDouble>();
        for (int m = 0; m < massFracs.size(); m++) {
            UnitDouble mf = massFracs.get(m);
            // Null and zero fractions are skipped without a warning.
            if (mf == null || mf.getValueNoUnit() == 0) {
                continue;
            }
            ExSpec spec = d_specParser.getSpec(m);
            if (spec == null) {
                addWarning(rec,
                           format(intl("Could not find SPEC %d"), m + 1),
                           format(intl("Ignoring MASS_FRACTION(%d)"), m + 1));
            } else {
                massFracsMap.put(spec, mf);
            }
        }

        // This only warns; the ramp is still parsed and paired with whatever DYNAMIC_PRESSURE
        // yields.
        if (rec.contains("PRESSURE_RAMP")
            && !rec.contains("DYNAMIC_PRESSURE")) {
            addWarning(rec,
                       intl("PRESSURE_RAMP specified without DYNAMIC_PRESSURE"),
                       "");
        }

        UnitDouble pressure = rec.getUnitDouble("DYNAMIC_PRESSURE", true);

        TimeFunction timeFunc = parseTimeFunction(rec,
                                                  (String) null,
                                                  "PRESSURE_RAMP");
        // The pressure value and its optional ramp travel together as one time-based value.
        TimeBasedValue<UnitDouble> pressureVal = new TimeBasedValue<UnitDouble>(pressure,
                                                                                timeFunc);

        return new Vent.OpenProps(temp,
                                  pressureVal,
                                  massFracsMap);
    }

    /**
     * Returns null, after a warning where shown, when the spread rate is absent or not positive,
     * the surface cannot spread fire, XYZ is missing, or the origin falls outside the vent bounds.
     */
    private FireSpread parseFireSpread(FDSParseRecord rec,
                                       Surface surf,
                                       AABox bb)
        throws FDSRecordFormatException {

        UnitDouble spreadRate = rec.getUnitDouble("SPREAD_RATE");
        if (spreadRate == null || spreadRate.getValueNoUnit() <= 0) {
            return null;
        }

        if (!Vent.isValidFireSpreadSurf(surf)) {
            addWarning(rec,
                       format(intl("%s is not a valid surface for spreading a fire on a vent."),
                              surf.getName()),
                       intl("Ignoring fire spread on vent."));
            return null;
        }

        UnitPoint3D origin = parseLoc(rec,
                                      intl("Vent"),
                                      "XYZ",
                                      false,
                                      false);
        if (origin == null) {
            addWarning(rec,
                       intl("Vent with a fire spread rate did not specify a spread origin."),
                       intl("Ignoring fire spread on vent."));
            return null;
        }

        // TODO: This doesn't take into account whether the vent is
        // 1-, 2-, or 3-dimensional.

        UnitPoint3D min = new UnitPoint3D(bb.getMin(), Geometry.LU);
        UnitPoint3D max = new UnitPoint3D(bb.getMax(), Geometry.LU);

        // Bounds are inclusive on each axis. For a vent spanning x 0 to 2, an origin at x=2 is
        // accepted, while x=2.1 makes max.x compare below origin.x and is rejected.
        if (min.xu().compareTo(origin.xu()) > 0
            || max.xu().compareTo(origin.xu()) < 0
            || min.yu().compareTo(origin.yu()) > 0
            || max.yu().compareTo(origin.yu()) < 0
            || min.zu().compareTo(origin.zu()) > 0
            || max.zu().compareTo(origin.zu()) < 0) {
            addWarning(rec,
                       intl("The fire spread origin must lie on the vent."),
                       intl("Ignoring fire spread on vent."));
            return null;
        }

        return new FireSpread(origin,
                              spreadRate);
    }

    /**
     * Returns false when the merged meshes expose no boundary faces, leaving the record for other
     * handling as the warning states.
     */
    private boolean addVentsForGridFace(FDSParseRecord rec,
                                        Surface surf,
                                        FDS5Const.VentMB mb)
        throws FDSRecordFormatException {
        final Map<Grid, GridMergeUtil.BoundaryInfo> gridFaces = getGridFaces();
        if (gridFaces.isEmpty()) {
            addWarning(rec,
                       intl("Unable to match vent to mesh boundaries."),
                       intl("Adding vent to Additional Records"));
            return false;
        }

        // Translates the record's MB side into the matching grid face enum for GridUtil.
        GridUtil.GridFace gf = null;
        switch (mb) {
            case XMIN:
                gf = GridUtil.GridFace.XMIN;
                break;
            case XMAX:
                gf = GridUtil.GridFace.XMAX;
                break;
            case YMIN:
                gf = GridUtil.GridFace.YMIN;
                break;
            case YMAX:
                gf = GridUtil.GridFace.YMAX;
                break;
            case ZMIN:
                gf = GridUtil.GridFace.ZMIN;
                break;
            case ZMAX:
                gf = GridUtil.GridFace.ZMAX;
                break;
        }

        // GridUtil builds the vents per grid. Each vent goes through addVent, and placement in the
        // model is done by AddGridBoundaryVentsTask rather than addObject.
        List<Pair<Grid, List<Vent>>> vents = GridUtil.constructVents(getContainer()
                                                                         .getGridManager()
                                                                         .flatten(),
                                                                     gridFaces,
                                                                     surf,
                                                                     gf);
        for (Pair<Grid, List<Vent>> gvents : vents) {
            for (Vent vent : gvents.v2) {
                addVent(rec, vent);
            }
        }
        (new AddGridBoundaryVentsTask(getContainer(),
                                      vents)).run();

        return true;
    }

    /**
     * Collects every rectangle lying on the plane from two sources: mesh boundary faces and faces
     * of obstructions the locator finds cutting the plane. It then builds one vent per rectangle.
     */
    private void addVentsAlongPlane(FDSParseRecord rec,
                                    String name,
                                    Surface surf,
                                    Plane3d plane)
        throws FDSRecordFormatException {
        final List<AARectangle> vfaces = new ArrayList<AARectangle>();

        // Get vents from grid boundaries
        Map<Grid, GridMergeUtil.BoundaryInfo> meshFaces = getGridFaces();
        for (Map.Entry<Grid, GridMergeUtil.BoundaryInfo> entry : meshFaces.entrySet()) {
            for (Face face : entry.getValue().faces) {
                // Plane match ignores orientation (see equal), with a 1e-09 tolerance on the plane
                // coefficients.
                if (equal(face.plane,
                          plane,
                          1e-09)) {
                    AABox bounds = face.getBounds();
                    AARectangle rect = AARectangle.construct(bounds.getMin(),
                                                             bounds.getMax());
                    // Faces whose bounds do not form a valid axis-aligned rectangle are skipped.
                    if (rect == null) {
                        continue;
                    }
                    vfaces.add(rect);
                }
            }
        }

        // Get vents from obstructions
        ITest<AABox> test = new ITest<AABox>() {
            // Classifies a box against the plane. A vertex within 1e-09 of the plane, or vertices
            // on both sides, means INTERSECTS; all vertices strictly on one side means OUTSIDE.
            @Override
            public Containment test(AABox bounds) {
                int pcount = 0;
                int ncount = 0;
                for (Point3d vert : bounds.getVerts()) {
                    double dot = plane.dot(vert);
                    if (theUtil.eq0(dot, 1e-09)) {
                        return Containment.INTERSECTS;
                    } else if (theUtil.gt0(dot, 1e-09)) {
                        ++pcount;
                    } else {
                        ++ncount;
                    }
                    // Stops as soon as the box straddles the plane, without checking the remaining
                    // vertices.
                    if (pcount > 0 && ncount > 0) {
                        return Containment.INTERSECTS;
                    }
                }
                return Containment.OUTSIDE;
            }
        };

        IResult<IGeomSource> result = new IResult<IGeomSource>() {
            @Override
            public void mark(IGeomSource obj,
                             Containment ctmt) {
                // Only obstructions contribute faces; other geometry sources the locator reports
                // are ignored.
                if (!(obj instanceof IObstruction)) {
                    return;
                }
                IObstruction obst = (IObstruction) obj;
                IGeom geom = obst.getGeom();
                // Shell geometry counts only when its thicken option is set.
                if (geom.isShell()) {
                    if (!obst.getOptions(IObstruction.OPTION_THICKEN)) {
                        return;
                    }
                }

                // Get the faces of the geometry
                for (IPolygon face : eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil.explode(geom,
                                                                                                        IPolygon.class)) {
                    // Only polygon faces lying on the plane become rectangles; the other faces of
                    // the obstruction return null here.
                    AARectangle rect = rectFromFace(face, plane);
                    if (rect == null) {
                        continue;
                    }
                    vfaces.add(rect);
                }
            }
        };

        // Refreshes the locator before searching so geometry changed since its last update, such
        // as objects added by earlier records, is found.
        getContainer().getGeomLocator().updateDirty();
        getContainer().getGeomLocator().find(test, result, true);

        // With no matching faces no vent is made, and the record keeps its null entry in the vent
        // map.
        if (vfaces.isEmpty()) {
            String warning = intl("Vent does not intersect any solid obstructions.");
            String action = intl("Skipping vent.");
            addWarning(new FDSParseWarning(rec,
                                           warning,
                                           action));
        } else {
            int count = 0;
            List<Vent> vents = new ArrayList<Vent>(vfaces.size());
            for (AARectangle rect : vfaces) {
                // Several rectangles are numbered from zero. For a base name V with three
                // rectangles the vents are V[0], V[1] and V[2]; a single rectangle keeps V.
                String vname = ((vfaces.size() > 1)
                    ? String.format("%s[%d]", name, count++)
                    : name);
                Vent vent = new Vent(vname, surf, rect);
                addVent(rec, vent);
                vents.add(vent);
            }

            if (vents.size() == 1) {
                addObject(vents.get(0));
            } else {
                // Multiple vents are grouped under the base name and the group is added to the
                // obstructions list.
                ModelComposite group = new ModelComposite(name);
                group.addAll(vents);
                getContainer().getObstructions().add(group);
            }
        }
    }

    /**
     * Returns null for non-polygon faces and for polygons whose plane does not match within 1e-09.
     * Otherwise it returns the rectangle spanning the face's bounding box.
     */
    private static AARectangle rectFromFace(IFace face, Plane3d plane) {
        if (!(face instanceof IPolygon)) {
            return null;
        }
        IPolygon poly = (IPolygon) face;
        if (!equal(PolyUtil.getPlane(poly),
                   plane,
                   1e-09)) {
            return null;
        }
        AABox bounds = face.getBoundingBox(new AABox());
        return AARectangle.construct(bounds.getMin(), bounds.getMax());
    }

    private void applyColor(Vent vent,
                            Color color) {
        // Compares by reference against the INVISIBLE_COLOR sentinel. That case hides the vent and
        // clears its colours.
        if (color == INVISIBLE_COLOR) {
            vent.setVisible(false);
            vent.setColors((Color) null);
        } else {
            vent.setColors(color);
        }
    }

    /**
     * Returns null when MB is absent. Otherwise it needs an exact, case-sensitive match on a
     * VentMB fdsName and throws for any other string.
     */
    protected static FDS5Const.VentMB getMB(FDSParseRecord rec)
        throws FDSRecordFormatException {
        String fdsMB = rec.getString("MB",
                                     false);
        if (fdsMB == null) {
            return null;
        }
        for (FDS5Const.VentMB mb : FDS5Const.VentMB.values()) {
            if (fdsMB.equals(mb.fdsName)) {
                return mb;
            }
        }

        throw new FDSRecordFormatException(format(intl("Unrecognized value for %1$S: %2$s"),
                                                  "MB",
                                                  fdsMB));
    }

    /**
     * Mesh boundaries are merged once per parser. Grids changed after the first call are not
     * reflected in the cached faces.
     */
    protected Map<Grid, GridMergeUtil.BoundaryInfo> getGridFaces() {
        if (d_gridFaces == null) {
            d_gridFaces = GridMergeUtil.mergeGrids(getContainer().getGridManager()
                                                                 .flatten(),
                                                   Collections.emptyList()).faces;
        }
        return d_gridFaces;
    }

    /**
     * Treats a plane and its negation as equal, so faces facing either way along the same plane
     * match.
     */
    protected static boolean equal(Plane3d plane1,
                                   Plane3d plane2,
                                   double tol) {
        return plane1.epsilonEquals(plane2, tol)
               || plane1.epsilonEquals(plane2.negate(), tol);
    }
}
