package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;

/**
 * A single face, curve or point.
 */
public interface IPrimitive extends IGeom
{
	/** @return this primitive transformed by the matrix, as a primitive of the same kind. */
	public IPrimitive transform(Matrix4d xform);
}
