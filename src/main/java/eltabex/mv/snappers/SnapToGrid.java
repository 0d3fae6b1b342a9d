/*
 * Snaps picks to a square grid of the inherited spacing on the coordinate planes, and reports the
 * grid cell under a ray for face picking. pickPoints picks the axis closest to the ray direction,
 * intersects the ray with the plane across that axis, and rounds the two in-plane coordinates to
 * grid lines or corners through getPlaneSnapPoint. pickCells works only when the view given at
 * construction has an orthographic camera, and adds the cell holding the ray's hit on one of the
 * three origin planes as a face. Bounds are unbounded and nothing is drawn.
 */
package eltabex.mv.snappers;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.GridSnapperDisp;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

public class SnapToGrid extends GridSnapperDisp implements IGridSnapper, Modifiable
{
	private static final long serialVersionUID = 208355739999371334L;

	private View d_view;
	/**
	 * Set only through setModified; nothing in this class changes it.
	 */
	private boolean d_modified = false;

	public SnapToGrid(View view, double spacing)
	{
		super(spacing);
		d_view = view;
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	@Override
	public AABox getBounds()
	{
		return new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
				Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box)
	{}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		if (!filter.acceptPickObject(this))
		{
			return;
		}
		boolean edges = filter.acceptGeomType(this, GeomType.EDGE);
		boolean verts = filter.acceptGeomType(this, GeomType.VERTEX);
		if (!edges && !verts)
		{
			return;
		}
		// Chosen once and shared by edge and vertex snapping, so both snap in the same plane.
		int axis = Util3D.getClosestAxis(rayDirN);
		if (edges)
		{
			getClosestPoints(isects, GeomType.EDGE, axis, rayBegin, rayDirN);
		}
		if (verts)
		{
			getClosestPoints(isects, GeomType.VERTEX, axis, rayBegin, rayDirN);
		}
	}

	private void getClosestPoints(IIsectCollector isects, GeomType type, int axis,
			Point3d rayBegin, Vector3d rayDirN)
	{
		switch (axis)
		{
		case 0:
			isects.addInfinite(this, getXPlaneSnapPoint(type, rayBegin, rayDirN), type, null);
			break;
		case 1:
			isects.addInfinite(this, getYPlaneSnapPoint(type, rayBegin, rayDirN), type, null);
			break;
		case 2:
			isects.addInfinite(this, getZPlaneSnapPoint(type, rayBegin, rayDirN), type, null);
			break;
		default:
			// getClosestAxis is expected to give 0, 1 or 2; any other value adds no hit.
			assert false;
		}
	}

	public Point3d getXPlaneSnapPoint(GeomType snapType, Point3d rayBegin, Vector3d rayDirN)
	{
		Point3d isect = new Point3d();
		// Returns null when the ray does not meet the plane; otherwise the hit's x is kept and its
		// y and z are snapped.
		if (!Inter3D.lineXPlaneIntersection(isect, rayBegin, rayDirN, 0.0, 0.0))
		{
			return null;
		}
		Point2d localSnap = getPlaneSnapPoint(snapType, isect.y, isect.z);
		return localSnap == null ? null
				: new Point3d(isect.x, localSnap.x, localSnap.y);
	}

	public Point3d getYPlaneSnapPoint(GeomType snapType, Point3d rayBegin, Vector3d rayDirN)
	{
		Point3d isect = new Point3d();
		// Same scheme as the X case, keeping y and snapping x and z.
		if (!Inter3D.lineYPlaneIntersection(isect, rayBegin, rayDirN, 0.0, 0.0))
		{
			return null;
		}
		Point2d localSnap = getPlaneSnapPoint(snapType, isect.x, isect.z);
		return localSnap == null ? null
				: new Point3d(localSnap.x, isect.y, localSnap.y);
	}

	public Point3d getZPlaneSnapPoint(GeomType snapType, Point3d rayBegin, Vector3d rayDirN)
	{
		Point3d isect = new Point3d();
		// Same scheme again, keeping z and snapping x and y.
		if (!Inter3D.lineZPlaneIntersection(isect, rayBegin, rayDirN, 0.0, 0.0))
		{
			return null;
		}
		Point2d localSnap = getPlaneSnapPoint(snapType, isect.x, isect.y);
		return localSnap == null ? null
				: new Point3d(localSnap.x, localSnap.y, isect.z);
	}

