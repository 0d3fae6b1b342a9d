/*
 * Turns VENT records into Vent objects in the model, taking geometry from the first of XB, PBX,
 * PBY, PBZ or MB that the record contains. process stores each record in the vent map with a null
 * value before any geometry is parsed. Every vent built from the record then goes through addVent,
 * which applies the record's texture, fire spread, colour, control, OPEN, louver and custom
 * settings and stores the vent under the record. Plane vents are cut from mesh boundary faces and
 * obstruction faces lying on the plane. MB vents are built from merged grid boundaries, which are
 * computed once on first use and then reused.
 */
package eltabex.io.fds.v7.parsers;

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
import eltabex.domain.GridUtil;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.common.GeomUtil;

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

//
// VentParser
//

/**
	Class responsible for handling all vent records.
*/
public class VentParser extends AFDSObjParser {
	/**
	 * Used only to mark the DEVC_ID or CTRL_ID input of each vent for later retrieval.
	 */
	private final PinConnParser d_pinConns;
	/**
	 * A record keeps its null value when it yields no vent, such as a plane that meets nothing or
	 * a grid boundary lookup that finds no faces. When one record yields several vents, each
	 * addVent call overwrites the entry, so the last vent built is the one kept.
	 */
	private Map<FDSParseRecord, Vent > d_ventMap; // Map of FDSRecords to the Vent object that they represent.

	/**
	 * Merged grid boundary faces, left null until getGridFaces first needs them and then reused
	 * for every later plane or MB record.
	 */
	private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces;

	public VentParser(FDS7ParsingInfo parsingInfo, PinConnParser pinConns, ExSpecParser specParser) {
		super(parsingInfo);
		d_pinConns = pinConns;
		d_ventMap  = new LinkedHashMap<> (); // Use a LinkedHashMap to maintain the original order.
		d_gridFaces = null; // DEV: Only initialize if necessary.
	}

	// TODO: implement modification app so that we can return defensive copy ....
	public Map<FDSParseRecord, Vent> getVentMap() {
		return d_ventMap ;
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("VENT");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		unsupportedFields.put("L_EDDY",            "UNSUPPORTED"); // Ignore unsupported parameters.
		unsupportedFields.put("L_EDDY_IJ",         "UNSUPPORTED");
		unsupportedFields.put("MULT_ID",           "UNSUPPORTED");
		unsupportedFields.put("N_EDDY",            "UNSUPPORTED");
		unsupportedFields.put("REYNOLDS_STRESS",   "UNSUPPORTED");
		unsupportedFields.put("TMP_EXTERIOR_RAMP", "UNSUPPORTED");
		unsupportedFields.put("VEL_RMS",           "UNSUPPORTED");
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// The second argument makes SURF_ID optional, so surfName can be null when the record
		// gives none.
		String surfName = (String)rec.get("SURF_ID", false); // DEV: May not have surf.
		Surface surf = getSurfaceSafe(rec, surfName, Vent.getSurfaceFilter() );

		// Record that we're going to scan this vent record.
		d_ventMap.put(rec, null);

		String name = generateName(rec, "ID", Intl.intl("Vent"));

		if (rec.contains("XB")) {
			// Vent defined by explicit XB.

			UnitPoint3D[] xb = parseXB(rec, "VENT", "XB", true);

			// Vents must be flat, so an XB box that countDimensions reports as spanning more than
			// two axes is rejected.
			if (countDimensions(xb[0], xb[1]) > 2) {
				throw new FDSRecordFormatException(rec, Intl.intl("Vents must be specified as two-dimensional objects.") );
			}

			Vent vent = new Vent(name, surf, AARectangle.construct(
				xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU), 1e-09, false
			));

			// Set orientation if given.
			if (rec.contains("IOR") ) {
				// IOR is an integer code that GeomUtil turns into a world-space normal vector.
				vent.setNormal( GeomUtil.toWorldVec(rec.getInteger("IOR", false)) );
			}

			// addVent runs before addObject, so the vent is fully configured and recorded in the
			// map before it enters the model.
			addVent(rec, vent);

			addObject(vent);
		} else if (rec.contains("PBX") ) {
			// Vent defined by a spatial plane.
			double xPlane = rec.getUnitDouble("PBX", false).getValue(Geometry.LU);
			// The plane is stored as ax+by+cz+d=0, so x equal to PBX gives d = -PBX; for example,
			// PBX=2.5 gives (1,0,0,-2.5).
			Plane3d plane = new Plane3d(1, 0, 0, -xPlane); // This might slightly break the uniform unit semantics ...
			addVentsAlongPlane(
				rec, name, surf, plane
			);
		} else if (rec.contains("PBY") ) {
			// Vent defined by a spatial plane.
			double yPlane = rec.getUnitDouble("PBY", false).getValue(Geometry.LU);
			Plane3d plane = new Plane3d(0, 1, 0, -yPlane ); // This might slightly break the uniform unit semantics ...
			addVentsAlongPlane(
				rec, name, surf, plane
			);
		} else if (rec.contains("PBZ") ) {
			// Vent defined by a spatial plane.
			double zPlane = rec.getUnitDouble("PBZ", false).getValue(Geometry.LU);
			Plane3d plane = new Plane3d(0, 0, 1, -zPlane); // This might slightly break the uniform unit semantics ...
			addVentsAlongPlane(
				rec, name, surf, plane
			);
		} else if (rec.contains("MB") ) {
			// Vent defined by a grid boundary.
			FDS7Const.VentMB mb = getMB(rec);
			// Returns false when no grid faces exist; the warning reports that the record is then
			// kept among the additional records.
			return addVentsForGridFace(rec, surf, mb);
		} else {
			throw new FDSRecordFormatException(rec, Intl.intl("Vents must have geometry specified.") );
		}

