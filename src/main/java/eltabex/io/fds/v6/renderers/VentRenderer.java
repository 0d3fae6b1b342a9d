package eltabex.io.fds.v6.renderers;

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
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.common.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.theUtil;

/**
 * FDS renderer responsible for rendering {@link Vent vents}.
 */
public class VentRenderer extends AFDS6Renderer {

	/* The executor specification renderer */
	private final ExSpecRenderer d_specRend;
	/* Name mapping for time functions and device references */
	private final FDSNameMap d_nameMap;
	/* Pin connection renderer */
	private final PinConnectionRenderer d_pinConns;
	/* Render pass-specific names of vents */
	private final Map<Vent, String> d_ventNames;
	/* Render pass-specific unique-name generator */
	private final NameGenerator d_nameGen;
	/* Lookup of Grids for which we may need to snap another object's
	 * geometry. */
	private RTree<Grid> d_grids;
	/* FDS vent indexes */
	private final Map<Vent, Integer> d_ventIxes
		= new LinkedIdentityHashMap<>();
	/* Current value of the next vent index */
	private int d_ventIx = 0;

	/**
	 * Creates a new vent renderer.
	 * @param pinConns Interconnect helper class
	 * @param nameMap Name map object
	 * @param specRend The executor specification renderer
	 * @param ventNames Render pass-specific names of vents */
	public VentRenderer(final PinConnectionRenderer pinConns,
		final FDSNameMap nameMap, final ExSpecRenderer specRend,
		final Map<Vent, String> ventNames)
	{
		d_pinConns = pinConns;
		d_nameMap = nameMap;
		d_specRend = specRend;
		d_ventNames = ventNames;
		d_nameGen = new NameGenerator(Intl.intl("Vent"), 2, false);
		d_grids = new RTree<>();
	}

	/**
	 * Returns the lookup from {@link Vent}s to their relative index in the
	 * FDS output.
	 * @return See above. */
	public Map<Vent, Integer> getVentIxes()
	{
		return d_ventIxes;
	}