	private Point2d getPlaneSnapPoint(GeomType snapType, double x, double y)
	{
		final double spacing = getSpacing();
		// Rounds to the nearest multiple of spacing; with spacing 0.5, x 1.3 gives 1.5 and y 0.6
		// gives 0.5.
		final double x2 = Math.round(x / spacing) * spacing;
		final double y2 = Math.round(y / spacing) * spacing;
		if (snapType == GeomType.VERTEX)
		{
			return new Point2d(x2, y2);
		}
		// For edges only one coordinate moves: with spacing 1, (2.3, 4.9) rounds to (2, 5), dx²
		// 0.09 exceeds dy² 0.01, so the result is (2.3, 5); equal distances snap x.
		final double dx = x - x2;
		final double dy = y - y2;
		final double xDistSq = dx * dx;
		final double yDistSq = dy * dy;
		// snap onto the closest grid line
		if (xDistSq <= yDistSq)
		{
			return new Point2d(x2, y);
		}
		else
		{
			return new Point2d(x, y2);
		}
	}

	@Override
	public void pickCells(IIsectCollector isects, Point3d rayBegin,
			Vector3d rayDir, ITest<AABox> tester)
	{
		Point3d isect = null;
		Pair<Plane3d, Byte> bestPlane = null;
		// Cells are found only for an orthographic camera; otherwise isect stays null and nothing
		// is added.
		if (d_view.getCamera() instanceof OrthoCamera)
		{
			@SuppressWarnings("unchecked")
			final Pair<Plane3d, Byte>[] planes = new Pair[] {
					new Pair(new Plane3d(0.0, 0.0, 1.0, 0.0), (byte) 2),
					new Pair(new Plane3d(0.0, 1.0, 0.0, 0.0), (byte) 1),
					new Pair(new Plane3d(1.0, 0.0, 0.0, 0.0), (byte) 0)
			};
			// Planes z = 0, y = 0 and x = 0 are tried in that order, and the first one the ray
			// meets wins rather than the nearest; the byte tag carries that plane's fixed axis
			// into the switch below.
			for (Pair<Plane3d, Byte> plane : planes)
			{
				Point3d pisect = Inter3D.linePlaneIntersection(rayBegin, rayDir,
						plane.v1, 1e-6);
				if (pisect != null)
				{
					isect = pisect;
					bestPlane = plane;
					break;
				}
			}
		}
		if (isect == null)
		{
			return;
		}
		double spacing = getSpacing();
		double invSpacing = 1.0 / spacing;
		final double x = isect.x * invSpacing;
		final double y = isect.y * invSpacing;
		final double z = isect.z * invSpacing;
		// Floor and ceil bracket each coordinate by grid lines; with spacing 0.5 and a hit at
		// (1.2, 0.7, 0), x spans 1.0 to 1.5 and y spans 0.5 to 1.0.
		double xMin = Math.floor(x) * spacing;
		double yMin = Math.floor(y) * spacing;
		double zMin = Math.floor(z) * spacing;
		double xMax = Math.ceil(x) * spacing;
		double yMax = Math.ceil(y) * spacing;
		double zMax = Math.ceil(z) * spacing;
		// A coordinate exactly on a grid line gives equal floor and ceil, so max is pushed up by 1
		// to keep the range non-empty.
		if (xMin == xMax)
		{
			xMax += 1;
		}
		if (yMin == yMax)
		{
			yMax += 1;
		}
		if (zMin == zMax)
		{
			zMax += 1;
		}
		AARectangle poly = null;
		switch (bestPlane.v2)
		{
		case 0:
			poly = new AARectangle((byte) 0, 0.0, yMin, zMin, yMax, zMax, false);
			break;
		case 1:
			poly = new AARectangle((byte) 1, 0.0, xMin, zMin, xMax, zMax, false);
			break;
		case 2:
			poly = new AARectangle((byte) 2, 0.0, xMin, yMin, xMax, yMax, false);
			break;
		}
		// Only reached if the plane tag is outside 0 to 2.
		if (poly == null)
		{
			return;
		}
		// The lambdas need an effectively final variable, which poly is not, since it is
		// reassigned in the switch.
		AARectangle fpoly = poly;
		isects.addFace(this, isect, -1, () -> fpoly, () -> fpoly.getNormal(true),
				IPrimElements.NONE, IPrimProps.DEF);
	}
}
