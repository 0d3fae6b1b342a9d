/*
 * Represents a triangle primitive as three points, a normal and a PrimProps value. Every other
 * constructor funnels into the array constructor, which computes the normal from the points in
 * order when none is given, and getPoints returns the stored array itself.
 */
package eltabex.legacy_2006_2.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Triangle implements Primitive, Serializable
{
	static final long serialVersionUID = 1L;
	
	private Point3d[] d_points;
	private Vector3d d_normal;
	private PrimProps d_props;
	
	public Triangle(Point3d[] points, Vector3d normal, PrimProps props)
	{
		assert points.length == 3;
		
		d_points = points;
		d_props = props;

		// The normal is fixed here, so later edits to the shared points array do not update it.
		if(normal == null)
			d_normal = Geometry.calcNormal(points[0], points[1], points[2]);
		else
			d_normal = normal;
	}

	public Triangle(Point3d[] points, PrimProps props)
	{
		this(points, null, props);
	}

	public Triangle(Point3d p1, Point3d p2, Point3d p3, PrimProps props)
	{
		this(p1, p2, p3, null, props);
	}
	
	public Triangle(Point3d p1, Point3d p2, Point3d p3, Vector3d normal, PrimProps props)
	{
		this(new Point3d[] {p1, p2, p3}, normal, props);
	}

	public int getNumPoints()
	{
		return 3;
	}

	public Point3d getPoint(int index)
	{
		assert index < 3 && index >= 0;

		return d_points[index];
	}

	public Point3d[] getPoints()
	{
		return d_points;
	}

	public PrimProps getProps()
	{
		return d_props;
	}

	public void setProps(PrimProps p)
	{
		d_props = p;
	}

	public Vector3d getNormal()
	{
		return d_normal;
	}
}
