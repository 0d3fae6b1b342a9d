package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * A 2D curve parametrised by t from 0 (begin) to 1 (end).
 */
public interface IParametric2D
{
	/**
	 * Length of the whole curve, from t = 0 to t = 1.
	 */
	public double length();

	/** @return false for a curve that collapses to a point within tol. */
	public boolean isValid(double tol);

	/**
	 * Moves the point at t = 0; this changes the curve itself.
	 */
	public void setBegin(Point2d p);

	/**
	 * Moves the point at t = 1; this changes the curve itself.
	 */
	public void setEnd(Point2d p);

	/**
	 * True when parm2 matches this curve within tolerance.
	 */
	public boolean epsilonEquals(IParametric2D parm2, double tolerance);

	/** @return the point at t. */
	public Point2d get(double t);

	/** @return the (not normalized) tangent at t. */
	public Vector2d getTangent(double t);

	/** @return the t of the curve point nearest to point. */
	public double getClosestT(Point2d point);

	/**
	 * @return the crossings with the line through l1 along dir, each as {t on this curve, t on the
	 * line in units of dir}
	 */
	public List<double[]> getLineIsects(Point2d l1, Vector2d dir, double tol);

	/** @return the crossings with the segment l1-l2, each as {t on this curve, t on the segment}. */
	public List<double[]> getLinesegIsects(Point2d l1, Point2d l2, double tol);

	/** @return the crossings with the other curve, each as {t on this curve, t on parm2}. */
	public List<double[]> getIsects(IParametric2D parm2, double tol);

	/** @return the stretches this curve shares with parm2, each as {{t1, t2} on this, {t1, t2} on parm2}. */
	public List<double[][]> getAlignedSegs(IParametric2D parm2, double tol);

	/** @return the part of the curve from t1 to t2. */
	public IParametric2D subsegment(double t1, double t2);

	/** Continues the path (which stands at the begin point) along this curve. */
	public void append(Path2D.Double path);

	/** @return the curve run from end to begin. */
	public IParametric2D reverse();
}
