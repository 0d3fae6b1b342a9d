// Stand-in for the JScience 2 units API (org.jscience.physics.units), not served by any registry:
// converts values between two units, y = (p * x + q) / r, kept as exact fractions where possible.
package org.jscience.physics.units;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Affine conversion between the values of two units. Exact factors and offsets (0.3048, 5/9,
 * 273.15 ...) are kept as integers p, q, r so that chains such as °F to °C add no rounding; a
 * factor that is not rational (π/180, a square root) falls back to doubles.
 */
public final class Converter implements Serializable
{
	private static final long serialVersionUID = 1L;

	static final Converter IDENTITY = new Converter(BigInteger.ONE, BigInteger.ZERO, BigInteger.ONE);

	// exact form, null for a converter held in doubles only
	private final BigInteger d_p, d_q, d_r;
	// y = (d_pd * x + d_qd) / d_rd
	private final double d_pd, d_qd, d_rd;

	private Converter(BigInteger p, BigInteger q, BigInteger r)
	{
		if (r.signum() < 0) {
			p = p.negate(); q = q.negate(); r = r.negate();
		}
		BigInteger g = p.gcd(q).gcd(r);
		if (g.signum() != 0 && !g.equals(BigInteger.ONE)) {
			p = p.divide(g); q = q.divide(g); r = r.divide(g);
		}
		d_p = p; d_q = q; d_r = r;
		d_pd = p.doubleValue(); d_qd = q.doubleValue(); d_rd = r.doubleValue();
	}

	private Converter(double scale, double offset)
	{
		d_p = d_q = d_r = null;
		d_pd = scale; d_qd = offset; d_rd = 1.0;
	}

	/** Multiplies by num/den. */
	static Converter ratio(long num, long den)
	{
		return new Converter(BigInteger.valueOf(num), BigInteger.ZERO, BigInteger.valueOf(den));
	}

	/** Multiplies by an exact decimal factor such as "0.3048". */
	static Converter scale(String decimal)
	{
		BigDecimal d = new BigDecimal(decimal);
		return d.scale() > 0 ? new Converter(d.unscaledValue(), BigInteger.ZERO, BigInteger.TEN.pow(d.scale()))
				: new Converter(d.toBigIntegerExact(), BigInteger.ZERO, BigInteger.ONE);
	}

	/** Multiplies by a factor that has no exact fraction (π/180). */
	static Converter scale(double factor)
	{
		return new Converter(factor, 0.0);
	}

	/** Adds an exact decimal offset such as "273.15". */
	static Converter offset(String decimal)
	{
		BigDecimal d = new BigDecimal(decimal);
		BigInteger r = d.scale() > 0 ? BigInteger.TEN.pow(d.scale()) : BigInteger.ONE;
		BigInteger q = d.scale() > 0 ? d.unscaledValue() : d.toBigIntegerExact();
		return new Converter(r, q, r);
	}

	/**
	 * Converts a value.
	 * @param x value in the source unit
	 * @return the value in the target unit
	 */
	public double convert(double x)
	{
		return (d_pd * x + d_qd) / d_rd;
	}

	boolean isExact() { return d_p != null; }

	boolean isIdentity() { return equals(IDENTITY); }

	/** @return this converter without its offset */
	Converter linear()
	{
		if (d_qd == 0.0) return this;
		return isExact() ? new Converter(d_p, BigInteger.ZERO, d_r) : new Converter(d_pd, 0.0);
	}

	/** @return the converter applying this one and then next */
	Converter then(Converter next)
	{
		if (isExact() && next.isExact())
			return new Converter(next.d_p.multiply(d_p), next.d_p.multiply(d_q).add(next.d_q.multiply(d_r)),
					next.d_r.multiply(d_r));
		double s1 = d_pd / d_rd, o1 = d_qd / d_rd, s2 = next.d_pd / next.d_rd, o2 = next.d_qd / next.d_rd;
		return new Converter(s2 * s1, s2 * o1 + o2);
	}

	Converter inverse()
	{
		if (isExact())
			return new Converter(d_r, d_q.negate(), d_p);
		return new Converter(1.0 / d_pd, -d_qd / d_pd);
	}

	/** The factor of a linear converter raised to pow/root. */
	Converter pow(int pow, int root)
	{
		if (isExact()) {
			BigInteger p = d_p, r = d_r;
			if (pow < 0) {
				p = d_r; r = d_p; pow = -pow;
			}
			p = p.pow(pow); r = r.pow(pow);
			BigInteger pr = root(p, root), rr = root(r, root);
			if (pr != null && rr != null)
				return new Converter(pr, BigInteger.ZERO, rr);
			return new Converter(Math.pow(p.doubleValue() / r.doubleValue(), 1.0 / root), 0.0);
		}
		return new Converter(Math.pow(d_pd, (double) pow / root), 0.0);
	}

	/** The exact root of a non-negative integer, or null if it has none. */
	private static BigInteger root(BigInteger v, int n)
	{
		if (n == 1) return v;
		if (v.signum() < 0) return null;
		BigInteger guess = BigInteger.valueOf(Math.round(Math.pow(v.doubleValue(), 1.0 / n)));
		if (n == 2) guess = v.sqrt();
		return guess.pow(n).equals(v) ? guess : null;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof Converter)) return false;
		Converter c = (Converter) obj;
		if (isExact() != c.isExact()) return false;
		if (isExact()) return d_p.equals(c.d_p) && d_q.equals(c.d_q) && d_r.equals(c.d_r);
		return d_pd == c.d_pd && d_qd == c.d_qd;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(d_pd / d_rd) * 31 + Double.hashCode(d_qd / d_rd);
	}

	@Override
	public String toString()
	{
		double s = d_pd / d_rd, o = d_qd / d_rd;
		return (s != 1.0 ? "*" + s : "") + (o != 0.0 ? (o > 0 ? "+" : "") + o : "");
	}
}
