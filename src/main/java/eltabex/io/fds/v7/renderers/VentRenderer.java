/*
 * Renders vents as VENT records whose plane is snapped to the face of the raster grid they overlap
 * most. The collection render rebuilds a spatial tree of grids from the properties' grid supplier
 * and then passes only the vents on to the superclass, so that call must come before any per-vent
 * render for snapping to see the grids. Names chosen in markDependency are kept in the shared
 * vent-name map and take precedence when rendering. Each rendered vent gets a running index, and
 * ramps gathered while building a record are rendered after it.
 */
package eltabex.io.fds.v7.renderers;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.Vent;
import eltabex.domain.ramp.Ramp;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.common.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.theUtil;

public class VentRenderer extends AFDS7Renderer {
	private final ExSpecRenderer d_specRend;
	private final FDSNameMap d_nameMap;
	private final PinConnectionRenderer d_pinConns;
	private final Map<Vent, String> d_ventNames;
	private final NameGenerator d_nameGen;
	private RTree<Grid> d_grids;
	/**
	 * Keyed by identity in insertion order; neither the map nor the counter below is ever reset,
	 * so indexes keep counting across repeated render calls on the same instance.
	 */
	private final Map<Vent, Integer> d_ventIxes = new LinkedIdentityHashMap<>();
	private int d_ventIx = 0;
	
	public VentRenderer(PinConnectionRenderer pinConns, FDSNameMap nameMap, ExSpecRenderer specRend, Map<Vent, String> ventNames) {
		d_pinConns = pinConns;
		d_nameMap = nameMap;
		d_specRend = specRend;
		d_ventNames = ventNames;
		d_nameGen = new NameGenerator(Intl.intl("Vent"), 2, false);
		d_grids = new RTree<>();
	}

