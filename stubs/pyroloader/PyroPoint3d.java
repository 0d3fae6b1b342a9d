// Stand-in for the outside viewer's loader API (not available): a 3D point or vector.
package pyroloader;

public final class PyroPoint3d
{
	public final double x;
	public final double y;
	public final double z;

	public PyroPoint3d(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PyroPoint3d))
			return false;
		PyroPoint3d p = (PyroPoint3d)o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0 && Double.compare(z, p.z) == 0;
	}

	@Override
	public int hashCode()
	{
		return 31 * (31 * Double.hashCode(x) + Double.hashCode(y)) + Double.hashCode(z);
	}
}
