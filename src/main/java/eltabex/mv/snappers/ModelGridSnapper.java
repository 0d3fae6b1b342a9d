package eltabex.mv.snappers;

import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.mv.displays.GridDisplay;
import eltabex.mv.displays.GridDisplayManager;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The snapping behavior for a single
 * grid in the model.
 */
public class ModelGridSnapper
	implements IGridSnapper
{
	/** The display manager to pull visibility and svData from. */
	private final GridDisplayManager d_dispMgr;
	/** The grid. */
	private final Grid d_grid;
	/**
	 * Snapping locations. Combined cells and nodes.
	 * This is in domain local coordinates!
	 */
	private double[] d_xSnaps, d_ySnaps, d_zSnaps;
	/**
	 * The active floor. This may restrict snapping points to the active floor only.
	 */
	private Floor d_activeFloor;

	public ModelGridSnapper(final GridDisplayManager dispMgr, final Grid modelGrid)
	{
		d_dispMgr = dispMgr;
		d_grid = modelGrid;
		d_activeFloor = null;
		// Compute snapping positions.
		resetData();
	}

	public void setActiveFloor(final Floor floor)
	{
		d_activeFloor = floor;
	}

	/**
	 * Resets the data computed by this modelSnapper.
	 * This should be called every time the grid itself changes.
	 */
	public void resetData()
	{
		// Bounds for the grid.
		final Unit u = Geometry.LU;
		// Bounds in geometry units, used to clamp the outer snap lines below.
		final Point3d min = d_grid.getMinPoint().getValue(u);
		final Point3d max = d_grid.getMaxPoint().getValue(u);
		// Compute snapping positions.
		final UnitDouble[] xDivs = d_grid.getXLinePositions();
		// Each axis array holds the line positions in order; binary search in getIsectDivs needs
		// them sorted.
		d_xSnaps = new double[xDivs.length];
		for (int i = 0; i < xDivs.length; i++)
			d_xSnaps[i] = xDivs[i].getValue(u);
		// Set the first/last to the grid bounds.
		if (xDivs.length > 0)
		{
			// The end lines are replaced by the exact grid bounds so unit conversion cannot leave
			// the outer snaps off the box.
			d_xSnaps[0] = min.x;
			d_xSnaps[d_xSnaps.length - 1] = max.x;
		}
		final UnitDouble[] yDivs = d_grid.getYLinePositions();
		d_ySnaps = new double[yDivs.length];
		for (int i = 0; i < yDivs.length; i++)
			d_ySnaps[i] = yDivs[i].getValue(u);
		if (yDivs.length > 0)
		{
			d_ySnaps[0] = min.y;
			d_ySnaps[d_ySnaps.length - 1] = max.y;
		}
		final UnitDouble[] zDivs = d_grid.getZLinePositions();
		d_zSnaps = new double[zDivs.length];
		for (int i = 0; i < zDivs.length; i++)
			d_zSnaps[i] = zDivs[i].getValue(u);
		if (zDivs.length > 0)
		{
			d_zSnaps[0] = min.z;
			d_zSnaps[d_zSnaps.length - 1] = max.z;
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}

	/** Reports the visibility of this grid. */
	public boolean[] getVisibility()
	{
		final GridDisplay gd = d_dispMgr.getDisplay(d_grid);
		// A grid with no display counts as fully hidden.
		if (gd == null)
			return new boolean[]{ false, false, false };
		return gd.getVisibility();
	}

	@Override
	public boolean isVisible()
	{
		final boolean[] vis = getVisibility();
		// Index 0 gates the fill-plane snaps, 1 the surface mesh and 2 the outline mesh.
		return vis[0] || vis[1] || vis[2];
	}

	@Override
	public void setVisible(final boolean visible)
	{
		// Nothing. Controlled via the displaymanger.
	}

	/** Reports the grid that underlies this snapper. */
	public Grid getGrid()
	{
		return d_grid;
	}

	@Override
	public AABox getBounds()
	{
		return d_grid.getBounds();
	}

	protected void pickBox(final Object source, final IIsectFilter filter,
		final ConvexHull box, final IBoxCollector result)
		throws CancelObjectPicking
	{
		// Face, face-edge and face-vertex requests all enable surface picking below.
		final boolean points = filter.acceptGeomType(this, GeomType.VERTEX);
		final boolean edges = filter.acceptGeomType(this, GeomType.EDGE);
		boolean faces = filter.acceptGeomType(this, GeomType.FACE);
		faces |= filter.acceptGeomType(this, GeomType.FACE_EDGE);
		faces |= filter.acceptGeomType(this, GeomType.FACE_VERTEX);

		final boolean[] vis = getVisibility();
		if (vis[1] && faces)
		{
			final GridDisplay disp = d_dispMgr.getDisplay(d_grid);
			if (disp != null)
			{
				// Only pick actual faces.
				final IIsectFilter faceFilter = new DefaultFilter(GeomType.FACE);
				final Mesh mesh = disp.getSurfaceMesh();
				mesh.pickBox(source, Elements.ALL_CREASE, faceFilter, box, result);
			}
		}
		if (vis[2] && edges)
		{
			final GridDisplay disp = d_dispMgr.getDisplay(d_grid);
			if (disp != null)
			{
				final Mesh mesh = disp.getOutlineMesh();
				// The outline mesh takes the caller's own filter, so it may give edges and
				// vertices.
				mesh.pickBox(source, Elements.ALL_CREASE, filter, box, result);
			}
		}
		if (vis[0])
		{
			// TODO!!! Only if we should attempt to pick a fill plane.
			if (!points && edges)
			{
				// TODO!!!.
				// Edges defined by the 3d-box,
				// clipped by the active plane.
			}
		}
	}

	public void pickBox(final thunderheadeng.scene3d.picking.IBoxCollector result,
		final IIsectFilter filter, final ConvexHull box)
	{
		if (!filter.acceptPickObject(this))
			return;
		try
		{
			// A cancelled pick ends the pick for this grid only; results already collected stay.
			pickBox(this, filter, box, IPickable.convertCollector(result, DEF_PROPS));
		}
		catch (final CancelObjectPicking ex)
		{
			// Picking was cancelled; ignore.
		}
	}

	public void pickPoints(final IIsectCollector isects,
		final IIsectFilter filter, final Point3d rayBegin,
		final Vector3d rayDirN, final double maxDist,
		final ITest<AABox> tester)
	{
		if (!filter.acceptPickObject(this))
			return;
		pickPoints(this, IPickable.convertCollector(isects, DEF_PROPS),
			filter, rayBegin, rayDirN, maxDist, tester);
	}

	/**
	 * This samples the surface, the edges and the corners of faces of meshes
	 * drawn in this render mode.
	 */
	protected void pickPoints(final Object source, final thunderheadeng.geometry.objs.IIsectCollector isects,
		final IIsectFilter filter, final Point3d rayBegin,
		final Vector3d rayDirN, final double maxDist,
		final ITest<AABox> tester)
	{
		final boolean points = filter.acceptGeomType(this, GeomType.VERTEX);
		final boolean edges = filter.acceptGeomType(this, GeomType.EDGE);
		boolean faces = filter.acceptGeomType(this, GeomType.FACE);
		faces |= filter.acceptGeomType(this, GeomType.FACE_EDGE);
		faces |= filter.acceptGeomType(this, GeomType.FACE_VERTEX);
		final boolean centroid = filter.acceptGeomType(this, GeomType.FACE_CENTROID);

		final boolean[] vis = getVisibility();
		if (vis[1] && faces)
		{
			final GridDisplay disp = d_dispMgr.getDisplay(d_grid);
			if (disp != null)
			{
				// Only pick faces.
				final IIsectFilter faceFilter = new DefaultFilter(GeomType.FACE);
				// The view vector is taken at the ray start and used to drop back faces.
				final Vector3d viewVec = d_dispMgr.getMV().getMainView().getCamera().getViewVector(rayBegin);
				final Mesh mesh = disp.getSurfaceMesh();
				// Indices are read three at a time as triangles; the loop increments m inside the
				// body.
				for (int m = 0; m < mesh.indices.length;)
				{
					final Point3d p1 = mesh.vertices[mesh.indices[m++]];
					final Point3d p2 = mesh.vertices[mesh.indices[m++]];
					final Point3d p3 = mesh.vertices[mesh.indices[m++]];
					final Triangle tri = new Triangle(p1, p2, p3);
					// Ignore faces that are backfacing.
					if (viewVec.dot(tri.getNormal(true)) < 0)
						continue;
					tri.pickPoints(isects, faceFilter, this, Elements.ALL_CREASE,
						rayBegin, rayDirN, maxDist, tester);
				}
			}
		}
		if (vis[2] && edges)
		{
			final GridDisplay disp = d_dispMgr.getDisplay(d_grid);
			if (disp != null)
			{
				// Pick edges and points.
				final Mesh mesh = disp.getOutlineMesh();
				mesh.pickPoints(isects, filter, this, Elements.ALL_CREASE,
					rayBegin, rayDirN, maxDist, tester);
			}
		}
		if (vis[0] && (points || edges))
		{
			// Fill-plane snapping uses only the nearest front-facing box side that the ray hits.
			final PlaneIsect planeIsect = getPlaneIsect(true, rayBegin, rayDirN);
			if (planeIsect == null)
				return;
			// Each array has two divisions around the hit, one if the hit is at or past an end, or
			// none.
			final double[] xvals = getIsectDivs(planeIsect.lxdiv, planeIsect.lx);
			final double[] yvals = getIsectDivs(planeIsect.lydiv, planeIsect.ly);
			if (points)
			{
				// Snap each combination of x/y.
				for (final double x : xvals)
				{
					for (final double y : yvals)
					{
						final Point3d p = planeIsect.localToWorld(x, y);
						isects.addNonFace(this, p, GeomType.VERTEX, -1, IPrimElements.NONE);
					}
				}
			}
			if (edges)
			{
				// Snap to the closest point on any edge in the xvals/yvals 'grid'.
				if (xvals.length == 1 && yvals.length == 1)
				{
					// Trivial case. Just snap to the nearest point.
					final Point3d isect = planeIsect.localToWorld(xvals[0], yvals[0]);
					isects.addNonFace(this, isect, GeomType.EDGE, -1, IPrimElements.NONE);
				}
				else
				{
					// More than two edges/grid-lines. Only snap to the lines on the edge.
					final ArrayList<double[]> lineSegs = new ArrayList<double[]>(4);
					// Segments are made only for axes with two divisions; an axis with one gives
					// no lines in the other direction.
					if (xvals.length == 2)
					{
						// Two horizontal grid lines.
						for (final double y : yvals)
							lineSegs.add(new double[] { xvals[0], y, xvals[1], y });
					}
					if (yvals.length == 2)
					{
						// Two vertical grid lines.
						for (final double x : xvals)
							lineSegs.add(new double[] { x, yvals[0], x, yvals[1] });
					}
					for (final double[] ls : lineSegs)
					{
						// Snap on the closest point of the two.
						final Point2d nearestp = Inter2D.nearestToLineSeg(
							new Point2d(planeIsect.lx, planeIsect.ly),
							new Point2d(ls[0], ls[1]), new Point2d(ls[2], ls[3]));
						isects.addNonFace(this,
							planeIsect.localToWorld(nearestp.x, nearestp.y),
							GeomType.EDGE, -1, IPrimElements.NONE);
					}
				}
			}
		}
		if (vis[0] && centroid)
		{
			final PlaneIsect planeIsect = getPlaneIsect(true, rayBegin, rayDirN);
			if (planeIsect == null)
				return;
			final double[] xvals = getIsectDivs(planeIsect.lxdiv, planeIsect.lx);
			final double[] yvals = getIsectDivs(planeIsect.lydiv, planeIsect.ly);
			// A centroid needs a whole cell, so hits past the outer lines give none.
			if (xvals.length < 2 || yvals.length < 2)
				return;
			final Quad poly = new Quad(
				planeIsect.localToWorld(xvals[0], yvals[0]),
				planeIsect.localToWorld(xvals[1], yvals[0]),
				planeIsect.localToWorld(xvals[1], yvals[1]),
				planeIsect.localToWorld(xvals[0], yvals[1]));
			// Find the 'average' center, average of average.
			final Point3d center = new Point3d();
			// Corners of an axis-aligned rectangle, so the mean is its centre; e.g. x of 0,2,2,0
			// gives 1.
			center.x = (poly.p1.x + poly.p2.x + poly.p3.x + poly.p4.x) / 4;
			center.y = (poly.p1.y + poly.p2.y + poly.p3.y + poly.p4.y) / 4;
			center.z = (poly.p1.z + poly.p2.z + poly.p3.z + poly.p4.z) / 4;
			isects.addNonFace(this, center, GeomType.FACE_CENTROID, -1, IPrimElements.NONE);
		}
	}

	/**
	 * Performs cell picking for this Grid.
	 * A cell is a rectangular region bound by grid-lines on all 4 sides.
	 */
	@Override
	public void pickCells(final IIsectCollector isects, final Point3d rayBegin,
		final Vector3d rayDir, final ITest<AABox> tester)
	{
		// Cell picking only makes sense when the grid planes are shown.
		if (!getVisibility()[0])
			return;
		// No back-face culling, so any side the ray hits first can give a cell.
		final PlaneIsect planeIsect = getPlaneIsect(false, rayBegin, rayDir);
		if (planeIsect == null)
			return;
		final double[] xvals = getIsectDivs(planeIsect.lxdiv, planeIsect.lx);
		final double[] yvals = getIsectDivs(planeIsect.lydiv, planeIsect.ly);
		if (xvals.length < 2 || yvals.length < 2)
			return;
		// Found a match. We form a rectangle from the surrounding grid-lines
		// and collect it.
		Quad poly = new Quad(
			planeIsect.localToWorld(xvals[0], yvals[0]),
			planeIsect.localToWorld(xvals[1], yvals[0]),
			planeIsect.localToWorld(xvals[1], yvals[1]),
			planeIsect.localToWorld(xvals[0], yvals[1]));
		// Reverse normal if necessary.
		if (poly.getNormal(true).dot(planeIsect.planeEq.getNormal()) < 0)
			poly = new Quad(poly.p4, poly.p3, poly.p2, poly.p1);
		final Quad fpoly = poly;
		isects.addFace(this, planeIsect.localToWorld(planeIsect.lx, planeIsect.ly), -1,
			() -> fpoly, () -> fpoly.getNormal(true),
			IPrimElements.NONE, IPrimProps.DEF);
	}

	/**
	 * Finds the two snapping divisions that the value falls between,
	 * and returns them in a new array.
	 * If val is at or beyond either end of the divs, an array holding only
	 * that end division is returned.
	 */
	private static double[] getIsectDivs(final double[] divs, final double val)
	{
		// A miss gives -(insertion point) - 1; -min - 2 turns it into the index of the division
		// just below val, or -1 when val is below all. E.g. divs {0,1,2}, val 1.5: search gives
		// -3, min becomes 1, result {1,2}.
		int min = Arrays.binarySearch(divs, val);
		if (min < 0)
			min = -min - 2;
		final int max = min + 1;
		// An exact hit on the last division gives min = length-1, which the third case returns
		// alone.
		if (min >= 0 && max < divs.length)
			return new double[] { divs[min], divs[max] };
		else if (max == 0 && divs.length > 0)
			return new double[] { divs[0] };
		else if (min >= 0 && min == divs.length - 1)
			return new double[] { divs[min] };
		else
			return new double[] {};
	}

	/**
	 * Information about a plane intersection.
	 * Also includes local division points for the domain.
	 */
	private static class PlaneIsect
	{
		public final Plane3d planeEq;
		/**
		 * 0 for xy, 1 for xz, 2 for yz; also picks the localToWorld swizzle.
		 */
		public final int plane;
		/** Local divisions. These may not strictly be xdiv/ydiv. */
		public final double lxdiv[], lydiv[];
		/** Local x/y/z coordinates (0-2) of the intersection point. */
		public final double lx, ly, lz;

		/**
		 * Creates a new plane intersection record.
		 */
		public PlaneIsect(final Plane3d planeEq, final int plane, final double[] lxdiv,
				final double[] lydiv, final double lx, final double ly,
				final double lz)
		{
			this.planeEq = planeEq;
			this.plane = plane;
			this.lxdiv = lxdiv;
			this.lydiv = lydiv;
			this.lx = lx;
			this.ly = ly;
			this.lz = lz;
		}

		/**
		 * Transforms from plane-created local coordinates to world coordinates.
		 */
		public Point3d localToWorld(final double lx, final double ly)
		{
			switch (plane)
			{
			case 0:
				// xy plane.
				return new Point3d(lx, ly, lz);
			case 1:
				// xz plane.
				return new Point3d(lx, lz, ly);
			case 2:
				// yz plane.
				return new Point3d(lz, lx, ly);
			}
			// Only reached for a plane index outside 0..2.
			return null;
		}
	}

	/**
	 * Projects the ray on to a plane if and only if it intersects
	 * the plane closer than other planes.
	 *
	 * The projected position is reported in local coordinates (not world coordinates).
	 */
	private PlaneIsect getPlaneIsect(final boolean cullFaces, final Point3d rayBegin,
		final Vector3d rayDirN)
	{
		final AABox bounds = getActiveBounds();
		// The six box sides with normals pointing into the box; index m and m+3 are opposite sides
		// on one axis.
		final Plane3d[] planes = new Plane3d[] {
			new Plane3d(0, 0, 1, -bounds.getMinZ()),
			new Plane3d(0, 1, 0, -bounds.getMinY()),
			new Plane3d(1, 0, 0, -bounds.getMinX()),
			new Plane3d(0, 0, -1, +bounds.getMaxZ()),
			new Plane3d(0, -1, 0, +bounds.getMaxY()),
			new Plane3d(-1, 0, 0, +bounds.getMaxX()) };
		PlaneIsect closest = null;
		// NaN is also ignored below.
		double closestT = Double.MAX_VALUE;
		final Vector3d viewVec = cullFaces ? d_dispMgr.getMV().getMainView().getCamera().getViewVector(rayBegin) : null;
		for (int m = 0; m < 6; m++)
		{
			final Plane3d plane = planes[m];
			// With culling, sides whose inward normal points along the view direction are skipped.
			if (cullFaces && viewVec.dot(plane.getNormal()) > 0)
				continue;
			// Find the closest intersection. Note that we ignore behind the ray as well!
			final double t = Inter3D.linePlaneIntersectionT(rayBegin, rayDirN, plane, 1e-6);
			// Hits behind the ray start (within 1e-6) and parallel rays giving NaN are ignored; a
			// tie with the current closest replaces it.
			if (Double.isNaN(t) || theUtil.lt0(t, 1e-6) || t > closestT)
				continue;
			closestT = t;
			final Point3d isect = Util3D.linePoint(rayBegin, rayDirN, t);
			// Create the recording object. Note the swizzle.
			final int swizzle = m % 3;
			switch (swizzle)
			{
			case 0:
				// xy plane.
				closest = new PlaneIsect(plane, swizzle, d_xSnaps, d_ySnaps, isect.x, isect.y, isect.z);
				break;
			case 1:
				// xz plane.
				closest = new PlaneIsect(plane, swizzle, d_xSnaps, d_zSnaps, isect.x, isect.z, isect.y);
				break;
			case 2:
				// yz plane.
				closest = new PlaneIsect(plane, swizzle, d_ySnaps, d_zSnaps, isect.y, isect.z, isect.x);
				break;
			}
		}
		// Return the closest.
		return closest;
	}

	/**
	 * Returns the 3D box formed from the grid bounds and the active floor
	 * bounds. This is then used to determined the fill planes.
	 */
	private AABox getActiveBounds()
	{
		Point3d min = d_grid.getMinPoint().getPoint3dValue(Geometry.LU);
		Point3d max = d_grid.getMaxPoint().getPoint3dValue(Geometry.LU);
		// Check if we have an active floor with a valid range.
		if (d_activeFloor != null)
		{
			// Clip box to the range.
			final double bottom = d_activeFloor.getSlabBottom().getValue(Geometry.LU);
			final double top = d_activeFloor.getCeilingLoc().getValue(Geometry.LU);
			// The box is clipped to the floor only where the floor lies inside the grid height.
			if (theUtil.gt(bottom, min.z, 1e-9))
				min.z = bottom;
			if (theUtil.lt(top, max.z, 1e-9))
				max.z = top;
			// We don't handle 'reverse' floors. Just set the height to zero.
			// This means that all vertices where the bottom floor is are highlighted.
			if (max.z < min.z)
				min.z = max.z;
		}
		return new AABox(min, max);
	}

}
