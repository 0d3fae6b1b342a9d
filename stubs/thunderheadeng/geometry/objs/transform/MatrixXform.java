// Stand-in for the maker's thunderheadeng geometry library (not available): a transform given directly by a 4x4 matrix.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** A transform represented by a double-based matrix. */
public final class MatrixXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	/** The transform matrix; used as given, and must not be modified afterwards. */
	public final Matrix4d xform;

	private static final Matrix4d IDENTITY = IdentityXform.INSTANCE.toMatrix(false);

	public MatrixXform(Matrix4d xform)
	{
		this.xform = xform;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d mat = new Matrix4d(xform);
		if (inverse)
			mat.invert();
		return mat;
	}

	@Override
	public boolean isIdentity()
	{
		return IDENTITY.equals(xform);
	}

	@Override
	public ITransform invert()
	{
		return new MatrixXform(toMatrix(true));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MatrixXform && xform.equals(((MatrixXform) obj).xform);
	}

	@Override
	public int hashCode()
	{
		return xform.hashCode();
	}

	@Override
	public String toString()
	{
		return "Matrix" + xform;
	}
}
