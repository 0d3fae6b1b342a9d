package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import eltabex.legacy_2012_1.thunderheadeng.util.theMath;

public interface Spline2D extends IParametric2D
{
	public Shape toShape();

	public class Cubic extends AParametric2D implements Spline2D, Serializable
	{
		static final long serialVersionUID = 1L;
		
		// Cubic spline is defined by the Bernstein Polynomials:
		
		// P(t) = P0(1-t)^3 + 3 * P1 * t(1 - t)^2 + 3 * P2 * t^2(1 - t) + P3*t^3
		// where
		// P0 is the first data point (p1)
		// P1 is the first control point (c1)
		// P2 is the second control point (c2)
		// P3 is the second data point (p2)
		// 
		
		// Expanding and collecting like terms
		// P(t) = Σ(t^n*An)
		// where
		// xA3 = P3x - 3*P2x + 3*P1x - P0x   (ax)
		// xA2 = 3*P2x - 6*P1x + 3*P0x        (bx)
		// xA1 = 3*P1x - 3*P0x                (cx)
		// xA0 = P0x                          (dx)

		protected final Point2d p1;
		/**
		 * The references are final, but the points are mutable and are handed out by the getters.
		 * Changing a point directly leaves the coefficients stale until calcParams() runs again.
		 */
		protected final Point2d c1;
		protected final Point2d c2;
		protected final Point2d p2;
		
		/**
		 * These are the power-basis coefficients described above, so P(t) = a*t^3 + b*t^2 + c*t +
		 * d. calcParams() must rerun after any point changes.
		 */
		protected double ax, bx, cx, dx;
		protected double ay, by, cy, dy;

		public Cubic(Point2d p1, Point2d c1, Point2d c2, Point2d p2)
		{
			this.p1 = p1;
			this.c1 = c1;
			this.c2 = c2;
			this.p2 = p2;
			
			calcParams();
		}

		@Override
		public boolean epsilonEquals(IParametric2D parm2, double tolerance)
		{
			if (this == parm2) { return true; }
			if ( !(parm2 instanceof Cubic) ) { return false; }
			
			Cubic cubic = (Cubic)parm2;
			
			return p1.epsilonEquals(cubic.p1, tolerance)
				&& p2.epsilonEquals(cubic.p2, tolerance)
				&& c1.epsilonEquals(cubic.c1, tolerance)
				&& c2.epsilonEquals(cubic.c2, tolerance);
		}

		@Override
		public Point2d get(double t)
		{
			// Prevent numerical round-off errors at edges of the interval,
			// such that get() is not always in the interval.
			if (t == 1.0) { return new Point2d(p2); }
			
			double t2 = t * t;
			double t3 = t2 * t;

			return new Point2d(
				ax * t3 + bx * t2 + cx * t + dx,
				ay * t3 + by * t2 + cy * t + dy);
		}

		protected void calcParams()
		{
			ax = p2.x - 3 * c2.x + 3 * c1.x - p1.x;
			ay = p2.y - 3 * c2.y + 3 * c1.y - p1.y;
			bx = 3 * c2.x - 6 * c1.x + 3 * p1.x;
			by = 3 * c2.y - 6 * c1.y + 3 * p1.y;
			cx = 3 * c1.x - 3 * p1.x;
			cy = 3 * c1.y - 3 * p1.y;
			dx = p1.x;
			dy = p1.y;
		}

		@Override
		public Vector2d getTangent(double t)
		{
			double t2 = t * t;
			// This is the derivative of get(): 3a*t^2 + 2b*t + c.
			return new Vector2d(
				3 * ax * t2 + 2 * bx * t + cx,
				3 * ay * t2 + 2 * by * t + cy );
		}

		public Point2d getP1()
		{
			return p1;
		}

		public Point2d getP2()
		{
			return p2;
		}

		public Point2d getC1()
		{
			return c1;
		}

		public Point2d getC2()
		{
			return c2;
		}

		@Override
		public void setBegin(Point2d p)
		{
			// The point is updated in place, so every other holder of this object sees the change.
			// The coefficients are rebuilt to match.
			p1.set(p);
			calcParams();
		}

