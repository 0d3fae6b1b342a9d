package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Numeric helpers: rounding and polynomial roots.
 */
public class theMath
{
	/** @return val rounded to the given number of decimals. */
	public static double round(double val, int numDecimals)
	{
		// E.g. round(1.2345, 2): scale 100, 123.45 rounds to 123, giving 1.23. Negative
		// numDecimals rounds to tens: round(1234, -2) gives 1200.
		double scale = Math.pow(10, numDecimals);
		// Math.round rounds halves up, so -2.5 becomes -2.
		return Math.round(val * scale) / scale;
	}

	/** @return val rounded to the nearest multiple of tol. */
	public static double round(double val, double tol)
	{
		// E.g. round(7.3, 0.5): 14.6 rounds to 15, giving 7.5.
		return Math.round(val / tol) * tol;
	}

	/**
	 * The real roots of a*x^3 + b*x^2 + c*x + d = 0, in ascending order (a double root is given
	 * once). Lower order equations are solved when the leading coefficients are 0.
	 */
	public static double[] solveCubic(double a, double b, double c, double d)
	{
		// Exact test: a tiny nonzero a still takes the cubic path.
		if (a == 0)
			return solveQuadratic(b, c, d);

		// x^3 + A x^2 + B x + C, then x = t - A/3 gives t^3 + p t + q
		double A = b / a, B = c / a, C = d / a;
		double shift = A / 3;
		// E.g. x^3 - 6x^2 + 11x - 6: A = -6, shift = -2, p = 11 - 12 = -1, q = -16 + 22 - 6 = 0.
		double p = B - A * A / 3;
		double q = 2 * A * A * A / 27 - A * B / 3 + C;
		double disc = q * q / 4 + p * p * p / 27;

		double[] roots;
		// Near-zero discriminant, relative to q^2, is taken as repeated roots: p near 0 gives a
		// triple root 0, else 2u and the double root -u.
		if (Math.abs(disc) < 1e-14 * Math.max(1, Math.abs(q * q))) {
			if (Math.abs(p) < 1e-14) {
				roots = new double[] { 0 };
			} else {
				double u = Math.cbrt(-q / 2);
				roots = new double[] { 2 * u, -u };
			}
		} else if (disc > 0) {
			double sq = Math.sqrt(disc);
			// cbrt takes negative arguments, unlike pow with 1/3.
			roots = new double[] { Math.cbrt(-q / 2 + sq) + Math.cbrt(-q / 2 - sq) };
		} else {
			// three real roots (trigonometric form)
			double r = 2 * Math.sqrt(-p / 3);
			// Clamped so rounding cannot push acos past [-1, 1] into NaN. Here disc < 0, which
			// forces p < 0, so r is real.
			double phi = Math.acos(Math.max(-1, Math.min(1, 3 * q / (p * r))));
			roots = new double[3];
			for (int k = 0; k < 3; k++)
				roots[k] = r * Math.cos((phi - 2 * Math.PI * k) / 3);
		}
		// Undoes x = t - A/3; in the example above, t = 1, 0, -1 become 3, 2, 1.
		for (int i = 0; i < roots.length; i++)
			roots[i] -= shift;
		// The trigonometric and double-root branches do not give ascending order.
		java.util.Arrays.sort(roots);
		return roots;
	}

	/** The real roots of a*x^2 + b*x + c = 0, in ascending order. */
	private static double[] solveQuadratic(double a, double b, double c)
	{
		if (a == 0) {
			if (b == 0)
				return new double[0];
			return new double[] { -c / b };
		}
		double disc = b * b - 4 * a * c;
		if (disc < 0)
			return new double[0];
		if (disc == 0)
			return new double[] { -b / (2 * a) };
		// the form that avoids cancellation
		double qq = -0.5 * (b + Math.copySign(Math.sqrt(disc), b));
		double r1 = qq / a;
		// Uses the product of the roots, c/a, so the smaller root does not lose digits to
		// cancellation.
		double r2 = c / qq;
		return r1 < r2 ? new double[] { r1, r2 } : new double[] { r2, r1 };
	}
}
