package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

/**
 * A transform which is directly represented by a double-based matrix.
 */

public class MatrixXform implements ITransform
{
	/**
	 * This class is in the <code>Serializable</code> contract of this package.
	 */

	static final long serialVersionUID = 1L;

	/**
	 * The transform matrix. This is considered unchangeable. This must be considered externally unmodifiable.
	 */

	public final Matrix4d xform;

	/**
	 * Creates the transform with the given matrix, which is used directly and not copied.
	 *
	 * @param xform
	 * the 3D transform matrix. (requires non-null)
	 */

	public MatrixXform(Matrix4d xform)
	{ this.xform = xform;
	}

	/**
	 * Returns the thunderhead.engine equivalent of this object.
	 */

    @Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{ 
		// The matrix is handed over as it is, so both objects may share it.
		return new thunderheadeng.geometry.objs.transform.MatrixXform(xform);
	}

	/**
	 * Returns {@link IDOF#FREE}
	 */

														@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

														@Override
	public Matrix4d toMatrix()
	{
		// Handing out a copy keeps callers from changing the stored matrix.
		return new Matrix4d(xform);
	}

														@Override
	public ITransform transform(Matrix4d xform)
	{
		// Copying the argument keeps it unchanged; the result is the argument times this
		// transform, so this transform is applied first and the given matrix second.
		Matrix4d result = new Matrix4d(xform);
		result.mul(this.xform);
		return new MatrixXform(result);
	}
}
