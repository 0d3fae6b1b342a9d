// Stand-in for the maker's thunderheadeng geometry library (not available): axis aligned
// bounding box in double precision, with containment, intersection and transform helpers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis aligned bounding box. A new box is inverted (min at MAX_VALUE, max at -MAX_VALUE), so
 * {@link #isValid()} is false until the first add().
 */
public class AABox implements Serializable, Cloneable, ISearchVol, ITest<AABox>
{
	static final long serialVersionUID = 1L;

	/** Padding used by {@link #volumeEps()} so collapsed boxes don't have 0 volume. */
	public static final double VOL_EPS = Math.ulp(1.0);

	private double d_minx;
	private double d_miny;
	private double d_minz;

	private double d_maxx;
	private double d_maxy;
	private double d_maxz;

	public AABox()
	{
		this(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
			-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	public AABox(AABox box)
	{
		this(box.d_minx, box.d_miny, box.d_minz, box.d_maxx, box.d_maxy, box.d_maxz);
	}

	/** Box from min and max corners, taken as they are. */
	public AABox(Point3d min, Point3d max)
	{
		set(min, max);
	}

	public AABox(double minx, double miny, double minz, double maxx, double maxy, double maxz)
	{
		set(minx, miny, minz, maxx, maxy, maxz);
	}

	/** Bounds of the points; with no points the box stays invalid. */
	public AABox(Point3d... points)
	{
		this();
		add(points);
	}

	public double getWidth() { return d_maxx - d_minx; }
	public double getDepth() { return d_maxy - d_miny; }
	public double getHeight() { return d_maxz - d_minz; }

	/** True if any bound is infinite. */
	public boolean isInfinite()
	{
		return Double.isInfinite(d_minx) || Double.isInfinite(d_miny) || Double.isInfinite(d_minz)
			|| Double.isInfinite(d_maxx) || Double.isInfinite(d_maxy) || Double.isInfinite(d_maxz);
	}

	/** Back to the inverted state of a new box. */
	public void reset()
	{
		d_minx = d_miny = d_minz = Double.MAX_VALUE;
		d_maxx = d_maxy = d_maxz = -Double.MAX_VALUE;
	}

	@Override
	public boolean isValid()
	{
		return d_minx <= d_maxx && d_miny <= d_maxy && d_minz <= d_maxz;
	}

	public void set(Point3d min, Point3d max)
	{
		set(min.x, min.y, min.z, max.x, max.y, max.z);
	}

	public void set(double minx, double miny, double minz, double maxx, double maxy, double maxz)
	{
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	@Override
	public String toString()
	{
		return "AABox{" + getMin() + " --> " + getMax() + "}";
	}

	public Point3d getCenter()
	{
		return new Point3d((d_minx + d_maxx) * 0.5, (d_miny + d_maxy) * 0.5, (d_minz + d_maxz) * 0.5);
	}

	public Point3d getMin() { return new Point3d(d_minx, d_miny, d_minz); }
	public Point3d getMax() { return new Point3d(d_maxx, d_maxy, d_maxz); }

	public double getMinX() { return d_minx; }
	public double getMinY() { return d_miny; }
	public double getMinZ() { return d_minz; }

	public double getMaxX() { return d_maxx; }
	public double getMaxY() { return d_maxy; }
	public double getMaxZ() { return d_maxz; }

	/**
	 * Sets p to corner number corner (0-7) and returns it. Bit 4 selects max x, bit 2 max y and
	 * bit 1 max z, so 0 is the min corner and 7 the max corner (the order of {@link #getVerts()}).
	 */
	public Point3d getCorner(int corner, Point3d p)
	{
		p.set((corner & 4) == 0 ? d_minx : d_maxx,
			(corner & 2) == 0 ? d_miny : d_maxy,
			(corner & 1) == 0 ? d_minz : d_maxz);
		return p;
	}

	/** The 8 corners, ordered as {@link #getCorner(int, Point3d)} numbers them. */
	public Point3d[] getVerts()
	{
		Point3d[] verts = new Point3d[8];
		for (int i = 0; i < 8; ++i)
			verts[i] = getCorner(i, new Point3d());
		return verts;
	}

	/**
	 * The 6 faces as quads ordered CCW when viewed from outside: min x, max x, min y, max y,
	 * min z, max z. Corners are shared between the faces.
	 */
	public Point3d[][] getFaces()
	{
		Point3d[] v = getVerts();
		Point3d mmm = v[0], mmM = v[1], mMm = v[2], mMM = v[3];
		Point3d Mmm = v[4], MmM = v[5], MMm = v[6], MMM = v[7];
		return new Point3d[][] {
			{ mMm, mmm, mmM, mMM },
			{ Mmm, MMm, MMM, MmM },
			{ mmm, Mmm, MmM, mmM },
			{ MMm, mMm, mMM, MMM },
			{ mmm, mMm, MMm, Mmm },
			{ mmM, MmM, MMM, mMM }
		};
	}

	@Override
	public void add(ISearchVol vol)
	{
		if (vol instanceof AABox)
			add((AABox) vol);
	}

	public void add(AABox box)
	{
		if (box.d_minx < d_minx) d_minx = box.d_minx;
		if (box.d_maxx > d_maxx) d_maxx = box.d_maxx;
		if (box.d_miny < d_miny) d_miny = box.d_miny;
		if (box.d_maxy > d_maxy) d_maxy = box.d_maxy;
		if (box.d_minz < d_minz) d_minz = box.d_minz;
		if (box.d_maxz > d_maxz) d_maxz = box.d_maxz;
	}

	public void add(Point3d... points)
	{
		for (Point3d p : points)
			add(p);
	}

	public void add(Point3d p)
	{
		addPoint(p.x, p.y, p.z);
	}

	public void addPoint(double x, double y, double z)
	{
		if (x < d_minx) d_minx = x;
		if (x > d_maxx) d_maxx = x;
		if (y < d_miny) d_miny = y;
		if (y > d_maxy) d_maxy = y;
		if (z < d_minz) d_minz = z;
		if (z > d_maxz) d_maxz = z;
	}

	/** Volume with every extent padded by epsilon. */
	public double volume(double epsilon)
	{
		return (d_maxx - d_minx + epsilon) * (d_maxy - d_miny + epsilon) * (d_maxz - d_minz + epsilon);
	}

	@Override
	public double volumeEps()
	{
		return volume(VOL_EPS);
	}

	/**
	 * Makes the box usable as a volume: an invalid box becomes a cube of half-size unsetVal about
	 * the origin, a single point grows by unsetVal on every side, and each collapsed axis is
	 * widened by offsetVal on both sides.
	 */
	public AABox ensureValidSize(double unsetVal, double offsetVal)
	{
		if (!isValid()) {
			set(-unsetVal, -unsetVal, -unsetVal, unsetVal, unsetVal, unsetVal);
			return this;
		}
		if (d_minx == d_maxx && d_miny == d_maxy && d_minz == d_maxz) {
			set(d_minx - unsetVal, d_miny - unsetVal, d_minz - unsetVal,
				d_maxx + unsetVal, d_maxy + unsetVal, d_maxz + unsetVal);
			return this;
		}
		if (d_minx == d_maxx) {
			d_minx -= offsetVal;
			d_maxx += offsetVal;
		}
		if (d_miny == d_maxy) {
			d_miny -= offsetVal;
			d_maxy += offsetVal;
		}
		if (d_minz == d_maxz) {
			d_minz -= offsetVal;
			d_maxz += offsetVal;
		}
		return this;
	}

	/** Exact comparison of all bounds. */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AABox))
			return false;
		AABox box = (AABox) obj;
		return d_minx == box.d_minx && d_miny == box.d_miny && d_minz == box.d_minz
			&& d_maxx == box.d_maxx && d_maxy == box.d_maxy && d_maxz == box.d_maxz;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(d_minx + d_miny + d_minz + d_maxx + d_maxy + d_maxz + 0.0); // + 0.0: -0.0 hashes as 0.0
	}

	@Override
	public Object clone()
	{
		return new AABox(this);
	}

	/** Closed test: points on a face are inside. */
	public boolean contains(Point3d p)
	{
		return d_minx <= p.x && p.x <= d_maxx
			&& d_miny <= p.y && p.y <= d_maxy
			&& d_minz <= p.z && p.z <= d_maxz;
	}

	/** Closed test against the box grown by tolerance. */
	public boolean contains(Point3d p, double tolerance)
	{
		return d_minx - tolerance <= p.x && p.x <= d_maxx + tolerance
			&& d_miny - tolerance <= p.y && p.y <= d_maxy + tolerance
			&& d_minz - tolerance <= p.z && p.z <= d_maxz + tolerance;
	}

	/** Where bb lies relative to this box: INSIDE if fully within, INTERSECTS if overlapping. */
	@Override
	public Containment test(AABox bb)
	{
		return test(d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz,
			bb.d_minx, bb.d_miny, bb.d_minz, bb.d_maxx, bb.d_maxy, bb.d_maxz);
	}

	/** As {@link #test(AABox)} with both boxes grown by tol. */
	public Containment test(AABox bb, double tol)
	{
		return test(d_minx - tol, d_miny - tol, d_minz - tol, d_maxx + tol, d_maxy + tol, d_maxz + tol,
			bb.d_minx - tol, bb.d_miny - tol, bb.d_minz - tol, bb.d_maxx + tol, bb.d_maxy + tol, bb.d_maxz + tol);
	}

	private static Containment test(
		double minx1, double miny1, double minz1, double maxx1, double maxy1, double maxz1,
		double minx2, double miny2, double minz2, double maxx2, double maxy2, double maxz2)
	{
		if (minx1 <= maxx2 && minx2 <= maxx1 && miny1 <= maxy2 && miny2 <= maxy1
			&& minz1 <= maxz2 && minz2 <= maxz1) {
			if (minx1 <= minx2 && maxx2 <= maxx1 && miny1 <= miny2 && maxy2 <= maxy1
				&& minz1 <= minz2 && maxz2 <= maxz1)
				return Containment.INSIDE;
			return Containment.INTERSECTS;
		}
		return Containment.OUTSIDE;
	}

	/** Whether the boxes, both grown by tol, meet (sharing only a face or edge counts). */
	public boolean intersects(AABox bb, double tol)
	{
		double tol2 = 2 * tol;
		return d_minx - tol2 <= bb.d_maxx && d_maxx + tol2 >= bb.d_minx
			&& d_miny - tol2 <= bb.d_maxy && d_maxy + tol2 >= bb.d_miny
			&& d_minz - tol2 <= bb.d_maxz && d_maxz + tol2 >= bb.d_minz;
	}

	/** Float copy of this box (bounds may round). */
	public AABoxf toAABoxf()
	{
		return new AABoxf((float) d_minx, (float) d_miny, (float) d_minz,
			(float) d_maxx, (float) d_maxy, (float) d_maxz);
	}

	/**
	 * Wraps a test of double boxes as a test of float boxes, for searching float r-trees.
	 */
	public static ITest<AABoxf> toAABoxfTest(ITest<AABox> test)
	{
		return bb -> test.test(new AABox(bb.getMinX(), bb.getMinY(), bb.getMinZ(),
			bb.getMaxX(), bb.getMaxY(), bb.getMaxZ()));
	}

	/**
	 * Replaces this box with the axis aligned box around its transformed corners (not a rotated
	 * box).
	 */
	public void transformEq(Matrix4d xform)
	{
		Point3d[] verts = getVerts();
		reset();
		for (Point3d vert : verts) {
			xform.transform(vert);
			add(vert);
		}
	}

	/** New axis aligned box around the transformed corners. */
	public AABox transform(Matrix4d xform)
	{
		AABox result = new AABox(this);
		result.transformEq(xform);
		return result;
	}

	/** New box scaled by s about the center. */
	public AABox scale(double s)
	{
		Point3d center = getCenter();
		double width = getWidth() * s * 0.5;
		double depth = getDepth() * s * 0.5;
		double height = getHeight() * s * 0.5;
		return new AABox(center.x - width, center.y - depth, center.z - height,
			center.x + width, center.y + depth, center.z + height);
	}
}
