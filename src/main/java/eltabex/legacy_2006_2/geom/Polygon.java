/*
 * Holds a polygon's corner array and a normal, which is either passed in or derived from the first
 * three corners when none is given.
 */
package eltabex.legacy_2006_2.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Polygon implements Primitive {

	private Point3d[] d_points;
	private Vector3d d_normal;
	private PrimProps d_props = new PrimProps();

	public Polygon(PrimProps sp, Point3d ... corners) {
		init(corners, null, sp);
	}

	public Polygon(Vector3d normal, PrimProps sp, Point3d ... corners) {
		init(corners, normal, sp);
	}

	private void init(Point3d[] points, Vector3d normal, PrimProps sp) {
		assert points.length >= 3;
		d_points = points;
		// Corner order sets the derived normal's direction. With assertions off, fewer than three
		// corners fail here with ArrayIndexOutOfBoundsException when no normal is given.
		d_normal = (normal != null) ? normal :
			Geometry.calcNormal(points[0], points[1], points[2]);
		d_props = sp;
	}

	public PrimProps getProps() { return d_props; }

	public void setProps(PrimProps p) { d_props = p; }

	public Point3d[] getPoints() { return d_points; }

	public Vector3d getNormal() { return d_normal; }

}
