/*
 * Static helpers for the model code. They handle set-like operations on int group id arrays and
 * compute a loop's area or plane from the first vertex of each edge use. They also turn points
 * into closed line segments and detect boundaries that form a closed straight-edged polygon, so
 * addFaceToModel can pick polygon or general face creation.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.IParametric3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.LineSeg3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class NmtUtil
{
	/**
	 * Returns groupIds1 followed by the ids of groupIds2 it lacks; e.g. {1,2} and {2,3,3} give
	 * {1,2,3,3}, since repeats within groupIds2 are not filtered.
	 */
	static public int[] mergeGroupIds(int[] groupIds1, int... groupIds2)
	{
		List<Integer> newGroupIds = new ArrayList<Integer>(groupIds2.length);
		for (int newGroupId : groupIds2)
		{
			if (!findGroup(groupIds1, newGroupId))
				newGroupIds.add(newGroupId);
		}

		return theUtil.append(groupIds1, theUtil.toIntArray(newGroupIds));
	}
	
	static public boolean findGroup(int[] groupids, int groupid)
	{
		for (int id : groupids)
		{
			if (id == groupid)
				return true;
		}
		return false;
	}
	
	/**
	 * Order is ignored: it checks equal lengths plus every ids1 entry being present in ids2.
	 */
	static public boolean equal(int[] ids1, int[] ids2)
	{
		if (ids1.length != ids2.length)
			return false;
		
		for (int id1 : ids1)
		{
			if (!findGroup(ids2, id1))
				return false;
		}
		
		return true;
	}

	/**
	 * Maps the sign of the loop area against the plane normal to 1 (positive), 2 (negative) or 0.
	 */
	static public int getFaceOrient(List<EdgeUse> loop, Plane3d plane)
	{
		double area = loopArea(loop, plane);
		if (area > 0)
			return 1;
		else if (area < 0)
			return 2;
		else
			return 0;
	}

	static public double loopArea(List<EdgeUse> loop, Plane3d plane)
	{
		List<Point3d> verts = new ArrayList<Point3d>(loop.size());
		for (int i = 0; i < loop.size(); i++)
		{
			verts.add(loop.get(i).v1().loc);
		}
		return eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D.simplePolygonArea(verts, plane.getNormal());
	}

	static public Plane3d calcLoopPlane(List<EdgeUse> loop)
	{
		List<Point3d> verts = new ArrayList<Point3d>(loop.size());
		for (int i = 0; i < loop.size(); i++)
		{
			verts.add(loop.get(i).v1().loc);
		}

		return eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D.simplePolygonPlane(verts);
	}

	public static boolean faceInSolid(Model solid, Model faceModel, Face face)
	{
		// A face for which no interior point is found counts as outside the solid.
		Point3d testPoint = faceModel.findPointInFace(face);
		if (testPoint == null)
			return false;
		return solid.contains(testPoint);
	}

	static public List<LineSeg3D> toCurves(Point3d... poly)
	{
		List<LineSeg3D> curves = new ArrayList<LineSeg3D>(poly.length);

		for (int i = 0; i < poly.length; i++)
		{
			Point3d p1 = poly[i];
			// The modulo wraps the last point to the first, so n points give n segments that close
			// the polygon.
			Point3d p2 = poly[(i + 1) % poly.length];
			curves.add(new LineSeg3D(p1, p2));
		}

		return curves;
	}

	static public boolean addFaceToModel(Model model, int id, Plane3d plane,
			Collection<? extends IParametric3D> boundary)
	{
		Point3d[] polyPoints = getPolygonPoints(boundary);
		if (polyPoints != null)
			return model.addPolygonFace(id, plane, polyPoints);
		else
			return model.addFace(id, plane, boundary);
	}

	/**
	 * Returns the start point of each curve in iteration order when there are at least three
	 * linear curves, each beginning where the previous one ended; otherwise returns null.
	 */
	static public Point3d[] getPolygonPoints(Collection<? extends IParametric3D> curves)
	{
		if (curves.size() < 3)
			return null;
		
		Iterator<? extends IParametric3D> it = curves.iterator();
		IParametric3D firstCurve = it.next();
		if (!firstCurve.isLinear()) // first curve is non-linear?
			return null;
		
		// Squared-distance tolerance, so endpoints must match within 1e-6.
		final double tol = 1.0e-12;
		Point3d[] points = new Point3d[curves.size()];
		points[0] = firstCurve.get(0);
		Point3d prevPoint = firstCurve.get(1);
		for (int i = 1; i < points.length; i++)
		{
			IParametric3D curve = it.next();
			if (!curve.isLinear())
				return null;
			
			Point3d p1 = curve.get(0);
			if (prevPoint.distanceSquared(p1) >= tol)
				return null;
			points[i] = p1;
			prevPoint = curve.get(1);
		}

		// The last curve's end must return to the first start for the loop to close.
		if (prevPoint.distanceSquared(points[0]) < tol)
			return points;
		else
			return null;
	}



}
