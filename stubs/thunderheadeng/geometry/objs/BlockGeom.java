// Stand-in for the maker's thunderheadeng geometry library (not available): an axis-aligned box that must stay axis-aligned (devices, measurement volumes).
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/**
 * A box that only takes axis-aligned transforms; it never turns into a mesh.
 */
public class BlockGeom extends AABoxGeom
{
	private static final long serialVersionUID = 1L;

	public BlockGeom(Point3d min, Point3d max)
	{
		super(min, max);
	}

	public BlockGeom(Point3d min, Point3d max, int swizzle, boolean cw)
	{
		super(min, max, swizzle, cw);
	}

	@Override
	protected AABoxGeom newBox(Point3d min, Point3d max, int swizzle, boolean cw)
	{
		return new BlockGeom(min, max, swizzle, cw);
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.ALIGNED;
	}
}
