/*
 * Offers a transformed coordinate origin and its three axis lines as snap targets for ray picking,
 * while drawing nothing and ignoring box picks. pickPoints maps the origin point and the X, Y and
 * Z unit vectors through the inherited transform. It then reports the point on each axis line
 * nearest the ray as an edge hit, and the origin itself as a vertex hit, each only when the filter
 * accepts that geometry type. getBounds returns an unbounded box so that bounds-based culling
 * cannot exclude the object.
 */
package eltabex.mv.snappers;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.OriginDisp;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class OriginSnapper extends OriginDisp implements ISnapper
{
	private static final long serialVersionUID = -6802169228030203862L;

	public OriginSnapper()
	{}
	public OriginSnapper(Matrix4d xform)
	{
		super(xform);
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
		// Both type checks are read up front so the transform work below is skipped when neither
		// edges nor vertices are wanted.
		boolean edges = filter.acceptGeomType(this, GeomType.EDGE);
		boolean points = filter.acceptGeomType(this, GeomType.VERTEX);
		if (!edges && !points)
		{
			return;
		}
		Point3d origin = Util3D.xform(getTransform(), GeomConstants.PNT3D_ORIGIN);
		Vector3d[] vecs = new Vector3d[] {
				Util3D.xform(getTransform(), GeomConstants.VEC3D_XPOS),
				Util3D.xform(getTransform(), GeomConstants.VEC3D_YPOS),
				Util3D.xform(getTransform(), GeomConstants.VEC3D_ZPOS) };
		if (edges)
		{
			for (Vector3d dir : vecs)
			{
				Point3d isect = new Point3d();
				// Each axis is treated as an unbounded line through origin along dir; a hit is
				// added only when the proximity test reports success, with isect then holding the
				// nearest point on that axis.
				if (Inter3D.lineLineProximity(isect, null, origin, dir,
						rayBegin, rayDirN))
				{
					isects.addInfinite(this, isect, GeomType.EDGE, null);
				}
			}
		}
		if (points)
		{
			// The origin is reported without any distance check against the ray or maxDist.
			isects.addInfinite(this, origin, GeomType.VERTEX, new Point(origin));
		}
	}

	@Override
	public AABox getBounds()
	{
		return new AABox(Double.NEGATIVE_INFINITY,
				Double.NEGATIVE_INFINITY,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY,
				Double.POSITIVE_INFINITY,
				Double.POSITIVE_INFINITY);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}
}
