// Stand-in for the maker's thunderheadeng geometry library (not available): axis aligned
// bounding box in float precision, used by the display search trees.
package thunderheadeng.geometry;

import java.io.Serializable;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis aligned box in floats. A new box is inverted, so {@link #isValid()} is false until the
 * first add().
 */
public class AABoxf implements Serializable, Cloneable, ISearchVol, ITest<AABoxf>
{
	static final long serialVersionUID = 1L;

	/** Padding used by {@link #volumeEps()} so flat boxes don't have 0 volume. */
	public static final float VOL_EPS = 1.0f / (1 << 23);

	private float d_minx;
	private float d_miny;
	private float d_minz;
	private float d_maxx;
	private float d_maxy;
	private float d_maxz;

	public AABoxf()
	{
		this(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
			-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
	}

	public AABoxf(AABoxf box)
	{
		this(box.d_minx, box.d_miny, box.d_minz, box.d_maxx, box.d_maxy, box.d_maxz);
	}

	public AABoxf(float minx, float miny, float minz, float maxx, float maxy, float maxz)
	{
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	/** True if any bound is infinite. */
	public boolean isInfinite()
	{
		return Float.isInfinite(d_minx) || Float.isInfinite(d_miny) || Float.isInfinite(d_minz)
			|| Float.isInfinite(d_maxx) || Float.isInfinite(d_maxy) || Float.isInfinite(d_maxz);
	}

	@Override
	public boolean isValid()
	{
		return d_minx <= d_maxx && d_miny <= d_maxy && d_minz <= d_maxz;
	}

	public float getMinX() { return d_minx; }
	public float getMinY() { return d_miny; }
	public float getMinZ() { return d_minz; }
	public float getMaxX() { return d_maxx; }
	public float getMaxY() { return d_maxy; }
	public float getMaxZ() { return d_maxz; }

	@Override
	public void add(ISearchVol vol)
	{
		if (vol instanceof AABoxf)
			add((AABoxf) vol);
	}

	public void add(AABoxf box)
	{
		if (box.d_minx < d_minx) d_minx = box.d_minx;
		if (box.d_maxx > d_maxx) d_maxx = box.d_maxx;
		if (box.d_miny < d_miny) d_miny = box.d_miny;
		if (box.d_maxy > d_maxy) d_maxy = box.d_maxy;
		if (box.d_minz < d_minz) d_minz = box.d_minz;
		if (box.d_maxz > d_maxz) d_maxz = box.d_maxz;
	}

	@Override
	public double volumeEps()
	{
		return (d_maxx - d_minx + VOL_EPS) * (d_maxy - d_miny + VOL_EPS) * (d_maxz - d_minz + VOL_EPS);
	}

	@Override
	public String toString()
	{
		return "AABoxf{(" + d_minx + ", " + d_miny + ", " + d_minz + ") --> ("
			+ d_maxx + ", " + d_maxy + ", " + d_maxz + ")}";
	}

	/** Exact comparison of all bounds. */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AABoxf))
			return false;
		AABoxf e = (AABoxf) obj;
		return d_minx == e.d_minx && d_miny == e.d_miny && d_minz == e.d_minz
			&& d_maxx == e.d_maxx && d_maxy == e.d_maxy && d_maxz == e.d_maxz;
	}

	@Override
	public int hashCode()
	{
		return Float.hashCode(d_minx + d_miny + d_minz + d_maxx + d_maxy + d_maxz + 0.0f); // + 0.0f: -0.0 hashes as 0.0
	}

	@Override
	public Object clone()
	{
		return new AABoxf(this);
	}

	/** Where bb lies relative to this box: INSIDE if fully within, INTERSECTS if overlapping. */
	@Override
	public Containment test(AABoxf bb)
	{
		if (d_minx <= bb.d_maxx && bb.d_minx <= d_maxx && d_miny <= bb.d_maxy && bb.d_miny <= d_maxy
			&& d_minz <= bb.d_maxz && bb.d_minz <= d_maxz) {
			if (d_minx <= bb.d_minx && bb.d_maxx <= d_maxx && d_miny <= bb.d_miny && bb.d_maxy <= d_maxy
				&& d_minz <= bb.d_minz && bb.d_maxz <= d_maxz)
				return Containment.INSIDE;
			return Containment.INTERSECTS;
		}
		return Containment.OUTSIDE;
	}
}
