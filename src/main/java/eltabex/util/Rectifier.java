package eltabex.util;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Puts min and max corners in order per axis.
 */
public class Rectifier {

	/**
	 * Swaps each axis where max is below min so min <= max per axis; returns true if any swap was
	 * made. Both points are modified in place.
	 */
	public static boolean rectify(Point3d min, Point3d max) {
		boolean rectified = false;
		double temp;

		// The test is strict, so equal values are not swapped and do not count as rectified. E.g.
		// min (3,0,0) and max (1,2,2) become (1,0,0) and (3,2,2), returning true.
		if (max.x < min.x) {
			temp = max.x;
			max.x = min.x;
			min.x = temp;
			rectified = true;
		}
		if (max.y < min.y) {
			temp = max.y;
			max.y = min.y;
			min.y = temp;
			rectified = true;
		}
		if (max.z < min.z) {
			temp = max.z;
			max.z = min.z;
			min.z = temp;
			rectified = true;
		}

		return rectified;
	}

	/**
	 * Same per-axis swap in two dimensions.
	 */
	public static boolean rectify(Point2d min, Point2d max) {
		boolean rectified = false;
		double temp;

		if (max.x < min.x) {
			temp = max.x;
			max.x = min.x;
			min.x = temp;
			rectified = true;
		}
		if (max.y < min.y) {
			temp = max.y;
			max.y = min.y;
			min.y = temp;
			rectified = true;
		}

		return rectified;
	}

}
