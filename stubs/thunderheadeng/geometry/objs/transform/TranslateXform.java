// Stand-in for the maker's thunderheadeng geometry library (not available): a translation by (x, y, z).
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** Moves points by the offset (x, y, z). */
public final class TranslateXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final double x, y, z;

	public TranslateXform(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		double s = inverse ? -1 : 1;
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		mat.m03 = s * x;
		mat.m13 = s * y;
		mat.m23 = s * z;
		return mat;
	}

	@Override
	public boolean isIdentity()
	{
		return x == 0 && y == 0 && z == 0;
	}

	@Override
	public ITransform invert()
	{
		return new TranslateXform(-x, -y, -z);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TranslateXform))
			return false;
		TranslateXform t = (TranslateXform) obj;
		return Double.compare(x, t.x) == 0 && Double.compare(y, t.y) == 0 && Double.compare(z, t.z) == 0;
	}

	@Override
	public int hashCode()
	{
		return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
	}

	@Override
	public String toString()
	{
		return "Translate(" + x + ", " + y + ", " + z + ")";
	}
}
