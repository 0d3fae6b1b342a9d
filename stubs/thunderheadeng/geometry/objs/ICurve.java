// Stand-in for the maker's thunderheadeng geometry library (not available): a curve primitive.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A curve, parametrised from 0 (start) to 1 (end).
 */
public interface ICurve extends IPrimitive
{
	/** Direction of travel along a curve. */
	public static enum Orient
	{
		POSITIVE,
		NEGATIVE
	}

	/** @return true if the curve ends where it starts. */
	public boolean isClosed();

	/** @return the tangent at parameter t, along or against the curve's direction. */
	public Vector3d getTangent(double t, Orient orient, boolean normalize);

	/** @return the point at parameter t (0 start, 1 end). */
	public Point3d evaluate(double t);

	/** @return line segments approximating the curve within the given error. */
	public Mesh getSegments(double error);
}
