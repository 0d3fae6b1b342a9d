// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): accumulates the bounds of points, boxes and scene objects.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/** Accumulates a bounding box. */
public class BoundsCalculator
{
	private final AABox d_bounds = new AABox();

	public void add(Point3d p)
	{
		d_bounds.add(p);
	}

	public void add(AABox bb)
	{
		if (bb != null && bb.isValid())
			d_bounds.add(bb);
	}

	/** Adds the bounds of the visible objects. */
	public void add(Object3D... objs)
	{
		for (Object3D obj : objs)
			obj.getBounds(this);
	}

	public Point3d getMin()
	{
		return d_bounds.getMin();
	}

	public Point3d getMax()
	{
		return d_bounds.getMax();
	}

	/** @return a copy of the bounds so far (not valid if nothing was added). */
	public AABox getBounds()
	{
		return new AABox(d_bounds);
	}

	@Override
	public String toString()
	{
		return d_bounds.toString();
	}
}
