package eltabex.legacy_2006_2.geom;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Line implements Serializable, Primitive {

	static final long serialVersionUID = 1;

	private PrimProps d_props;
	private Point3d[] d_points = new Point3d[2];
	private Vector3d d_normal;

	public Line(Point3d p1, Point3d p2, Vector3d normal, PrimProps props) {
		d_points[0] = p1;
		d_points[1] = p2;
		d_normal = normal;
		d_props = props;
	}

	/**
	 * Two lines match only if props, both endpoints in order and normal match; the same segment
	 * given in reverse order is not equal.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Line))
			return false;
		Line l = (Line)obj;
		boolean equal = l == this
				|| ((d_props != null) ? d_props.equals(l.d_props) : l.d_props == null)
				&& Arrays.deepEquals(d_points, l.d_points)
				&& d_normal.equals(l.d_normal);
		return equal;
	}

	public Point3d getP1() { return d_points[0]; }

	public Point3d getP2() { return d_points[1]; }

	public Point3d[] getPoints() { return d_points; }

	public Vector3d getNormal() { return d_normal; }

	public PrimProps getProps() { return d_props; }
	public void setProps(PrimProps p) { d_props = p; }

}
