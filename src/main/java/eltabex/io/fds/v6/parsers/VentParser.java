/*
 * Turns each &VENT record into one or more Vent objects. process chooses the geometry source in a
 * fixed order. An XB rectangle gives one vent. A PBX, PBY or PBZ plane gives one vent per mesh
 * boundary face or solid obstruction face lying on that plane. An MB value gives vents along the
 * matching face of the merged mesh boundaries. Every vent built this way then goes through
 * addVent, which applies the record's shared properties and stores the vent in the record-to-vent
 * map; the merged mesh boundary faces are built once and reused by later records.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.GridMergeUtil.BoundaryInfo;
import eltabex.domain.GridUtil;
import eltabex.domain.GridUtil.GridFace;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.geom.Vent;
import eltabex.domain.geom.Vent.OpenProps;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6Const.VentMB;
import eltabex.io.fds.v6.common.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Parses the &VENT namelist record.
 */
public class VentParser extends AFDSObjParser {

    /**
     * Passed to markSingleInputForRetrieval for each vent's DEVC_ID and CTRL_ID fields.
     */
    private final PinConnParser d_pinConns;
    /**
     * Keyed by record in processing order. A record maps to null until addVent stores a vent for
     * it. When one record yields several vents, only the last one stored remains as its value.
     */
    private Map<FDSParseRecord, Vent> d_ventMap;
    /**
     * Merged mesh boundary faces, null until getGridFaces first builds them; shared by the plane
     * path and the MB path.
     */
    private Map<Grid, BoundaryInfo> d_gridFaces;
    
    public VentParser (FDS6ParsingInfo parsingInfo,
            PinConnParser pinConns, ExSpecParser specParser) {
        super(parsingInfo);
        d_pinConns = pinConns;
        d_ventMap = new LinkedHashMap<FDSParseRecord, Vent>();
        d_gridFaces = null;
    }
    
