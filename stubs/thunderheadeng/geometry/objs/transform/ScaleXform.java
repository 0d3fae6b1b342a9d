// Stand-in for the maker's thunderheadeng geometry library (not available): a scaling about the origin by (x, y, z).
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.SingularMatrixException;

/** Scales coordinates about the origin by the factors x, y and z. */
public final class ScaleXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final double x, y, z;

	public ScaleXform(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		if (inverse && (x == 0 || y == 0 || z == 0))
			throw new SingularMatrixException("Zero scale factor");
		Matrix4d mat = new Matrix4d();
		mat.m00 = inverse ? 1 / x : x;
		mat.m11 = inverse ? 1 / y : y;
		mat.m22 = inverse ? 1 / z : z;
		mat.m33 = 1;
		return mat;
	}

	@Override
	public boolean isIdentity()
	{
		return x == 1 && y == 1 && z == 1;
	}

	@Override
	public ITransform invert()
	{
		if (x == 0 || y == 0 || z == 0)
			throw new SingularMatrixException("Zero scale factor");
		return new ScaleXform(1 / x, 1 / y, 1 / z);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ScaleXform))
			return false;
		ScaleXform s = (ScaleXform) obj;
		return Double.compare(x, s.x) == 0 && Double.compare(y, s.y) == 0 && Double.compare(z, s.z) == 0;
	}

	@Override
	public int hashCode()
	{
		return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z) + 7;
	}

	@Override
	public String toString()
	{
		return "Scale(" + x + ", " + y + ", " + z + ")";
	}
}
