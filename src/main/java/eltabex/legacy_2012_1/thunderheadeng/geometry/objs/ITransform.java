package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.ILegacy_2012_1;

/**
 * A transform of geometry in 3D.
 */
public interface ITransform extends ILegacy_2012_1, Serializable
{
	/** The transforms of this kind that keep it of this kind. */
	public IDOF getDOF();

	/** @return the transform as a new matrix. */
	public Matrix4d toMatrix();

	/** @return this transform followed by the given one. */
	public ITransform transform(Matrix4d xform);
}