		@Override
		public void setEnd(Point2d p)
		{
			p2.set(p);
			calcParams();
		}

		@Override
		public double length()
		{
			return 0.0;
		}

		@Override
		public boolean isValid(double tol)
		{
			// compute sum-linf distances of p1-c1, c1-c2, c2-p2 and
			// check to make sure they are long enough
			double testLen = p1.distanceLinf(c1);
			testLen += c1.distanceLinf(c2);
			testLen += c2.distanceLinf(p2);

			// The test sums the L-infinity lengths of the control polygon. For example, points
			// (0,0), (1,0), (1,2) and (3,2) give 1 + 2 + 2 = 5, which is then compared with tol.
			return testLen >= tol;
		}

		@Override
		public List<double[]> getIsects(IParametric2D parm2, double tol)
		{
			if (parm2 instanceof LineSeg2D)
			{
				LineSeg2D ls = (LineSeg2D)parm2;
				return getLinesegIsects(ls.p1, ls.p2, tol);
			}
			else if (parm2 instanceof Spline2D)
			{
				return Collections.EMPTY_LIST;
			}
			else 
			{
				return Collections.EMPTY_LIST;
			}
		}

		@Override
		public List<double[][]> getAlignedSegs(IParametric2D parm2, double tol)
		{
			return Collections.EMPTY_LIST;
		}

		@Override
		public double getClosestT(Point2d point)
		{
			// The curve is split into 10 segments, and Newton refinement runs for at most 12
			// iterations per candidate.
			return getClosestPointPW(point, 10, 12);
		}

		private double clamp(double value, double lowerLimit, double upperLimit)
		{
			if (value < lowerLimit) { return lowerLimit; }
			if (value > upperLimit) { return upperLimit; }
			return value;
		}

		// Orders by value, but never reports two distinct keys as equal so that
		// equal distances do not overwrite each other in the map
		private static Comparator<Double> s_uniqueComp = new Comparator<Double>()
		{
			@Override
			public int compare(Double o1, Double o2)
			{
				int comp = o1.compareTo(o2);
				if (comp != 0) { return comp; }
				// Equal distances fall through to identity hashes, so segments at the same
				// distance each keep their own entry. This lets the map hold one entry per
				// segment, which the four-candidate loop below relies on.
				return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			}
		};

		/**
		 * Subdivides the curve into line segments, gets each segment's closest
		 * point and distance, and then refines the 4 best candidates with
		 * Newton iteration, returning the t of the closest result.
		 * 
		 * @param testPoint
		 * @param numSegments
		 *            - should always be >= 4 (will be enforced)
		 * @param maxIterations
		 * @return the curve parameter t closest to testPoint
		 */
		// Use a treemap to sort closest approaches of the segments, and
		// use the best matches within that
		private double getClosestPointPW(Point2d testPoint, int numSegments, int maxIterations)
		{
			// At least four segments guarantees four map entries for the loop that takes the best
			// four candidates.
			if (numSegments < 4) { numSegments = 4; }

			Point2d[] samplePoints = new Point2d[numSegments + 1];

			samplePoints[0] = get(0.0);
			samplePoints[1] = get(1.0);
			// Fill in the sample points, end points included
			double mult = 1.0 / numSegments;
			for (int m = 0; m <= numSegments; m++)
			{
				double t = m * mult;
				samplePoints[m] = get(t);
			}

			TreeMap<Double, Double> dists = new TreeMap<Double, Double>(s_uniqueComp);

			// Scan all the segments between the sample points for matches
			for (int m = 0; m < numSegments; m++) // for each sample point except the last 
			{
				Point2d p1 = samplePoints[m];
				Point2d p2 = samplePoints[m + 1];

				double neart = Inter2D.nearestTOnLineSeg(testPoint, p1, p2);
				double p1t = m * mult;
				// Maps the segment-local parameter onto the whole curve. For example, with 10
				// segments mult is 0.1, so m = 3 and neart = 0.5 give splinet = 0.35.
				double splinet = p1t + neart * mult;
				Point2d nearPt = Util2D.linePoint(p1, p2, neart);

				// Squared distance keeps the same ordering as true distance without a square root.
				double dist = nearPt.distanceSquared(testPoint);
				dists.put(dist, splinet);
			}
			
			assert dists.size() >= 4;
			
			double closestT = Double.MAX_VALUE;
			double closestDist = Double.MAX_VALUE;
			
			Iterator<Map.Entry<Double, Double>> entryit = dists.entrySet().iterator();
			for (int m = 0; m < 4; m++) // iterate through the first (best) 4 points
			{
				Map.Entry<Double, Double> entry = entryit.next();

				// Each coarse candidate is refined separately, because the nearest segment does
				// not always hold the true nearest point on the curve.
				double refined = getClosestTNewton(testPoint, entry.getValue(), maxIterations);
				double dist = get(refined).distanceSquared(testPoint);
				if (dist < closestDist)
				{
					closestDist = dist;
					closestT = refined;
				}
			}
			
			return closestT;
		}

