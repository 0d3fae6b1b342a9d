/*
 * Exposes a replaceable set of 3D points as vertex snap targets. setPoints swaps in the collection
 * and clears the cached bounds, getBounds rebuilds the box from the points on first request, and
 * pickPoints reports every point as a vertex hit when the filter accepts this object and vertex
 * snapping. Nothing is drawn and box picks are ignored.
 */
package eltabex.mv.snappers;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class PointSnapper implements ISnapper
{
	private Collection<Point3d> d_points = Collections.emptyList();
	private AABox d_bounds = null;

	/**
	 * The collection is kept as given, so after changing its contents call setPoints again to
	 * force the bounds to be recomputed.
	 */
	public void setPoints(Collection<Point3d> points)
	{
		d_points = points;
		d_bounds = null;
	}

	@Override
	public AABox getBounds()
	{
		// Null means the cache is stale; it starts null and setPoints resets it.
		if (d_bounds == null)
		{
			d_bounds = new AABox();
			for (Point3d p : d_points)
			{
				d_bounds.add(p);
			}
		}
		return d_bounds;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public void setVisible(boolean visible)
	{}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		if (!filter.acceptPickObject(this))
		{
			return;
		}
		if (filter.acceptGeomType(this, GeomType.VERTEX))
		{
			for (Point3d p : d_points)
			{
				// Points are not measured against the ray or maxDist here; each one is passed to
				// the collector as is.
				isects.addNonFace(this, p, GeomType.VERTEX, -1, IPrimElements.NONE);
			}
		}
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box)
	{}
}
