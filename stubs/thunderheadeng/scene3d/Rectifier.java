// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): orders the corners of a box so that lower <= upper on each axis.
package thunderheadeng.scene3d;

import javax.vecmath.Point3d;

/** Orders box corners. */
public class Rectifier
{
	/**
	 * Swaps coordinates so that lower <= upper on each axis.
	 * @return true if anything was swapped
	 */
	public static boolean rectify(Point3d lower, Point3d upper)
	{
		boolean changed = false;
		if (upper.x < lower.x) {
			double t = upper.x;
			upper.x = lower.x;
			lower.x = t;
			changed = true;
		}
		if (upper.y < lower.y) {
			double t = upper.y;
			upper.y = lower.y;
			lower.y = t;
			changed = true;
		}
		if (upper.z < lower.z) {
			double t = upper.z;
			upper.z = lower.z;
			lower.z = t;
			changed = true;
		}
		return changed;
	}
}