		/**
		 * Successively increment t and take the lowest match. Very robust and
		 * reliable given sufficiently small resolution.
		 * 
		 * @param testPoint
		 * @param resolution
		 * @return the sampled t closest to testPoint, or -1 if none was sampled
		 */
		private double getClosestPointBF(Point2d testPoint, double resolution)
		{
			double closestDist = Double.MAX_VALUE;
			double closestT = -1;

			for (double t = 0; t <= 1; t += resolution)
			{
				double dist = get(t).distanceSquared(testPoint);
				if (dist < closestDist)
				{
					closestDist = dist;
					closestT = t;
				}
			}

			return closestT;
		}

		/**
		 * Use Newton-Raphson to find a minimum distance along the bezier curve
		 * Assume bestGuessT is a good guess and hopefully bounded by [0,1], and
		 * try for a max of maxIterations before giving up and assuming the best
		 * is within the overall margin of error.
		 * 
		 * @param testPoint
		 * @param bestGuessT
		 * @param maxIterations
		 * @return the refined t, or bestGuessT if the iteration fails
		 */
		private double getClosestTNewton(Point2d testPoint, double bestGuessT, int maxIterations)
		{
			double sk = bestGuessT;
			double skLast = bestGuessT;
			double termCond = 1e-6;

			for (int m = 0; m < maxIterations; m++)
			{
				double sk2 = sk * sk;
				double sk3 = sk2 * sk;
				double sk4 = sk3 * sk;

				// This is the second derivative in t of the squared distance |P(t) - testPoint|^2.
				// Newton iteration on its first derivative needs it as the denominator.
				double curv = 2 * cy * cy + 2 * cx * cx + (-4 * testPoint.x + 4 * dx + 12 * sk * cx) * bx
					+ 12 * sk2 * bx * bx + (-12 * sk * testPoint.y + 12 * sk * dy + 24 * sk2 * cy) * ay + 30 * sk4
					* ay * ay + (-12 * sk * testPoint.x + 12 * sk * dx + 24 * sk2 * cx + 40 * sk3 * bx) * ax + 30
					* sk4 * ax * ax + (-4 * testPoint.y + 4 * dy + 12 * sk * cy + 40 * sk3 * ay) * by + 12 * sk2
					* by * by;
				
				// Check for inflection points
				if (curv == 0) { return bestGuessT; }
				
				// This is the first derivative of the squared distance: 2 * (P(t) - testPoint) ·
				// P'(t), using the same coefficients as get() and getTangent().
				double grad = 2 * (ax * sk3 + bx * sk2 + cx * sk + dx - testPoint.x) * (3 * ax * sk2 + 2 * bx * sk + cx)
					+ 2 * (ay * sk3 + by * sk2 + cy * sk + dy - testPoint.y) * (3 * ay * sk2 + 2 * by * sk + cy);

				sk -= grad / curv;

				// Extrapolation is not allowed, so if we have left the
				// interval, fall back to the initial guess.
				if (sk < 0 || sk > 1) { return bestGuessT; }

				// The first step is never accepted as converged. It must differ from the seed by
				// at most termCond on a later step.
				if (m > 0 && Math.abs(sk - skLast) <= termCond) { return sk; }

				skLast = sk;
			}
			return sk;
		}