		// XB and plane records report success even if the plane produced no vents, because that
		// case only adds a warning.
		return true;
	}

	private void addVent(FDSParseRecord rec, Vent vent) throws FDSRecordFormatException {
		// Set texture origin ...
		AABox ventBounds = vent.getGeom().getBoundingBox(new AABox());
		TexOrigin texOrigin = parseTexLoc(rec, ventBounds.getMin(), "VENT", "TEXTURE_ORIGIN");
		vent.setTextureOrigin( texOrigin );

		// Handle behaviour for vents with spread rate.
		Pair<UnitPoint3D, UnitDouble> centerAndRate = parseFireSpread(rec, vent.getSurface(), ventBounds);
		// A null result means no positive spread rate, an unsuitable surface, or a missing or
		// misplaced origin, so no spread settings are applied.
		if (centerAndRate != null) {
			vent.setFireSpreadRate(centerAndRate.v2);
			vent.setCenterPoint(centerAndRate.v1);
		}

		UnitDouble radius = rec.getUnitDouble("RADIUS");
		vent.setRadius(radius);

		// Parse color settings.
		Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
		applyColor(vent, color);

		// Mark devc/ctrl for retrieval.
		markSingleInputForRetrieval(rec, vent, d_pinConns, "DEVC_ID", "CTRL_ID");

		vent.setOptions(Vent.OPTION_OUTLINE, rec.getBoolean("OUTLINE", true) );

		vent.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

		// Properties related to OPEN vents.
		Vent.OpenProps openProps = parseOpenProps(rec);
		// OPEN properties are applied only when the surface is the predefined OPEN surface;
		// otherwise they are dropped with a warning.
		if (openProps != null) {
			if (vent.getSurface().isPredefined(PredefSurf.OPEN)) {
				vent.setOpenProps(openProps);
			} else {
				addWarning(rec, Intl.intl("OPEN vent properties specified for a non-OPEN vent."), Intl.intl("Ignoring OPEN vent properties") );
			}
		}

		// PERIODIC vents using the deprecated WIND property become PERIODIC_FLOW_ONLY.
		if (vent.getSurface().isPredefined(PredefSurf.PERIODIC) && rec.contains("WIND") ) {
			// The surface is swapped before the warning is built, so the vent ends up with
			// PERIODIC_FLOW_ONLY.
			vent.setSurface( getContainer().getSurfaceMgr().get(PredefSurf.PERIODIC_FLOW_ONLY) );
			addWarning(rec,
				String.format(Intl.intl("%s is using a deprecated property WIND."),
					vent.getName()
				),
				String.format(Intl.intl("The WIND property was removed and the SURF_ID was changed to PERIODIC_FLOW_ONLY."),
					vent.getName()
				)
			);
		}

		// Load louver.
		vent.setLouver(parseLouver(rec));

		parseCustomFDSProps(vent, rec);

		// Replaces the null placeholder stored in process with the finished vent.
		d_ventMap.put(rec, vent);

		// Reports the vent to the base class after it has been registered in the map.
		flagObjectAdded(vent);
	}

	private Vector3d parseLouver(FDSParseRecord rec) {
		// Without UVW the louver is null.
		if (!rec.contains("UVW") ) {
			return null;
		}
		FDSArray<Double> uvw = rec.getArray("UVW", true);
		// Only the first three UVW entries are read, as the x, y and z components.
		return new Vector3d(uvw.get(0), uvw.get(1), uvw.get(2));
	}

	private Vent.OpenProps parseOpenProps(FDSParseRecord rec) throws FDSRecordFormatException {
		// OPEN properties exist when any one of the three fields is present; fields that are
		// absent are passed on as null values.
		if (!rec.contains("TMP_EXTERIOR") && !rec.contains("PRESSURE_RAMP") && !rec.contains("DYNAMIC_PRESSURE") ) {
			return null;
		}

		UnitDouble temp = rec.getUnitDouble("TMP_EXTERIOR", true);

		// A ramp without DYNAMIC_PRESSURE only adds a warning, and parsing continues with the ramp
		// attached to a null pressure.
		if (rec.contains("PRESSURE_RAMP") && !rec.contains("DYNAMIC_PRESSURE") ) {
			addWarning(rec, Intl.intl("PRESSURE_RAMP specified without DYNAMIC_PRESSURE"), "");
		}

		UnitDouble pressure = rec.getUnitDouble("DYNAMIC_PRESSURE", true);

		TimeFunction timeFunc = parseTimeFunction(rec, (String)null, "PRESSURE_RAMP");
		TimeBasedValue<UnitDouble> pressureVal = new TimeBasedValue<UnitDouble>(pressure, timeFunc);

		return new Vent.OpenProps(temp, pressureVal);
	}

	private Pair<UnitPoint3D, UnitDouble> parseFireSpread(FDSParseRecord rec, Surface surf, AABox bb) throws FDSRecordFormatException {
		UnitDouble spreadRate = rec.getUnitDouble("SPREAD_RATE");
		// A zero or negative SPREAD_RATE counts as no spread at all.
		if (spreadRate != null && spreadRate.getValueNoUnit() > 0) {
			if (!Vent.isValidFireSpreadSurf(surf)) {
				addWarning(rec,
					String.format(Intl.intl("%s is not a valid surface for spreading a fire on a vent."), surf.getName()),
					Intl.intl("Ignoring fire spread on vent.")
				);

				return null;
			}
		} else {
			// No given spread rate.
			return null;
		}

		UnitPoint3D origin = parseLoc(rec, Intl.intl("Vent"), "XYZ", false, false);
		if (origin == null) {
			addWarning(rec, Intl.intl("Vent with a fire spread rate did not specify a spread origin."), Intl.intl("Ignoring fire spread on vent."));
			return null;
		}

		UnitPoint3D min = new UnitPoint3D(bb.getMin(), Geometry.LU), max = new UnitPoint3D(bb.getMax(), Geometry.LU);
		// The check is inclusive on every axis, so a point on the edge passes; for a vent from
		// (0,0,0) to (2,1,0), the origin (2,0.5,0) is accepted.
		if (
			min.xu().compareTo(origin.xu())<=0 && max.xu().compareTo(origin.xu())>=0 &&
			min.yu().compareTo(origin.yu())<=0 && max.yu().compareTo(origin.yu())>=0 &&
			min.zu().compareTo(origin.zu())<=0 && max.zu().compareTo(origin.zu())>=0
		) {
			return new Pair<UnitPoint3D, UnitDouble>(origin, spreadRate);
		} else {
			addWarning(rec, Intl.intl("The fire spread origin must lie on the vent."), Intl.intl("Ignoring fire spread on vent."));
			return null;
		}
	}

	/**
	 * Builds one vent per matching boundary face of each grid on the chosen mesh side, all sharing
	 * the record's surface.
	 */
	private boolean addVentsForGridFace(FDSParseRecord rec, Surface surf, FDS7Const.VentMB mb) throws FDSRecordFormatException {
		Map<Grid, GridMergeUtil.BoundaryInfo> gridFaces = getGridFaces();
		if (gridFaces.isEmpty()) {
			addWarning(rec, Intl.intl("Unable to match vent to mesh boundaries."), Intl.intl("Adding vent to Additional Records"));
			return false;
		}

		GridUtil.GridFace gf = null;
		// The MB value only picks the matching GridFace side; the faces themselves come from the
		// cached boundary map.
		switch(mb) {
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

		List<Pair<Grid, List<Vent>>> vents = GridUtil.constructVents(getContainer().getGridManager().flatten(), gridFaces, surf, gf);

		// Add the new vents once they have all been constructed.
		for (Pair<Grid, List<Vent>> gvents : vents) {
			for (Vent vent : gvents.v2) {
				addVent(rec, vent);
			}
		}

		// The boundary task runs only after every vent has passed through addVent, with the
		// per-grid grouping from constructVents.
		new AddGridBoundaryVentsTask(getContainer(), vents).run();

		return true;
	}

	/**
	 * The plane stands for the whole domain, so the vent is split into one rectangle per mesh
	 * boundary face and per obstruction face that lies on it.
	 */
	private void addVentsAlongPlane(FDSParseRecord rec, final String name, final Surface surf, final Plane3d plane) throws FDSRecordFormatException {
		// Because FDS implicitly extends the vent across the entire domain.
		final List<AARectangle> vfaces = new ArrayList<AARectangle>();

		// First, scan through all grids to intersect vent with boundaries.
		Map<Grid, GridMergeUtil.BoundaryInfo> meshFaces = getGridFaces();
		for (Map.Entry<Grid, GridMergeUtil.BoundaryInfo> entry : meshFaces.entrySet()) {
			for (Face face : entry.getValue().faces) {
				// Faces match whether their normal points along the plane normal or against it.
				if (equal(face.plane, plane, 1e-09)) {
					// Now, we "simply" need to convert the face to a rectangle.
					AABox bounds = face.getBounds();
					AARectangle rect = AARectangle.construct(bounds.getMin(), bounds.getMax(), 1e-09, false);
					// Faces whose bounds do not form a valid rectangle are skipped.
					if (rect == null) {
						continue;
					}
					vfaces.add(rect);
				}
			}
		}

		// Then, find obstruction faces lying on the plane.
		final ITest<AABox> test = new ITest<AABox>() {
			// Reports INTERSECTS as soon as a box corner lies on the plane, or once corners fall
			// on both sides; for example, a box spanning z 0 to 1 against plane z=0.5 gives -0.5
			// and +0.5. Only boxes with every corner strictly on one side are OUTSIDE.
			@Override
			public Containment test(AABox bounds)
			{
				int pcount = 0, ncount = 0;
				for (Point3d vert : bounds.getVerts()) {
					double dot = plane.dot(vert);
					if (theUtil.eq0(dot, 1e-09) ) {
						return Containment.INTERSECTS;
					}
					if (theUtil.gt0(dot, 1e-09) ) {
						++pcount;
					} else {
						++ncount;
					}

					if (pcount > 0 && ncount > 0) {
						return Containment.INTERSECTS;
					}
				}

				return Containment.OUTSIDE;
			}
		};

		// Takes only obstructions, skips shell geometry unless the obstruction is thickened, and
		// keeps the polygon faces that lie on the plane.
		final IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt)
			{
				if (!(obj instanceof IObstruction) ) {
					return;
				}

				IObstruction obst = (IObstruction)obj;
				IGeom geom = obst.getGeom().flatten().getLocalGeom();
				if (geom.isShell() && !obst.getOptions(IObstruction.OPTION_THICKEN)) {
					return;
				}

				for (IPolygon face : thunderheadeng.geometry.objs.GeomUtil.explode(geom, IPolygon.class)) {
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

		// A plane that touches no boundary or obstruction face adds a warning and creates nothing.
		if (vfaces.isEmpty() ) {
			String warning = Intl.intl("Vent does not intersect any solid obstructions.");
			String action = Intl.intl("Skipping vent.");
			addWarning(new FDSParseWarning(rec, warning, action));
		} else {
			int count = 0;

			List<Vent> vents = new ArrayList<Vent> (vfaces.size() );
			for (AARectangle rect : vfaces) {
				// Indexes are added only when there are several pieces, giving names such as
				// name[0] and name[1]; a single piece keeps the plain name.
				String vname = vfaces.size()>1 ?
					String.format("%s[%d]", name, count++) :
					name;

				Vent vent = new Vent(vname, surf, rect);
				addVent(rec, vent);
				vents.add(vent);
			}

			// Multiple vents are put together in a group.
			if (vents.size() == 1) {
				addObject(vents.get(0) );
			} else {
				ModelComposite group = new ModelComposite(name);
				group.addAll(vents);
				getContainer().getObstructions().add(group);
			}
		}
	}

	private static AARectangle rectFromFace(IFace face, Plane3d plane) {
		if (!(face instanceof IPolygon) ) {
			return null;
		}
		IPolygon poly = (IPolygon)face;

		// Only polygons lying in the plane, facing either way, within 1e-09 become rectangles.
		if (!equal(poly.getPlane(true), plane, 1e-09)) {
			return null;
		}

		// Now, we "simply" need to convert the face to a rectangle.
		AABox bounds = face.getBoundingBox(new AABox());
		return AARectangle.construct(bounds.getMin(), bounds.getMax(), 1e-09, false);
	}

	private void applyColor(Vent vent, Color color) {
		// Uses an identity comparison, so only the INVISIBLE_COLOR constant itself hides the vent
		// and clears its colours.
		if (color == INVISIBLE_COLOR) {
			vent.setVisible(false);
			vent.setColors((Color)null);
		} else {
			vent.setColors(color);

		}
	}

	/**
	 * Returns null when MB is absent and throws when the value does not exactly match the fdsName
	 * of any VentMB value; the comparison is case-sensitive.
	 */
	protected static  FDS7Const.VentMB getMB(FDSParseRecord rec) throws FDSRecordFormatException {
		String fdsMB = rec.getString("MB", false);
		if (fdsMB == null) {
			return null;
		}
		for (FDS7Const.VentMB mb : FDS7Const.VentMB.values()) {
			if (fdsMB.equals(mb.fdsName)) {
				return mb;
			}
		}
		throw new FDSRecordFormatException(String.format(Intl.intl("Unrecognized value for %1$S: %2$s"), "MB", fdsMB) );
	}

	/**
	 * Merges the flattened grids with an empty second list on the first call and returns the
	 * cached map after that.
	 */
	protected Map<Grid, GridMergeUtil.BoundaryInfo> getGridFaces() {
		if (d_gridFaces == null) {
			d_gridFaces = GridMergeUtil.mergeGrids(getContainer().getGridManager().flatten(), Collections.emptyList()).faces;
		}
		return d_gridFaces;
	}

	/**
	 * Planes count as equal within the tolerance even when their normals point in opposite
	 * directions, because the second plane is also compared in its negated form.
	 */
	protected static boolean equal(Plane3d plane1, Plane3d plane2, double tol) {
		return plane1.epsilonEquals(plane2, tol) ||
			   plane1.epsilonEquals(plane2.negate(), tol);
	}
}
