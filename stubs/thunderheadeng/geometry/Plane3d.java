// Stand-in for the maker's thunderheadeng geometry library (not available): plane
// ax + by + cz + d = 0, with distance, projection and transform helpers.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A plane x*px + y*py + z*pz + w = 0; (x, y, z) is the normal. Most geometry expects a unit
 * normal, so that {@link #dot(Point3d)} is the signed distance.
 */
public class Plane3d implements Serializable
{
	static final long serialVersionUID = 1;

	public double x, y, z;
	public double w;

	public Plane3d(Plane3d p)
	{
		this(p.x, p.y, p.z, p.w);
	}

	public Plane3d(double x, double y, double z, double w)
	{
		set(x, y, z, w);
	}

	/** Plane with the given normal through the point. */
	public Plane3d(Vector3d normal, Point3d pointOnPlane)
	{
		this(normal.x, normal.y, normal.z,
			-normal.x * pointOnPlane.x - normal.y * pointOnPlane.y - normal.z * pointOnPlane.z);
	}

	/**
	 * Plane of a polygon, through its first point, with the normal of its right hand winding.
	 * Points without a plane (no area) give the invalid all-zero plane.
	 * @param normalize true for a unit normal, false for one whose length is twice the area
	 */
	public Plane3d(boolean normalize, Point3d... points)
	{
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(points), normalize);
		if (normal != null) {
			Plane3d plane = new Plane3d(normal, points[0]);
			set(plane.x, plane.y, plane.z, plane.w);
		}
	}

	public void set(double x, double y, double z, double w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/** New plane with a unit normal. */
	public Plane3d normalize()
	{
		double ilen = 1.0 / Math.sqrt(x * x + y * y + z * z);
		return new Plane3d(x * ilen, y * ilen, z * ilen, w * ilen);
	}

	/** Whether the normals are parallel (either way) within tol on the cosine of their angle. */
	boolean isParallel(Plane3d plane, double tol)
	{
		double len = Math.sqrt((x * x + y * y + z * z) * (plane.x * plane.x + plane.y * plane.y + plane.z * plane.z));
		return Math.abs(Math.abs(plane.x * x + plane.y * y + plane.z * z) / len - 1.0) <= tol;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Plane3d))
			return false;
		Plane3d p = (Plane3d) o;
		return x == p.x && y == p.y && z == p.z && w == p.w;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new double[] { x + 0.0, y + 0.0, z + 0.0, w + 0.0 }); // + 0.0: -0.0 hashes as 0.0
	}

	/** Coefficient-wise comparison (a scaled or negated plane is not equal). */
	public boolean epsilonEquals(Plane3d p2, double epsilon)
	{
		return Math.abs(x - p2.x) <= epsilon && Math.abs(y - p2.y) <= epsilon
			&& Math.abs(z - p2.z) <= epsilon && Math.abs(w - p2.w) <= epsilon;
	}

	public Vector3d getNormal()
	{
		return new Vector3d(x, y, z);
	}

	public Plane3d negate()
	{
		return new Plane3d(-x, -y, -z, -w);
	}

	/** Unsigned distance from the point to the plane. */
	public double distance(Point3d p)
	{
		return Math.abs(dot(p)) / Math.sqrt(x * x + y * y + z * z);
	}

	/** New point: p projected onto the plane (unit normal expected). */
	public Point3d projectOntoPlane(Point3d p)
	{
		Point3d result = new Point3d(getNormal());
		result.scaleAdd(-dot(p), p);
		return result;
	}

	/** x * p.x + y * p.y + z * p.z + w: the signed distance for a unit normal. */
	public double dot(Point3d p)
	{
		return x * p.x + y * p.y + z * p.z + w;
	}

	public double dot(double px, double py, double pz)
	{
		return x * px + y * py + z * pz + w;
	}

	/** A point on the plane: the one nearest the origin. */
	public Point3d getPointOnPlane()
	{
		double s = -w / (x * x + y * y + z * z);
		return new Point3d(x * s, y * s, z * s);
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ", " + w + ")";
	}

	/**
	 * New plane moved by the transform, with a unit normal. The normal is transformed by the
	 * inverse transpose, so non-uniform scales keep it perpendicular.
	 */
	public Plane3d transformBy(Matrix4d xform)
	{
		Point3d pOnPlane = getPointOnPlane();
		xform.transform(pOnPlane);
		Matrix4d normalXform = new Matrix4d(xform);
		normalXform.invert();
		normalXform.transpose();
		Vector3d normal = getNormal();
		normalXform.transform(normal);
		normal.normalize();
		return new Plane3d(normal, pOnPlane);
	}
}