		/**
		 * Successive parabolic interpolation of the squared distance, refined
		 * by a Newton step. Returns Double.POSITIVE_INFINITY for the error case.
		 * 
		 * @param testPoint
		 * @param s1
		 * @param s2
		 * @param s3
		 * @param maxIterations
		 * @return the t closest to testPoint
		 */
		private double getClosestPointNM(Point2d testPoint, double s1, double s2, double s3, int maxIterations)
		{
			double[] s = { s1, s2, s3 };
			double[] Ds = new double[3];

			double sk = Double.MAX_VALUE;
			double skLast = Double.MAX_VALUE;
			double[] Ps = new double[4];
			double termCond = 0.001;

			for (int m = 0; m < maxIterations; m++)
			{
				Ds[0] = get(s[0]).distanceSquared(testPoint);
				Ds[1] = get(s[1]).distanceSquared(testPoint);
				Ds[2] = get(s[2]).distanceSquared(testPoint);

				// This is the denominator of the vertex of the parabola through (s[i], Ds[i]). It
				// becomes zero when two samples coincide or the three points are collinear.
				double denom = (s[1] - s[2]) * Ds[0] + (s[2] - s[0]) * Ds[1] + (s[0] - s[1]) * Ds[2];

				// Check for inflection points
				if (denom == 0) { return Double.POSITIVE_INFINITY; }

				// The vertex of that parabola is the next estimate of the minimising t.
				sk = 0.5 * ((s[1] * s[1] - s[2] * s[2]) * Ds[0] + (s[2] * s[2] - s[0] * s[0]) * Ds[1] + (s[0] * s[0] - s[1]
					* s[1])
					* Ds[2]) / denom;

				// Extrapolation is not allowed
				if (sk < 0 || sk > 1) { return Double.POSITIVE_INFINITY; }

				double grad = (-2 * testPoint.y + 2 * dy) * cy + 2 * sk * cy * cy + (-2 * testPoint.x + 2 * dx) * cx + 2
					* sk * cx * cx + (-4 * sk * testPoint.x + 4 * sk * dx + 6 * sk * sk * cx) * bx + 4 * sk * sk * sk
					* bx * bx + (-6 * sk * sk * testPoint.y + 6 * sk * sk * dy + 8 * sk * sk * sk * cy) * ay + 6 * sk
					* sk * sk * sk * sk * ay * ay + (-6 * sk * sk * testPoint.x + 6 * sk * sk * dx + 8 * sk * sk * sk
					* cx + 10 * sk * sk * sk * sk * bx) * ax + 6 * sk * sk * sk * sk * sk * ax * ax + (-4 * sk * testPoint.y + 4
					* sk * dy + 6 * sk * sk * cy + 10 * sk * sk * sk * sk * ay) * by + 4 * sk * sk * sk * by * by;

				double curv = 2 * cy * cy + 2 * cx * cx + (-4 * testPoint.x + 4 * dx + 12 * sk * cx) * bx + 12 * sk * sk * bx
					* bx + (-12 * sk * testPoint.y + 12 * sk * dy + 24 * sk * sk * cy) * ay + 30 * sk * sk * sk * sk
					* ay * ay + (-12 * sk * testPoint.x + 12 * sk * dx + 24 * sk * sk * cx + 40 * sk * sk * sk * bx) * ax
					+ 30 * sk * sk * sk * sk * ax * ax + (-4 * testPoint.y + 4 * dy + 12 * sk * cy + 40 * sk * sk * sk * ay)
					* by + 12 * sk * sk * by * by;

				if (curv != 0)
				{
					// A Newton step on the squared distance polishes the parabolic estimate. It is
					// skipped when curv is zero to avoid dividing by zero.
					sk -= grad / curv;

					if (sk < 0 || sk > 1) { return Double.POSITIVE_INFINITY; }
				}

				if (m > 0)
				{
					if (Math.abs(sk - skLast) <= termCond)
					{
						return sk;
					}
				}
				skLast = sk;

				Ps[0] = (s[0] - s[1]) * (s[0] - s[2]) / ((s[0] - s[1]) * (s[0] - s[2])) * Ds[0];
				Ps[1] = (s[1] - s[0]) * (s[1] - s[2]) / ((s[1] - s[0]) * (s[1] - s[2])) * Ds[1];
				Ps[2] = (s[2] - s[0]) * (s[2] - s[1]) / ((s[2] - s[0]) * (s[2] - s[1])) * Ds[2];

				Ps[3] = (sk - s[1]) * (sk - s[2]) / ((s[0] - s[1]) * (s[0] - s[2])) * Ds[0]
					+ (sk - s[0]) * (sk - s[2]) / ((s[1] - s[0]) * (s[1] - s[2])) * Ds[1] + (sk - s[0]) * (sk - s[1])
					/ ((s[2] - s[0]) * (s[2] - s[1])) * Ds[2];

				// Find the term with the biggest coefficient
				int biggest = 0;
				for (int i = 1; i < 4; i++)
				{
					if (Ps[i] > Ps[biggest])
					{
						biggest = i;
					}
				}
				if (biggest <= 2)
				{
					// ... and replace it with the sk
					s[biggest] = sk;

					// Check there are no duplicates
					for (int i = 0; i < 3; i++)
					{
						for (int j = i + 1; j < 3; j++)
						{
							// Two equal samples would make the denominator above zero. The
							// duplicate is nudged by 1e-4 toward the middle of the interval so it
							// stays within [0,1].
							if (s[i] == s[j])
							{
								if (s[j] < 0.5)
								{
									s[j] += 0.0001;
								}
								else
								{
									s[j] -= 0.0001;
								}
							}
						}
					}
				}

			}
			return sk;
		}