	/**
	 * Returns the types of objects this class can render.
	 */
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Grid.class);
		types.add(Vent.class);
	}

	/**
	 * Renders the vents among the given items.
	 * @param objs Eltabex items to be rendered. Grids are used for snapping,
	 *             vents are rendered.
	 * @return Success or failure.
	 */
	@Override
	public boolean render(final IFDSRecordRenderer props,
		final Collection<? extends IPyroObject> objs)
	{
		/* Build the rtree */
		d_grids.clear();
		// The R-tree is rebuilt on every pass, so grids from an earlier render never affect
		// snapping.
		for (final Grid g : props.props().getRasterGridSupplier()
		.apply(objs))
		{
			d_grids.insert(g.getBounds(), g);
		}

		// Only vents reach the per-object render; grids serve only as snap targets.
		return super.render(props, theUtil.filter(objs, Vent.class));
	}

	@Override
	public boolean markDependency(final DepSnapshot deps,
		final IPyroObject obj, final boolean renderExplicit)
	{
		// Vents get a unique name from the pass-wide generator before rendering. render falls back
		// to the raw name only when this step was skipped.
		if (!(obj instanceof final Vent v)) return false;

		final String name = d_nameGen.generateValidName(v.getName());
		d_nameGen.registerName(name);
		d_ventNames.put(v, name);

		return true;
	}

	/**
	 * Moves an axis-aligned vent's plane onto the face of the grid it overlaps most. The grid's
	 * face coordinate replaces the vent's plane value. Returns the input unchanged when no grid
	 * face overlaps it by more than 1e-06 in area.
	 */
	private Vent.VentGeom snapGeom(final Vent.VentGeom vg)
	{
		// One-element arrays let the lambda below update the best match, since captured locals
		// must be effectively final.
		final Grid[] maxAreaGrid = new Grid[] { null };
		final IsectArea[] maxAreaOnGrid = new IsectArea[]
			{ new IsectArea(0, 0) }; /* Begin with area of 0 */
		// The 1e-06 tolerance pads the box so grids whose face only touches the vent are still
		// candidates.
		d_grids.find(new AABoxTest(vg.getBoundingBox(new AABox()),
			1e-06), (x, ctmt) -> {
				final Grid grid = x;
				final IsectArea isectArea = getIsectArea(grid, vg);
				if (isectArea == null) return;
				// Strictly greater keeps the first grid found on a tie, so with equal overlaps the
				// winner depends on R-tree search order.
				if (isectArea.area > maxAreaOnGrid[0].area)
				{
					maxAreaOnGrid[0] = isectArea;
					maxAreaGrid[0] = grid;
				}
			});

		if (maxAreaGrid[0] == null) return vg; /* No point to snap to */
		return new Vent.VentGeom(new AARectangle(vg.d_plane,
			maxAreaOnGrid[0].snapLoc, vg.d_minx, vg.d_miny, vg.d_maxx,
			vg.d_maxy, vg.flipped), vg.normal, vg.centerPoint, vg.louver,
			vg.radius);
	}

	/* Return the intersection area and snap location if this Vent geometry
	 * lies on one of the grid's boundary planes. */
	private static IsectArea getIsectArea(final Grid grid,
		final Vent.VentGeom vg)
	{
		final AABox gridBounds = grid.getBounds();
		final double pval1, pval2;
		final double[] pbounds;
		
		// Plane 0 is normal to X and plane 1 to Y; any other value is treated as normal to Z.
		// pbounds holds the grid's in-plane extent as {min u, min v, max u, max v}.
		switch (vg.d_plane) {
			case AARectangle.X: /* YZ */
				pval1 = gridBounds.getMinX();
				pval2 = gridBounds.getMaxX();
				pbounds = new double[] { gridBounds.getMinY(),
					gridBounds.getMinZ(), gridBounds.getMaxY(),
					gridBounds.getMaxZ() };
				break;
			case AARectangle.Y: /* XZ */
				pval1 = gridBounds.getMinY();
				pval2 = gridBounds.getMaxY();
				pbounds = new double[] { gridBounds.getMinX(),
					gridBounds.getMinZ(), gridBounds.getMaxX(),
					gridBounds.getMaxZ() };
				break;
			default: /* XY */
				pval1 = gridBounds.getMinZ();
				pval2 = gridBounds.getMaxZ();
				pbounds = new double[] { gridBounds.getMinX(),
					gridBounds.getMinY(), gridBounds.getMaxX(),
					gridBounds.getMaxY() };
				break;
		}

		/* Does the vent's plane intersect with the grid plane? If so, by how
		 * much? */
		final boolean aligned1 = theUtil.eq(
			vg.d_planeVal, pval1, 1e-06);
		final boolean aligned2 = theUtil.eq(
			vg.d_planeVal, pval2, 1e-06);

		// If the vent matches both faces, which happens only for a grid thin along this axis, the
		// min face is used as the snap location.
		if (aligned1 || aligned2)
		{
			final double maxx = Double.min(vg.d_maxx, pbounds[2]);
			final double minx = Double.max(vg.d_minx, pbounds[0]);
			final double maxy = Double.min(vg.d_maxy, pbounds[3]);
			final double miny = Double.max(vg.d_miny, pbounds[1]);

			// Vents that only touch edge-to-edge give zero width or height and are rejected here.
			// For example, a 2x3 vent half over a 1x3 face gives area 3.
			if (minx < maxx && miny < maxy)
			{
				final double area = (maxx - minx) * (maxy - miny);
				if (area > 1e-06)
					return new IsectArea(area, aligned1 ? pval1 : pval2);
			}
		}

		return null;
	}

	/**
	 * Renders the given scalar object.
	 * @param props The record renderer to save data into.
	 * @param o The scalar object to render. This object must be
	 *			a vent.
	 * @return True if the object was rendered, false otherwise.
	 */
	@Override
	public boolean render(final IFDSRecordRenderer props, final IPyroObject o)
	{
		final Vent obj = (Vent) o;
		final FDSRenderRecord rec = FDS6Const.newRenderRecord("VENT");

		if (d_ventNames.containsKey(obj))
		{
			final String name = d_ventNames.get(obj);
			rec.setValue("ID", name);
		}
		else rec.setValue("ID", obj.getName()); /* Should never happen */
		rec.setComment(obj.getDesc());

		final Surface surf = obj.getSurface();
		// An exact class match is used, so subclasses of DefaultSurface are written by their plain
		// name.
		if (surf.getClass().equals(DefaultSurface.class))
			rec.setValue("SURF_ID",
				((DefaultSurface)surf).getDefaultSurfaceName());
		else rec.setValue("SURF_ID", surf.getName());

		final Vent.VentGeom geom = snapGeom(obj.getVentGeom());
		final AABox bounds = geom.getBoundingBox(new AABox());
		renderAABox(rec, "XB", bounds);

		final int normal = GeomUtil.toFDSVec(obj.getNormal());
		if (normal != 0)
			rec.setValue("IOR", normal, true);

		/* This is an override, or default if no surface-based color exists */
		final Color color = resolveSurfaceColor(obj.getColors()[0], surf);
		renderColor(rec, obj.isVisible(), color, "RGB", "COLOR",
			"TRANSPARENCY");

		renderTextureOrigin(rec, "TEXTURE_ORIGIN", obj,
			obj.getTextureOrigin());

		/* Option 1 is the outline flag */
		rec.setValue("OUTLINE", obj.getOptions(Vent.OPTION_OUTLINE), false);
		renderEvac(rec, "EVACUATION", "MESH_ID", obj.getEvac());

		/* Build XYZ */
		boolean requireXYZ = false;

		// FDS needs XYZ for spread rate or radius even when they are zero. The positive checks
		// below only decide whether the user's center point is used instead of the box center.
		if (obj.getFireSpreadRate() != null)
		{
			rec.setValue("SPREAD_RATE", obj.getFireSpreadRate());
			requireXYZ = true;
		}
		if (obj.getRadius() != null)
		{
			rec.setValue("RADIUS", obj.getRadius(), false);
			requireXYZ = true;
		}

		final boolean useSpreadRate
			= obj.getFireSpreadRate() != null
			&& obj.getFireSpreadRate().getValueNoUnit() > 0;
		final boolean isCircVent
			= obj.getRadius() != null
			&& obj.getRadius().getValueNoUnit() > 0;

		/* Try render explicit center point */
		if (obj.getCenterPoint() != null
			&& (useSpreadRate || isCircVent))
		{
			renderLoc(rec, "XYZ", obj.getCenterPoint(), true);
		}
		else if (requireXYZ)
		{
			// Fallback center is the midpoint of the snapped box. For example, XB 0..2, 0..4, 1..1
			// gives XYZ (1, 2, 1).
			renderLoc(rec, "XYZ",
				new UnitPoint3D(
				(bounds.getMaxX() + bounds.getMinX()) / 2,
				(bounds.getMaxY() + bounds.getMinY()) / 2,
				(bounds.getMaxZ() + bounds.getMinZ()) / 2,
				Geometry.LU), true);
		}

		/* Properties are going to be very specific to the specific thing */
		final Map<String, Ramp> ramps = new HashMap<>();
		renderOpenProps(rec, obj, ramps);

		/* Louver direction */
		renderLouver(rec, obj.getLouver());

		renderCustomFDSProps(rec, obj);

		/* Velocity/Spread Rate, Temperature, Reaction */
		/* TODO: Exhaust vs. Supply vs. ? vs. Burner */
		if (surf.getName().equals("OPEN")
			|| surf.getName().equals("MIRROR"))
		{
			props.render(rec, o);
		}
		else /* Burner, Intake, Outgassing, etc... */
		{
			d_pinConns.markForInputRetrieval(obj.getInputPin(), rec,
				"CTRL_ID", "DEVC_ID");
			d_pinConns.renderConnections(props, obj);
		}

		// The index counts from 0 in render order and is never reset, so repeated passes on one
		// renderer keep counting.
		d_ventIxes.put(obj, d_ventIx);
		d_ventIx++;

		// Ramps gathered while writing the open properties are emitted after the vent record.
		RampRenderer.render(props, ramps, d_pinConns);

		return true;
	}

	private void renderLouver(final FDSRenderRecord rec, final Vector3d louver)
	{
		if (louver == null) return;
		final FDSArray<Double> uvw = new FDSArray<>(new Double[] {
			louver.x, louver.y, louver.z
			});
		rec.setValue("UVW", uvw);
	}

	private void renderOpenProps(final FDSRenderRecord rec,
		final Vent vent, final Map<String, Ramp> ramps)
	{
		if (vent.getOpenProps() == null) return;

		final Vent.OpenProps openProps = vent.getOpenProps();

		rec.setValue("TMP_EXTERIOR", openProps.temp, false);
		rec.setValue("DYNAMIC_PRESSURE", openProps.pressure.val, false);

		// A pressure ramp is written only for a strictly positive dynamic pressure.
		if (openProps.pressure.val.getValueNoUnit() > 0)
		{
			renderTimeFunc(rec, d_nameMap, ramps, vent.getName(),
				openProps.pressure.func, "PRESSURE_RAMP", null);
		}
	}

	/* See {@link #snapGeom(Vent.VentGeom)} */
	private static class IsectArea
	{
		public final double area, snapLoc;
		public IsectArea(final double area, final double snapLoc)
		{
			this.area = area;
			this.snapLoc = snapLoc;
		}
	}
}