	public Map<Vent, Integer> getVentIxes() {
		return d_ventIxes;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Grid.class);
		types.add(Vent.class);
	}
	
	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		d_grids.clear();
		// The supplier's result is cast unchecked to Grid. Clearing first keeps grids from an
		// earlier call from snapping these vents.
		for (Grid g : (Collection<Grid>) (Collection) props.props().getRasterGridSupplier().apply(objs)) {
			d_grids.insert(g.getBounds(), g);
		}

		// grids are only collected for snapping; only vents are rendered
		return super.render(props, theUtil.filter(objs, Vent.class));
	}

	@Override
	public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit) {
		if (!(obj instanceof Vent v))
			return false;
		
		// The generated name is registered with the generator, and the vent-name map records it so
		// render writes it as the ID.
		String name = d_nameGen.generateValidName(v.getName());		
		d_nameGen.registerName(name);
		
		// remember the generated name so rendering uses it
		d_ventNames.put(v, name);
		return true;
	}
	
	private Vent.VentGeom snapGeom(Vent.VentGeom vg) {
		// Single-element arrays let the lambda update results from effectively final locals. The
		// area starts at 0, so any positive overlap wins, and with the strict comparison ties keep
		// the first grid found.
		Grid[] maxAreaGrid = new Grid[] {null};
		IsectArea[] maxAreaOnGrid = new IsectArea[] {new IsectArea(0,0)};
		
		// The tree query with a 1e-6 tolerance only gathers candidate grids near the vent's box;
		// getIsectArea does the exact face and overlap test.
		d_grids.find(new AABoxTest(vg.getBoundingBox(new AABox()), 1e-6), (gridObj,ctmt) -> {
			Grid grid = gridObj;
			IsectArea isectArea = getIsectArea(grid, vg);
			if (isectArea == null)
				return;
			
			if (isectArea.area > maxAreaOnGrid[0].area) {
				maxAreaOnGrid[0] = isectArea;
				maxAreaGrid[0] = grid;
			}
		});

		// no grid means nothing changes
		if (maxAreaGrid[0] == null)
			return vg;
		
		// Only the plane coordinate changes to the grid face; in-plane extents, normal, center,
		// louver and radius are kept.
		return new Vent.VentGeom(
				new AARectangle(vg.d_plane, maxAreaOnGrid[0].snapLoc, vg.d_minx, vg.d_miny, vg.d_maxx, vg.d_maxy, vg.flipped),
				vg.normal, vg.centerPoint, vg.louver, vg.radius
				);
	}
	
	private static IsectArea getIsectArea(Grid grid, Vent.VentGeom vg) {
		// first off, vent has to border the grid's plane
		AABox gridBounds = grid.getBounds();
		double pval1, pval2; // grid bounds for the main plane axis
		double[] pbounds; // grid bounds for the other axes: minx, miny, maxx, maxy
		// Maps the grid box into the vent's 2D frame: for an X-plane vent, in-plane x and y are
		// world Y and Z; any other plane value falls to the Z case.
		switch (vg.d_plane) {
		case AARectangle.X:
			pval1 = gridBounds.getMinX();
			pval2 = gridBounds.getMaxX();
			pbounds = new double[] {gridBounds.getMinY(), gridBounds.getMinZ(), gridBounds.getMaxY(), gridBounds.getMaxZ()};
			break;
		case AARectangle.Y:
			pval1 = gridBounds.getMinY();
			pval2 = gridBounds.getMaxY();
			pbounds = new double[] {gridBounds.getMinX(), gridBounds.getMinZ(), gridBounds.getMaxX(), gridBounds.getMaxZ()};
			break;
		default:
			pval1 = gridBounds.getMinZ();
			pval2 = gridBounds.getMaxZ();
			pbounds = new double[] {gridBounds.getMinX(), gridBounds.getMinY(), gridBounds.getMaxX(), gridBounds.getMaxY()};
			break;
		}
		
		boolean aligned1 = theUtil.eq(vg.d_planeVal, pval1, 1e-6);
		boolean aligned2 = theUtil.eq(vg.d_planeVal, pval2, 1e-6);
		if (!aligned1 && !aligned2)
			return null;
		// Example: vent at z=2.0000004 spanning x 0..4, y 0..1, against a grid with z 0..2, x
		// 1..3, y 0..2. It aligns with max z, the overlap is x 1..3, y 0..1, so area = 2 and
		// snapLoc = 2.
		double maxx = Double.min(vg.d_maxx, pbounds[2]);
		double minx = Double.max(vg.d_minx, pbounds[0]);
		double maxy = Double.min(vg.d_maxy, pbounds[3]);
		double miny = Double.max(vg.d_miny, pbounds[1]);
		
		// entirely disjoint
		if (minx >= maxx || miny >= maxy)
			return null;
		
		// grid and the vent only kiss by one edge
		double area = (maxx - minx) * (maxy - miny);
		if (area <= 1e-6)
			return null;
		
		// If the vent matches both faces, the min face is used.
		return new IsectArea(area, aligned1 ? pval1 : pval2);
	}
	
	private static class IsectArea {
		public final double area, snapLoc;

		public IsectArea(double area, double snapLoc) {
			this.area = area;
			this.snapLoc = snapLoc;
		}
	}
	
	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		Vent obj = (Vent)o;
		
		FDSRenderRecord rec = FDS7Const.newRenderRecord("VENT");
		if (d_ventNames.containsKey(obj)) {
			String name = d_ventNames.get(obj);
			rec.setValue("ID", name);
		}
		else
			rec.setValue("ID", obj.getName());
		
		rec.setComment(obj.getDesc());
		
		Surface surf = obj.getSurface();
		// Exact class check: subclasses of DefaultSurface write their own name, not the default
		// surface name.
		if (!surf.getClass().equals(DefaultSurface.class))
			rec.setValue("SURF_ID", surf.getName());
		else
			rec.setValue("SURF_ID", ((DefaultSurface)surf).getDefaultSurfaceName());
		
		// XB comes from the snapped geometry, so it can differ from the vent's own box along its
		// normal.
		Vent.VentGeom geom = snapGeom(obj.getVentGeom());
		AABox bounds = geom.getBoundingBox(new AABox());
		renderAABox(rec, "XB", bounds);
		
		int normal = GeomUtil.toFDSVec(obj.getNormal());
		if (normal != 0)
			rec.setValue("IOR", normal, true);
		
		Color color = resolveSurfaceColor(obj.getColors()[0], surf);
		renderColor(rec, obj.isVisible(), color, "RGB", "COLOR", "TRANSPARENCY");
		
		renderTextureOrigin(rec, "TEXTURE_ORIGIN", obj, obj.getTextureOrigin());

		rec.setValue("OUTLINE", obj.getOptions(Vent.OPTION_OUTLINE), false);
		renderEvac(rec, "EVACUATION", "MESH_ID", obj.getEvac());

		// XYZ is required once a spread rate or radius is set, even a zero one. The stored center
		// is used only with a positive rate or radius. Otherwise the snapped box center is used,
		// e.g. x 0..2, y 1..3, z 4..4 gives (1, 2, 4).
		boolean requireXYZ = false;
		if (obj.getFireSpreadRate() != null) {
			rec.setValue("SPREAD_RATE", obj.getFireSpreadRate());
			requireXYZ = true;
		}
		if (obj.getRadius() != null) {
			rec.setValue("RADIUS", obj.getRadius(), false);
			requireXYZ = true;
		}
		boolean useSpreadRate = obj.getFireSpreadRate() != null && obj.getFireSpreadRate().getValueNoUnit() > 0;
		boolean isCircVent = obj.getRadius() != null && obj.getRadius().getValueNoUnit() > 0;

		if(obj.getCenterPoint() != null && (useSpreadRate || isCircVent))
			renderLoc(rec, "XYZ", obj.getCenterPoint(), true);
		else if (requireXYZ)
			renderLoc(rec, "XYZ", new UnitPoint3D(
					(bounds.getMaxX() + bounds.getMinX()) / 2,
					(bounds.getMaxY() + bounds.getMinY()) / 2,
					(bounds.getMaxZ() + bounds.getMinZ()) / 2,
					Geometry.LU),
					true);
		
		Map<String, Ramp> ramps = new HashMap<>();
		
		renderOpenProps(rec, obj, ramps);
		renderLouver(rec, obj.getLouver());
		
		renderCustomFDSProps(rec, obj);
		
		// Only OPEN and MIRROR vents are sent straight to the record renderer. Other vents
		// register the record with the pin-connection renderer for their input pin's
		// CTRL_ID/DEVC_ID and then render their connections.
		if (surf.getName().equals("OPEN") || surf.getName().equals("MIRROR"))
			props.render(rec, o);
		else {
			d_pinConns.markForInputRetrieval(obj.getInputPin(), rec,  "CTRL_ID", "DEVC_ID");
			d_pinConns.renderConnections(props, obj);
		}
		
		// Indexes start at 0 and follow render order.
		d_ventIxes.put(obj, d_ventIx);
		++d_ventIx;
		
		// Ramps collected by renderOpenProps are rendered after the vent record.
		RampRenderer.render(props, ramps, d_pinConns);
		return true;
	}
	
	private void renderLouver(FDSRenderRecord rec, Vector3d louver) {
		if (louver == null) return;
		
		FDSArray<Double> uvw = new FDSArray<>(new Double[] {louver.x, louver.y, louver.z});
		rec.setValue("UVW", uvw);
	}
	
	private void renderOpenProps(FDSRenderRecord rec, Vent vent, Map<String, Ramp> ramps) {
		if (vent.getOpenProps() == null)
			return;
		
		Vent.OpenProps openProps = vent.getOpenProps();
		
		rec.setValue("TMP_EXTERIOR", openProps.temp, false);
		
		rec.setValue("DYNAMIC_PRESSURE", openProps.pressure.val, false);
		
		// A pressure ramp is written only for positive dynamic pressure. Its name is built from
		// the vent's own name, not the generated one.
		if (openProps.pressure.val.getValueNoUnit() > 0)
			renderTimeFunc(rec, d_nameMap, ramps, vent.getName(), openProps.pressure.func,
					"PRESSURE_RAMP", null);
	}
}