		@Override
		// Direction as opposed to length going to t
		// Use a formulaic method for finding the roots of the cubic even though
		// the generality makes it slower ...
		public List<double[]> getLineIsects(Point2d l1, Vector2d dir, double tol)
		{
			List<double[]> isects = new ArrayList<double[]>();

			// Normalize line direction to unit length
			double idirlen = 1 / dir.length();
			Vector2d t = new Vector2d(dir);
			t.scale(idirlen);

			// Orthogonal normal to get a solution to the cubic
			Vector2d n = new Vector2d();
			// n is the unit normal to the line. Dotting (P(t) - l1) with n gives the signed
			// distance of the curve from the line, which is a cubic in t.
			n.set(-t.y, t.x);

			double k1 = ax * n.x + ay * n.y;
			double k2 = bx * n.x + by * n.y;
			double k3 = cx * n.x + cy * n.y;
			// These coefficients form that cubic, so k1*t^3 + k2*t^2 + k3*t + k4 = 0 exactly where
			// the curve crosses the line.
			double k4 = (dx - l1.x) * n.x + (dy - l1.y) * n.y;

			// Solve the cubic which will give us a t at the isect point
			double[] splineRoots = theMath.solveCubic(k1, k2, k3, k4);
			// No real roots means the curve never meets the line, and the empty list is returned.
			if (splineRoots.length == 0) { return isects; }

			// Looks like we got roots, so compute the corresponding point
			// along line direction
			double k1a = ax * t.x + ay * t.y;
			double k2a = bx * t.x + by * t.y;
			double k3a = cx * t.x + cy * t.y;
			// The same expansion dotted with the unit direction gives how far along the line each
			// crossing lies.
			double k4a = (dx - l1.x) * t.x + (dy - l1.y) * t.y;

			for (double splineRoot : splineRoots)
			{
				splineRoot = Util.clampTIfValid(splineRoot, 0.0, 1.0, tol);

				// Roots that the clamp rejects come back as NaN and are dropped. Kept roots are
				// clamped into [0,1] within tol.
				if (Double.isNaN(splineRoot)) { continue; }
				// Form: (splineRoot, lineRoot)
				double sr2 = splineRoot * splineRoot;
				double sr3 = sr2 * splineRoot;
				double lineRoot = k1a * sr3 + k2a * sr2 + k3a * splineRoot + k4a;
				// Convert intersecting point back to length along line
				// direction
				lineRoot *= idirlen;
				isects.add(new double[] { splineRoot, lineRoot });
			}

			return isects;
		}

