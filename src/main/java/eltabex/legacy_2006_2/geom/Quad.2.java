package eltabex.legacy_2006_2.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;

/**
 * Four corners in winding order; unless a normal is supplied, it comes from the first three
 * corners.
 */
public class Quad implements Serializable, Cloneable, Primitive {

	static final long serialVersionUID = 1;

	private Point3d[] d_points;
	private Vector3d d_normal;
	private PrimProps d_props = new PrimProps();

	public Quad(double[] coords, PrimProps sp) {
		this(coords, null, sp);
	}

	public Quad(double[] coords, Vector3d normal, PrimProps sp) {
		if (coords.length != 12) throw new IllegalArgumentException(
				"This Quad construction requires 12 coordinates (p0.x, p0.y, p0.z, p1.x, ..., p3.z).");
		init(new Point3d[] {
				new Point3d(coords[0], coords[1], coords[2]),
				new Point3d(coords[3], coords[4], coords[5]),
				new Point3d(coords[6], coords[7], coords[8]),
				new Point3d(coords[9], coords[10], coords[11])}, normal, sp);
	}

	public Quad(Point3d p0, Point3d p1, Point3d p2, Point3d p3, PrimProps sp) {
		init(new Point3d[] {p0, p1, p2, p3}, null, sp);
	}

	public Quad(Point3d p0, Point3d p1, Point3d p2, Point3d p3,
			Vector3d normal, PrimProps sp) {
		init(new Point3d[] {p0, p1, p2, p3}, normal, sp);
	}

	public Quad(Point3d[] points, PrimProps sp) {
		init(points, null, sp);
	}

	public Quad(Point3d[] points, Vector3d normal, PrimProps sp) {
		init(points, normal, sp);
	}

	/**
	 * The array is kept as given, not copied; the caller's points and array become part of this
	 * quad.
	 */
	private void init(Point3d[] points, Vector3d normal, PrimProps sp) {
		if (points.length != 4) throw new IllegalArgumentException(
				"Quad must have 4 points.");
		d_points = points;
		d_normal = ((normal != null) ? normal :
								Geometry.calcNormal(points[0], points[1],
									points[2]));
		d_props = sp;
	}

	public static Quad fromLegacy(eltabex.legacy_2006_2.legacy.v17.Quad q) {
		Point3d[] points = new Point3d[4];
		for (int m=0; m<4; m++) {
			Point3D oldPoint = q.getPoint(m);
			points[m] = new Point3d(oldPoint.x, oldPoint.y, oldPoint.z);
		}
		Quad newq = new Quad(points, new PrimProps(null, q.getColor()));
		return newq;
	}

	/**
	 * Equal when the other quad has the same corners in the same cyclic order, starting anywhere;
	 * reversed winding is not equal. Normal and props are ignored.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Quad)) return false;
		Quad q = (Quad)obj;
		Point3d p = getPoint(0);
		int ip;
		for (ip=0; ip<4 && !p.equals(q.getPoint(ip)); ++ip);
		if (ip >= 4) return false;
		int offset = ip;
		for (ip=1; ip<4; ++ip) {
			if (!getPoint(ip).equals(q.getPoint((ip+offset)%4))) return false;
		}
		return true;
	}

	public Vector3d getNormal() { return d_normal; }

	public boolean isParallelZ() {
		return (getPoint(0).z == getPoint(1).z
				&& getPoint(0).z == getPoint(2).z
				&& getPoint(0).z == getPoint(3).z);
	}

	public boolean isParallelX() {
		return (getPoint(0).x == getPoint(1).x
				&& getPoint(0).x == getPoint(2).x
				&& getPoint(0).x == getPoint(3).x);
	}

	public boolean isParallelY() {
		return (getPoint(0).y == getPoint(1).y
				&& getPoint(0).y == getPoint(2).y
				&& getPoint(0).y == getPoint(3).y);
	}

	public Point3d getPoint(int index) {
		return d_points[index];
	}

	public Point3d[] getPoints() {
		return d_points;
	}

	/**
	 * The normal is always recomputed here, replacing any normal given at construction.
	 */
	public void setPoints(Point3d[] points) {
		d_points = points;
		d_normal = Geometry.calcNormal(points[0], points[1], points[2]);
	}

	public PrimProps getProps() { return d_props; }

	public void setProps(PrimProps p) { d_props = p; }

	public void translate(double dx, double dy, double dz) {
		for (int i=0; i<d_points.length; ++i) {
			d_points[i].x += dx;
			d_points[i].y += dy;
			d_points[i].z += dz;
		}
	}

	public void flipNormal() {
		// Swapping corners 1 and 3 reverses the winding order; the stored normal is left unchanged.
		Point3d temp = d_points[1];
		d_points[1] = d_points[3];
		d_points[3] = temp;
	}

	/**
	 * Treats corners 0 and 2 as opposite corners of an axis-aligned rectangle and grows it by half
	 * the amount on each side. For a quad at x=2 with amount 1, x runs from 1.5 to 2.5. A quad not
	 * parallel to any axis plane is not grown at all.
	 */
	public Prism extrudeAlongNormal(double amount) {
		double halfAmount = amount * .5;
		double minX = d_points[0].x;
		double maxX = d_points[2].x;
		double minY = d_points[0].y;
		double maxY = d_points[2].y;
		double minZ = d_points[0].z;
		double maxZ = d_points[2].z;
		if (isParallelX()) {
			minX -= halfAmount; maxX += halfAmount;
		}
		else if (isParallelY()) {
			minY -= halfAmount; maxY += halfAmount;
		}
		else if (isParallelZ()) {
			minZ -= halfAmount; maxZ += halfAmount;
		}
		return new Prism(minX, maxX, minY, maxY, minZ, maxZ);
	}

	public Object clone() {
		try {
			Quad q = (Quad)super.clone();
			q.d_points = new Point3d[] {
				new Point3d(d_points[0].x, d_points[0].y, d_points[0].z),
				new Point3d(d_points[1].x, d_points[1].y, d_points[1].z),
				new Point3d(d_points[2].x, d_points[2].y, d_points[2].z),
				new Point3d(d_points[3].x, d_points[3].y, d_points[3].z)};
			// A null normal cannot occur here, because init always sets one.
			q.d_normal = (Vector3d)d_normal.clone();
			q.d_props = (d_props != null) ? (PrimProps)d_props.clone() : null;
			return q;
		} catch (CloneNotSupportedException e) {
			assert false;
			return null;
		}
	}

}
