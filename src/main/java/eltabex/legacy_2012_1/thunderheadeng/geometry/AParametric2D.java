package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Shared parts of the 2D parametric curves.
 */
public abstract class AParametric2D implements IParametric2D
{
	/**
	 * The crossings with the line through l1 and l2 whose line parameter lies on the segment
	 * (within tol; clamped to [0, 1]).
	 */
	@Override
	public List<double[]> getLinesegIsects(Point2d l1, Point2d l2, double tol)
	{
		// The line direction is l2 - l1, so line t is 0 at l1 and 1 at l2.
		List<double[]> lineIsects = getLineIsects(l1, Util2D.vector(l1, l2), tol);
		List<double[]> isects = new ArrayList<double[]>(lineIsects.size());
		for (double[] isect : lineIsects) {
			// Changes the crossing array in place; a t outside the segment by more than tol comes
			// back NaN and is dropped.
			isect[1] = Util.clampTIfValid(isect[1], 0.0, 1.0, tol);
			if (!Double.isNaN(isect[1]))
				isects.add(isect);
		}
		return isects;
	}
}