		@Override
		public IParametric2D reverse()
		{
			// The control points are swapped along with the ends, so the shape is unchanged and
			// runs from p2 to p1.
			return new Cubic(p2, c2, c1, p1);
		}

		@Override
		public IParametric2D subsegment(double t1, double t2)
		{
			CubicCurve2D curve;
			// When t2 < t1 the pieces are taken from the reversed curve, so the result runs from
			// t1 toward t2.
			if (t2 < t1)
			{
				curve = (CubicCurve2D)((Cubic) reverse()).toShape();
				double temp = t1;
				t1 = 1.0 - t2;
				t2 = 1.0 - temp;
			}
			else 
			{ 
				curve = (CubicCurve2D)toShape(); 
			}

			curve = ShapeUtil.subcurve(curve, t1, t2);

			return new Cubic(
				new Point2d(curve.getX1(), curve.getY1()),
				new Point2d(curve.getCtrlX1(), curve.getCtrlY1()),
				new Point2d(curve.getCtrlX2(), curve.getCtrlY2()),
				new Point2d(curve.getX2(), curve.getY2()));
		}

		@Override
		public Shape toShape()
		{
			return new CubicCurve2D.Double(p1.x, p1.y, c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
		}

		@Override
		public void append(Path2D.Double path)
		{
			// The path's current point is assumed to be p1 already, because curveTo starts from
			// it.
			path.curveTo(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
		}
	}

	public class Quadratic extends Cubic implements Spline2D, Serializable
	{
		static final long serialVersionUID = 1L;

		public Quadratic(Point2d p1, Point2d c, Point2d p2)
		{
			// The single control point fills both cubic slots, so c1 and c2 refer to the same
			// object. The overridden calcParams reads only c1.
			super(p1, c, c, p2);
		}

		// A quadratic Bezier has no cubic term
		@Override
		protected void calcParams()
		{
			// A zero cubic term lets the inherited get(), getTangent() and closest-point formulas
			// evaluate the quadratic unchanged.
			ax = ay = 0.0;
			// P(t) = P0(1-t)^2 + 2 * P1 * t(1 - t) + P2*t^2
			// xA2 = P2x - 2*P1x + P0x
			// xA1 = 2*P1x - 2*P0x
			// xA0 = P0x
			bx = p2.x - 2 * c1.x + p1.x;
			by = p2.y - 2 * c1.y + p1.y;
			cx = 2 * c1.x - 2 * p1.x;
			cy = 2 * c1.y - 2 * p1.y;
			dx = p1.x;
			dy = p1.y;
		}

		@Override
		public IParametric2D reverse()
		{
			return new Quadratic(p2, c1, p1);
		}

		@Override
		public IParametric2D subsegment(double t1, double t2)
		{
			QuadCurve2D curve;
			if (t2 < t1)
			{
				curve = (QuadCurve2D)((Quadratic) reverse()).toShape();
				double temp = t1;
				t1 = 1.0 - t2;
				t2 = 1.0 - temp;
			}
			else 
			{ 
				curve = (QuadCurve2D)toShape(); 
			}

			curve = ShapeUtil.subcurve(curve, t1, t2);

			return new Quadratic(
				new Point2d(curve.getX1(), curve.getY1()),
				new Point2d(curve.getCtrlX(), curve.getCtrlY()),
				new Point2d(curve.getX2(), curve.getY2()));
		}

		@Override
		public Shape toShape()
		{
			return new QuadCurve2D.Double(p1.x, p1.y, c1.x, c1.y, p2.x, p2.y);
		}

		@Override
		public void append(Path2D.Double path)
		{
			path.quadTo(c1.x, c1.y, p2.x, p2.y);
		}
	}
}