    /**
     * Returns the map itself, so vents stored by later records show up in it.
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
            Map<String, String> unsupportedFields) {
        // Each listed &VENT field is reported with the value UNSUPPORTED.
        unsupportedFields.put("L_EDDY", "UNSUPPORTED");
        unsupportedFields.put("L_EDDY_IJ", "UNSUPPORTED");
        unsupportedFields.put("MULT_ID", "UNSUPPORTED");
        unsupportedFields.put("N_EDDY", "UNSUPPORTED");
        unsupportedFields.put("REYNOLDS_STRESS", "UNSUPPORTED");
        unsupportedFields.put("TMP_EXTERIOR_RAMP", "UNSUPPORTED");
        unsupportedFields.put("VEL_RMS", "UNSUPPORTED");
        unsupportedFields.put("DB", "UNSUPPORTED");
    }
    
    @Override
    public boolean process(FDSParseRecord rec)
            throws FDSRecordFormatException {
        final String surfName = (String) rec.get("SURF_ID", false);
        final Surface surf = getSurfaceSafe(rec, surfName,
                Vent.getSurfaceFilter());
        // The record is entered before any geometry is parsed. It therefore keeps its place in the
        // map even when it ends with a warning, an exception or a false result from the MB path.
        d_ventMap.put(rec, null);
        final String name = generateName(rec, "ID", Intl.intl("Vent"));
        Vent vent;
        if (rec.contains("XB")) {
            final UnitPoint3D[] xb = parseXB(rec, "VENT", "XB", true);
            // Rejects the record when countDimensions reports more than two dimensions for the XB
            // corners, because the vent is built as a flat rectangle.
            if (countDimensions(xb[0], xb[1]) > 2) {
                throw new FDSRecordFormatException(rec, Intl.intl(
                        "Vents must be specified as two-dimensional objects."));
            }
            // Corners are converted to model length units; 1e-9 is the tolerance passed to the
            // rectangle construction.
            vent = new Vent(name, surf, AARectangle.construct(
                    xb[0].getPoint3dValue(Geometry.LU),
                    xb[1].getPoint3dValue(Geometry.LU), 1e-9, false));
            if (rec.contains("IOR")) {
                // IOR is an integer that GeomUtil.toWorldVec maps to a world direction, which is
                // set as the vent's normal.
                vent.setNormal(GeomUtil.toWorldVec(rec.getInteger("IOR", false)));
            }
            addVent(rec, vent);
            addObject(vent);
        } else if (rec.contains("PBX")) {
            final double xPlane = rec.getUnitDouble("PBX", false).getValue(
                    Geometry.LU);
            // The coefficients (a, b, c, d) give the plane ax + by + cz + d = 0. For example,
            // PBX=2.5 gives (1, 0, 0, -2.5), the plane x = 2.5.
            final Plane3d plane = new Plane3d(1, 0, 0, -xPlane);
            addVentsAlongPlane(rec, name, surf, plane);
        } else if (rec.contains("PBY")) {
            final double yPlane = rec.getUnitDouble("PBY", false).getValue(
                    Geometry.LU);
            final Plane3d plane = new Plane3d(0, 1, 0, -yPlane);
            addVentsAlongPlane(rec, name, surf, plane);
        } else if (rec.contains("PBZ")) {
            final double zPlane = rec.getUnitDouble("PBZ", false).getValue(
                    Geometry.LU);
            final Plane3d plane = new Plane3d(0, 0, 1, -zPlane);
            addVentsAlongPlane(rec, name, surf, plane);
        } else if (rec.contains("MB")) {
            final VentMB mb = getMB(rec);
            // The MB path returns its own result, which is false when no mesh boundaries exist.
            return addVentsForGridFace(rec, surf, mb);
        } else {
            // A record with none of XB, PBX, PBY, PBZ or MB only produces a warning, and process
            // still returns true.
            addWarning(new FDSParseWarning(rec, Intl.intl(
                    "Vents must have geometry specified."),
                    Intl.intl("Ignoring unsupported &VENT record.")));
        }
        return true;
    }

    /**
     * Applies the record-wide properties to a vent that is already built and records it in the
     * map. It does not place the vent in the model; each caller does that through addObject, a
     * composite group or AddGridBoundaryVentsTask.
     */
    private void addVent(final FDSParseRecord rec, Vent vent)
            throws FDSRecordFormatException {
        final AABox ventBounds = vent.getGeom().getBoundingBox(new AABox());
        // The lower corner of the vent's bounding box is passed as the base point for
        // TEXTURE_ORIGIN.
        final TexOrigin texOrigin = parseTexLoc(rec, ventBounds.getMin(),
                "VENT", "TEXTURE_ORIGIN");
        vent.setTextureOrigin(texOrigin);
        final Pair<UnitPoint3D, UnitDouble> centerAndRate = parseFireSpread(rec,
                vent.getSurface(), ventBounds);
        // Spread rate and centre are set together, and only when parseFireSpread accepted both.
        if (centerAndRate != null) {
            vent.setFireSpreadRate(centerAndRate.v2);
            vent.setCenterPoint(centerAndRate.v1);
        }
        UnitDouble radius = rec.getUnitDouble("RADIUS");
        vent.setRadius(radius);
        final Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
        applyColor(vent, color);
        markSingleInputForRetrieval(rec, vent, d_pinConns, "DEVC_ID", "CTRL_ID");
        vent.setOptions(Vent.OPTION_OUTLINE,
                rec.getBoolean("OUTLINE", true));
        vent.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));
        final Vent.OpenProps openProps = parseOpenProps(rec);
        if (openProps != null) {
            // OPEN properties are kept only when the vent's surface is the predefined OPEN
            // surface; otherwise they are dropped with a warning.
            if (vent.getSurface().isPredefined(PredefSurf.OPEN)) {
                vent.setOpenProps(openProps);
            } else {
                addWarning(rec,
                        Intl.intl("OPEN vent properties specified for a non-OPEN vent."),
                        Intl.intl("Ignoring OPEN vent properties"));
            }
        }
        // A PERIODIC vent that also has WIND has its surface replaced by the predefined
        // PERIODIC_FLOW_ONLY surface.
        if (vent.getSurface().isPredefined(PredefSurf.PERIODIC) &&
                rec.contains("WIND")) {
            vent.setSurface(getContainer().getSurfaceMgr().get(
                    PredefSurf.PERIODIC_FLOW_ONLY));
            addWarning(rec,
                    String.format(Intl.intl("%s is using a deprecated property WIND."),
                            vent.getName()),
                    String.format(Intl.intl("The WIND property was removed and the " + 
                                      "SURF_ID was changed to PERIODIC_FLOW_ONLY."),
                                      vent.getName()));
        }
        vent.setLouver(parseLouver(rec));
        parseCustomFDSProps(vent, rec);
        // Stored only after every property is parsed. If a parse step throws first, the record
        // keeps whatever value it had before.
        d_ventMap.put(rec, vent);
        flagObjectAdded(vent);
    }

    /**
     * Reads UVW as the three components of a louver direction; returns null when UVW is absent.
     */
    private Vector3d parseLouver(FDSParseRecord rec) {
        if (!rec.contains("UVW")) {
            return null;
        }
        FDSArray<Double> uvw = rec.getArray("UVW", true);
        return new Vector3d(uvw.get(0), uvw.get(1), uvw.get(2));
    }

    /**
     * Builds exterior conditions only when at least one of TMP_EXTERIOR, PRESSURE_RAMP or
     * DYNAMIC_PRESSURE is present. DYNAMIC_PRESSURE is paired with the PRESSURE_RAMP time function
     * into one time-based value.
     */
    private OpenProps parseOpenProps(FDSParseRecord rec)
            throws FDSRecordFormatException {
        if (!(rec.contains("TMP_EXTERIOR") || rec.contains("PRESSURE_RAMP") || 
                rec.contains("DYNAMIC_PRESSURE"))) {
            return null;
        }
        final UnitDouble temp = rec.getUnitDouble("TMP_EXTERIOR", true);
        // A ramp without a base pressure is only warned about; parsing continues.
        if (rec.contains("PRESSURE_RAMP") && !rec.contains("DYNAMIC_PRESSURE")) {
            addWarning(
                    rec,
                    Intl.intl("PRESSURE_RAMP specified without DYNAMIC_PRESSURE"),
                    "");
        }
        final UnitDouble pressure = rec.getUnitDouble("DYNAMIC_PRESSURE", true);
        final TimeFunction timeFunc = parseTimeFunction(rec, (String)null,
                "PRESSURE_RAMP");
        TimeBasedValue<UnitDouble> pressureVal = new TimeBasedValue<UnitDouble>(
                pressure, timeFunc);
        return new OpenProps(temp, pressureVal);
    }

    /**
     * Returns the spread origin and rate, or null with a warning when the surface, the origin or
     * its position is not acceptable.
     */
    private Pair<UnitPoint3D, UnitDouble> parseFireSpread(FDSParseRecord rec, Surface surf,
            AABox bb) throws FDSRecordFormatException {
        UnitDouble spreadRate = rec.getUnitDouble("SPREAD_RATE");
        // The negated comparison rejects zero, negative and NaN rates alike.
        if (spreadRate == null || !(spreadRate.getValueNoUnit() > 0)) {
            return null;
        }
        if (!Vent.isValidFireSpreadSurf(surf)) {
            addWarning(rec,
                    String.format(Intl.intl("%s is not a valid surface for spreading a fire on a vent."), surf.getName()),
                    Intl.intl("Ignoring fire spread on vent."));
            return null;
        }
        UnitPoint3D origin = parseLoc(rec, Intl.intl("Vent"),
                "XYZ", false, false);
        if (origin == null) {
            addWarning(rec,
                    Intl.intl("Vent with a fire spread rate did not specify a spread origin."),
                    Intl.intl("Ignoring fire spread on vent."));
            return null;
        }
        UnitPoint3D min = new UnitPoint3D(bb.getMin(), Geometry.LU);
        UnitPoint3D max = new UnitPoint3D(bb.getMax(), Geometry.LU);
        // Inclusive box test on each axis. With vent bounds x from 0 to 2, an origin at x = 2
        // passes and x = 2.1 is rejected. On the vent's flat axis min equals max, so the origin
        // must match that coordinate exactly.
        if ((min.xu().compareTo(origin.xu()) > 0) ||
            (max.xu().compareTo(origin.xu()) < 0) ||
            (min.yu().compareTo(origin.yu()) > 0) ||
            (max.yu().compareTo(origin.yu()) < 0) ||
            (min.zu().compareTo(origin.zu()) > 0) ||
            (max.zu().compareTo(origin.zu()) < 0)) {
            addWarning(rec,
                    Intl.intl("The fire spread origin must lie on the vent."),
                    Intl.intl("Ignoring fire spread on vent."));
            return null;
        }
        return new Pair<UnitPoint3D, UnitDouble>(origin, spreadRate);
    }

    private boolean addVentsForGridFace(FDSParseRecord rec, Surface surf,
            VentMB mb) throws FDSRecordFormatException {
        Map<Grid, BoundaryInfo> gridFaces = getGridFaces();
        // Without any merged mesh boundaries no vent can be placed, so the record is reported and
        // false is returned.
        if (gridFaces.isEmpty()) {
            addWarning(
                    rec,
                    Intl.intl("Unable to match vent to mesh boundaries."),
                    Intl.intl("Adding vent to Additional Records"));
            return false;
        }

        GridFace gf = null;
        // Maps the parsed MB value onto the GridUtil face of the same name.
        switch (mb) {
            case XMIN:
                gf = GridFace.XMIN;
                break;
            case XMAX:
                gf = GridFace.XMAX;
                break;
            case YMIN:
                gf = GridFace.YMIN;
                break;
            case YMAX:
                gf = GridFace.YMAX;
                break;
            case ZMIN:
                gf = GridFace.ZMIN;
                break;
            case ZMAX:
                gf = GridFace.ZMAX;
                break;
        }
        // Builds vents for the chosen face over the flattened grids, grouped per grid.
        List<Pair<Grid, List<Vent>>> vents =
                GridUtil.constructVents(getContainer().getGridManager().flatten(),
                                        gridFaces, surf, gf);
        for (Pair<Grid, List<Vent>> gvents : vents) {
            for (Vent vent : gvents.v2) {
                addVent(rec, vent);
            }
        }
        // The task places the vents in the model; addVent above only configured and recorded them.
        new AddGridBoundaryVentsTask(getContainer(), vents).run();
        return true;
    }

    private void addVentsAlongPlane(FDSParseRecord rec, final String name,
            final Surface surf, final Plane3d plane)
            throws FDSRecordFormatException {
        final List<AARectangle> vfaces = new ArrayList<AARectangle>();

        // Find grid faces on the given plane.
        Map<Grid, BoundaryInfo> meshFaces = getGridFaces();
        // Mesh boundary faces lying on the plane in either orientation become candidate
        // rectangles. A face whose rectangle cannot be built (null) is skipped.
        for (Map.Entry<Grid, BoundaryInfo> entry : meshFaces.entrySet()) {
            for (Face face : entry.getValue().faces) {
                if (equal(face.plane, plane, 1e-9)) {
                    AABox bounds = face.getBounds();
                    AARectangle rect = AARectangle.construct(bounds.getMin(),
                            bounds.getMax(), 1e-9, false);
                    if (rect == null) {
                        continue;
                    }
                    vfaces.add(rect);
                }
            }
        }

        // Classifies a bounding box against the plane. A corner within 1e-9 of the plane, or
        // corners on both sides, gives INTERSECTS; otherwise OUTSIDE. For PBX=2.5, a box spanning
        // x 2 to 3 intersects, while one spanning x 3 to 4 has all corners positive and lies
        // outside.
        ITest<AABox> test = new ITest<AABox>() {
            @Override
            public Containment test(AABox bounds) {
                int pcount = 0;
                int ncount = 0;
                for (Point3d vert : bounds.getVerts()) {
                    final double dot = plane.dot(vert);
                    if (theUtil.eq0(dot, 1e-9)) {
                        return Containment.INTERSECTS;
                    }
                    if (theUtil.gt0(dot, 1e-9)) {
                        pcount++;
                    } else {
                        ncount++;
                    }
                    if (pcount > 0 && ncount > 0) {
                        return Containment.INTERSECTS;
                    }
                }
                return Containment.OUTSIDE;
            }
        };

        // Find all solid obstacle faces on the given plane.
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            // Only obstructions count. Shell geometry is skipped unless OPTION_THICKEN is set.
            // Every polygon of the flattened local geometry that lies on the plane adds its
            // bounding rectangle.
            @Override
            public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                if (!(obj instanceof IObstruction)) {
                    return;
                }
                final IObstruction obst = (IObstruction)obj;
                final IGeom geom = obst.getGeom().flatten().getLocalGeom();
                if (geom.isShell() && !obst.getOptions(IObstruction.OPTION_THICKEN)) {
                    return;
                }
                for (IPolygon face :
                    thunderheadeng.geometry.objs.GeomUtil.explode(geom, IPolygon.class)) {
                    AARectangle rect = rectFromFace(face, plane);
                    if (rect == null) {
                        continue;
                    }
                    vfaces.add(rect);
                }
            }
        };

        getContainer().getGeomLocator().updateDirty();
        getContainer().getGeomLocator().find(test, result, true, true);
        
        // vfaces holds both mesh boundary faces and obstruction faces, so it is empty only when
        // neither search found anything on the plane.
        if (vfaces.isEmpty()) {
            final String warning = Intl.intl("Vent does not intersect any solid obstructions.");
            final String action = Intl.intl("Skipping vent.");
            addWarning(new FDSParseWarning(rec, warning, action));
        } else {
            int count = 0;
            List<Vent> vents = new ArrayList<Vent>(vfaces.size());
            for (AARectangle rect : vfaces) {
                // With several rectangles, names get an index suffix: a record named Vent with
                // three faces gives Vent[0], Vent[1] and Vent[2]. A single face keeps the plain
                // name.
                String vname = vfaces.size() > 1 ? String.format("%s[%d]", name,
                        count++) : name;
                Vent vent = new Vent(vname, surf, rect);
                addVent(rec, vent);
                vents.add(vent);
            }
            // A single vent is added directly. Several vents are wrapped in a ModelComposite named
            // after the record and added to the obstructions.
            if (vents.size() == 1) {
                addObject(vents.get(0));
            } else {
                ModelComposite group = new ModelComposite(name);
                group.addAll(vents);
                getContainer().getObstructions().add(group);
            }
        }
    }

    /**
     * Returns null for non-polygon faces and for polygons whose plane does not match. Otherwise
     * returns the rectangle of the face's bounding box, which can itself be null.
     */
    private static AARectangle rectFromFace(IFace face, Plane3d plane) {
        if (!(face instanceof IPolygon)) {
            return null;
        }
        final IPolygon poly = (IPolygon) face;
        if (!equal(poly.getPlane(true), plane, 1e-9)) {
            return null;
        }
        final AABox bounds = face.getBoundingBox(new AABox());
        return AARectangle.construct(bounds.getMin(), bounds.getMax(), 1e-9, false);
    }

    private void applyColor(Vent vent, Color color) {
        // Compared by reference with the INVISIBLE_COLOR constant. A match hides the vent and
        // clears its colour instead of applying it.
        if (color == INVISIBLE_COLOR) {
            vent.setVisible(false);
            vent.setColors((Color)null);
        } else {
            vent.setColors(color);
        }
    }

    /**
     * Returns null when MB is absent. The value must equal a constant's fdsName exactly; any other
     * value throws.
     */
    protected static VentMB getMB(FDSParseRecord rec)
            throws FDSRecordFormatException {
        String fdsMB = rec.getString("MB", false);
        if (fdsMB == null) {
            return null;
        }
        for (VentMB mb : VentMB.values()) {
            if (fdsMB.equals(mb.fdsName)) {
                return mb;
            }
        }
        throw new FDSRecordFormatException(String.format(Intl.intl(
                "Unrecognized value for %1$S: %2$s"), "MB", fdsMB));
    }

    /**
     * The first call merges the flattened grids with an empty list and keeps the resulting faces.
     * Every later call returns that same map.
     */
    protected Map<Grid, BoundaryInfo> getGridFaces() {
        if (d_gridFaces == null) {
            d_gridFaces = GridMergeUtil.mergeGrids(getContainer().getGridManager().flatten(),
                                                   Collections.emptyList()).faces;
        }
        return d_gridFaces;
    }
    
    /**
     * Plane1 is tested against plane2 and against plane2.negate(), each within tol, so matching
     * faces are found whichever way their plane points.
     */
    protected static boolean equal(Plane3d plane1, Plane3d plane2,
            double tol) {
        return plane1.epsilonEquals(plane2, tol) ||
            plane1.epsilonEquals(plane2.negate(), tol);
    }

}
