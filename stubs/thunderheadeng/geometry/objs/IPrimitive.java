// Stand-in for the maker's thunderheadeng geometry library (not available): a single primitive (point, curve or face) that geometries explode into.
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A single face, curve or point.
 */
public interface IPrimitive extends IGeom
{
	/** The type bit of this primitive: 1 face, 2 curve, 4 point. */
	public int getPrimType();

	@Override
	public IPrimitive transform(TransformInfo ti, int options);
}
