// Stand-in for the maker's thunderheadeng geometry library (not available): a rotation about an axis through the origin.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;

/**
 * Rotates by an angle (radians, right-handed) about an axis through the origin, as
 * javax.vecmath's AxisAngle4d.
 */
public final class RotateXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	private final double d_x, d_y, d_z, d_angle;

	public RotateXform(AxisAngle4d aa)
	{
		this(aa.x, aa.y, aa.z, aa.angle);
	}

	public RotateXform(double x, double y, double z, double angle)
	{
		d_x = x;
		d_y = y;
		d_z = z;
		d_angle = angle;
	}

	/** @return a new copy of the axis and angle. */
	public AxisAngle4d getAxisAngle()
	{
		return new AxisAngle4d(d_x, d_y, d_z, d_angle);
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d mat = new Matrix4d();
		// A zero axis gives the identity.
		mat.set(new AxisAngle4d(d_x, d_y, d_z, inverse ? -d_angle : d_angle));
		return mat;
	}

	@Override
	public boolean isIdentity()
	{
		return d_angle == 0 || (d_x == 0 && d_y == 0 && d_z == 0);
	}

	@Override
	public ITransform invert()
	{
		return new RotateXform(d_x, d_y, d_z, -d_angle);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof RotateXform))
			return false;
		RotateXform r = (RotateXform) obj;
		return Double.compare(d_x, r.d_x) == 0 && Double.compare(d_y, r.d_y) == 0
			&& Double.compare(d_z, r.d_z) == 0 && Double.compare(d_angle, r.d_angle) == 0;
	}

	@Override
	public int hashCode()
	{
		return ((Double.hashCode(d_x) * 31 + Double.hashCode(d_y)) * 31 + Double.hashCode(d_z)) * 31
			+ Double.hashCode(d_angle);
	}

	@Override
	public String toString()
	{
		return "Rotate(" + d_x + ", " + d_y + ", " + d_z + ", " + d_angle + ")";
	}
}
