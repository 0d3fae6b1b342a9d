// Stand-in for the outside viewer's loader API (not available): a 2D point (texture coordinate).
package pyroloader;

public final class PyroPoint2d
{
	public final double x;
	public final double y;

	public PyroPoint2d(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PyroPoint2d))
			return false;
		PyroPoint2d p = (PyroPoint2d)o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode()
	{
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}
}
