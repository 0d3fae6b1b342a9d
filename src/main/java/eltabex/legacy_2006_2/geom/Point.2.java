package eltabex.legacy_2006_2.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
  * The point primitive.
  *
  */
public class Point implements Primitive, Serializable {

	static final long serialVersionUID = 1;

	private Point3d d_location;
	private Vector3d d_normal;
	private PrimProps d_props;

	public Point(Point3d location, Vector3d normal, PrimProps props) {
		d_location = location;
		d_normal = normal;
		d_props = props;
	}

	/**
	 * Only location counts for equality; normal and props are ignored.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Point)) return false;
		Point p = (Point)o;
		return p.d_location.equals(d_location);
	}

	/**
	  * Get the location of this point.
	  *
	  * @return an array of 1 location point
	  */
	public Point3d[] getPoints() { return new Point3d[] {d_location}; }

	public Vector3d getNormal() { return d_normal; }

	public PrimProps getProps() { return d_props; }
	public void setProps(PrimProps p) {	d_props = p; }

}
