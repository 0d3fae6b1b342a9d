// Stand-in for the JScience 2 units API (org.jscience.physics.units), not served by any registry:
// a unit of measure (base, alternate, scaled/offset or product unit) with conversion and parsing.
package org.jscience.physics.units;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * A unit of measure. A unit is one of
 * <ul>
 * <li>a base unit (m, kg, s, K, mol),</li>
 * <li>an alternate unit: a system unit of its own with the dimension of another one (N, J, rad,
 * "kg/kg" ...),</li>
 * <li>a transformed unit: another unit scaled and/or offset (ft, °F, kJ ...),</li>
 * <li>a product of the above raised to rational powers (m/s, kg/m³, (m·s)^(1/2)).</li>
 * </ul>
 * Units are unique: building the same unit twice gives the same instance (also after
 * deserialization), so units may be compared with ==. equals/hashCode compare the structure and
 * ignore display labels.
 */
public class Unit<Q> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final int BASE = 0, ALTERNATE = 1, TRANSFORMED = 2, PRODUCT = 3;

	/** Every unit built so far, by structure and label. */
	private static final Map<Key, Unit<?>> s_pool = new HashMap<>();
	/** Symbols of base, alternate and transformed units, for valueOf; SI/NonSI constants win. */
	private static final Map<String, Unit<?>> s_symbols = new HashMap<>();
	/** Labels of product units (psi, 1/m ...), for valueOf when the generic parse fails. */
	private static final Map<String, Unit<?>> s_labels = new HashMap<>();

	/** The dimensionless unit; prints as an empty string. */
	public static final Unit<?> ONE = intern(new Unit<>(PRODUCT, null, null, null, new Unit<?>[0], new int[0], new int[0], null));

	private final int d_kind;
	/** Symbol of a base or alternate unit. */
	private final String d_symbol;
	/** Parent of an alternate or transformed unit. */
	private final Unit<?> d_parent;
	/** Converter from a transformed unit to its parent. */
	private final Converter d_toParent;
	/** Elements of a product unit with their exponents pows[i]/roots[i]. */
	private final Unit<?>[] d_units;
	private final int[] d_pows, d_roots;
	/** Display label, not part of equals. */
	private final String d_label;

	private transient int d_hash;
	private transient Map<String, Frac> d_dim;

	private Unit(int kind, String symbol, Unit<?> parent, Converter toParent, Unit<?>[] units, int[] pows, int[] roots, String label)
	{
		d_kind = kind;
		d_symbol = symbol;
		d_parent = parent;
		d_toParent = toParent;
		d_units = units;
		d_pows = pows;
		d_roots = roots;
		d_label = label;
	}

	//--------------------------------------------------------------------------------------------
	// building units
	//--------------------------------------------------------------------------------------------

	/** A new base unit (one dimension of its own). */
	static Unit<?> base(String symbol)
	{
		return intern(new Unit<>(BASE, symbol, null, null, null, null, null, null));
	}

	/** Makes a unit of SI or NonSI the one valueOf gives for its symbol. */
	static synchronized <U extends Unit<?>> U standard(U unit)
	{
		s_symbols.put(unit.toString(), unit);
		return unit;
	}

	/**
	 * @param toThis converter from values of the new unit to values of this unit
	 * @param label symbol of the new unit
	 * @return the unit whose values convert to this unit with toThis
	 */
	Unit<Q> transform(Converter toThis, String label)
	{
		if (d_kind == TRANSFORMED)
			return d_parent.<Q>cast().transform(toThis.then(d_toParent), label);
		if (toThis.isIdentity())
			return Objects.equals(label, toString()) ? this : label(label);
		return intern(new Unit<>(TRANSFORMED, null, this, toThis, null, null, null, label));
	}

	/**
	 * @param that unit to multiply with
	 * @return the product of this unit and that
	 */
	public Unit<?> multiply(Unit<?> that)
	{
		return product(this, 1, 1, that, 1, 1);
	}

	/**
	 * @param that unit to divide by
	 * @return the quotient of this unit and that
	 */
	public Unit<?> divide(Unit<?> that)
	{
		return product(this, 1, 1, that, -1, 1);
	}

	/**
	 * @param n exponent
	 * @return this unit raised to n
	 */
	public Unit<?> pow(int n)
	{
		return product(this, n, 1, ONE, 1, 1);
	}

	/**
	 * @param n order of the root, greater than 0
	 * @return the n-th root of this unit
	 */
	public Unit<?> root(int n)
	{
		if (n <= 0) throw new ArithmeticException("Root order " + n);
		return product(this, 1, n, ONE, 1, 1);
	}

	/**
	 * A system unit of its own with the dimension of this system unit, shown with the given
	 * symbol; for example Unit.ONE.alternate("kg/kg").
	 * @param symbol symbol of the new unit
	 * @return the alternate unit
	 */
	public Unit<?> alternate(String symbol)
	{
		if (!equals(getSystemUnit()))
			throw new UnsupportedOperationException(this + " is not a system unit");
		return intern(new Unit<>(ALTERNATE, symbol, this, null, null, null, null, null));
	}

	/**
	 * @param label text to show for this unit
	 * @return a unit equal to this one that prints as label (and is parsed from it)
	 */
	public Unit<Q> label(String label)
	{
		return intern(new Unit<>(d_kind, d_symbol, d_parent, d_toParent, d_units, d_pows, d_roots, label));
	}

	/**
	 * Same as label: the alias is shown for this unit and parsed back to it.
	 * @param alias text to show for this unit
	 * @return a unit equal to this one that prints as alias
	 */
	public Unit<Q> alias(String alias)
	{
		return label(alias);
	}

	/** Product of u1^(p1/r1) and u2^(p2/r2). */
	private static Unit<?> product(Unit<?> u1, int p1, int r1, Unit<?> u2, int p2, int r2)
	{
		Map<Unit<?>, Frac> elems = new LinkedHashMap<>();
		u1.addElements(elems, Frac.of(p1, r1));
		u2.addElements(elems, Frac.of(p2, r2));
		elems.values().removeIf(f -> f.num == 0);
		if (elems.isEmpty()) return ONE;
		if (elems.size() == 1) {
			Map.Entry<Unit<?>, Frac> e = elems.entrySet().iterator().next();
			if (e.getValue().equals(Frac.ONE)) return e.getKey();
		}
		Unit<?>[] units = new Unit<?>[elems.size()];
		int[] pows = new int[units.length], roots = new int[units.length];
		int i = 0;
		for (Map.Entry<Unit<?>, Frac> e : elems.entrySet()) {
			units[i] = e.getKey();
			pows[i] = (int) e.getValue().num;
			roots[i++] = (int) e.getValue().den;
		}
		return intern(new Unit<>(PRODUCT, null, null, null, units, pows, roots, null));
	}

	private void addElements(Map<Unit<?>, Frac> elems, Frac exp)
	{
		if (d_kind != PRODUCT) {
			elems.merge(this, exp, Frac::add);
			return;
		}
		for (int i = 0; i < d_units.length; i++)
			elems.merge(d_units[i], Frac.of(d_pows[i], d_roots[i]).mul(exp), Frac::add);
	}

	//--------------------------------------------------------------------------------------------
	// conversion
	//--------------------------------------------------------------------------------------------

	/**
	 * @param that other unit
	 * @return true if both units have the same dimension, so values convert between them
	 */
	public boolean isCompatible(Unit<?> that)
	{
		return that != null && dimension().equals(that.dimension());
	}

	/**
	 * @return the system unit this unit converts through: METER for FOOT, KELVIN for CELSIUS,
	 *         JOULE/KILOGRAM for kJ/kg; a base or alternate unit is its own system unit
	 */
	@SuppressWarnings("unchecked")
	public Unit<Q> getSystemUnit()
	{
		switch (d_kind) {
			case TRANSFORMED:
				return (Unit<Q>) d_parent.getSystemUnit();
			case PRODUCT:
				Unit<?> u = ONE;
				for (int i = 0; i < d_units.length; i++)
					u = product(u, 1, 1, d_units[i].getSystemUnit(), d_pows[i], d_roots[i]);
				return (Unit<Q>) u;
			default:
				return this;
		}
	}

	/**
	 * @param that unit to convert to
	 * @return the converter from values in this unit to values in that unit
	 * @throws ConversionException if the units are not compatible
	 */
	public Converter getConverterTo(Unit<?> that) throws ConversionException
	{
		if (equals(that)) return Converter.IDENTITY;
		if (!isCompatible(that))
			throw new ConversionException(this + " is not compatible with " + that);
		return toBase().then(that.toBase().inverse());
	}

	/** Converter to the product of base units of the same dimension. */
	private Converter toBase()
	{
		switch (d_kind) {
			case ALTERNATE:
				return d_parent.toBase();
			case TRANSFORMED:
				return d_toParent.then(d_parent.toBase());
			case PRODUCT:
				Converter c = Converter.IDENTITY;
				for (int i = 0; i < d_units.length; i++) {
					// inside a product an offset unit stands for a difference (°C/m as K/m)
					c = c.then(d_units[i].toBase().linear().pow(d_pows[i], d_roots[i]));
				}
				return c;
			default:
				return Converter.IDENTITY;
		}
	}

	/** Exponents of the base units, by base symbol. */
	private Map<String, Frac> dimension()
	{
		if (d_dim == null) {
			Map<String, Frac> dim = new TreeMap<>();
			switch (d_kind) {
				case BASE:
					dim.put(d_symbol, Frac.ONE);
					break;
				case PRODUCT:
					for (int i = 0; i < d_units.length; i++) {
						Frac exp = Frac.of(d_pows[i], d_roots[i]);
						d_units[i].dimension().forEach((k, v) -> dim.merge(k, v.mul(exp), Frac::add));
					}
					dim.values().removeIf(f -> f.num == 0);
					break;
				default:
					dim.putAll(d_parent.dimension());
			}
			d_dim = dim;
		}
		return d_dim;
	}

	//--------------------------------------------------------------------------------------------
	// instances, parsing and formatting
	//--------------------------------------------------------------------------------------------

	/**
	 * @return a snapshot of all units built so far
	 */
	public static Set<Unit<?>> getInstances()
	{
		loadStandard();
		synchronized (Unit.class) {
			return Set.copyOf(s_pool.values());
		}
	}

	/**
	 * Parses a unit in the form toString writes: symbols (m, kg, °C, ft, kJ ...) joined by · or *
	 * and /, powers as ² ³ or ^n or ^(p/q), parentheses; also labels and alternate symbols
	 * ("kg/kg", "psi"). The empty string is Unit.ONE.
	 * @param text unit text
	 * @return the unit
	 * @throws IllegalArgumentException if the text is not a known unit
	 */
	public static Unit<?> valueOf(CharSequence text)
	{
		loadStandard();
		String s = text.toString().trim();
		synchronized (Unit.class) {
			Unit<?> u = s_symbols.get(s);
			if (u != null) return u;
		}
		try {
			Unit<?> u = new Parser(s).parse();
			synchronized (Unit.class) {
				// a labelled unit ("1/m") is given back as itself
				Unit<?> l = s_labels.get(s);
				return u.equals(l) ? l : u;
			}
		} catch (IllegalArgumentException e) {
			synchronized (Unit.class) {
				Unit<?> u = s_labels.get(s);
				if (u != null) return u;
			}
			throw e;
		}
	}

	/** Makes sure the SI and NonSI symbols are known. */
	private static void loadStandard()
	{
		Objects.requireNonNull(SI.METER);
		Objects.requireNonNull(NonSI.FOOT);
	}

	private static synchronized Unit<?> symbol(String s)
	{
		return s_symbols.get(s);
	}

	@Override
	public String toString()
	{
		if (d_label != null) return d_label;
		switch (d_kind) {
			case BASE:
			case ALTERNATE:
				return d_symbol;
			case TRANSFORMED:
				return d_parent + d_toParent.toString();
			default:
				StringBuilder num = new StringBuilder(), den = new StringBuilder();
				int nden = 0;
				for (int i = 0; i < d_units.length; i++) {
					StringBuilder sb = d_pows[i] > 0 ? num : den;
					if (d_pows[i] < 0) nden++;
					if (sb.length() > 0) sb.append('·');
					sb.append(d_units[i]).append(exponent(Math.abs(d_pows[i]), d_roots[i]));
				}
				if (den.length() == 0) return num.toString();
				return (num.length() == 0 ? "1" : num) + "/" + (nden > 1 ? "(" + den + ")" : den);
		}
	}

	private static String exponent(int pow, int root)
	{
		if (root != 1) return "^(" + pow + "/" + root + ")";
		switch (pow) {
			case 1: return "";
			case 2: return "²";
			case 3: return "³";
			default: return "^" + pow;
		}
	}

	//--------------------------------------------------------------------------------------------
	// identity
	//--------------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private static synchronized <U extends Unit<?>> U intern(U unit)
	{
		Key key = new Key(unit);
		Unit<?> u = s_pool.get(key);
		if (u != null) return (U) u;
		s_pool.put(key, unit);
		Unit<?> v = unit;
		if (v.d_kind != PRODUCT)
			s_symbols.putIfAbsent(v.toString(), v);
		else if (v.d_label != null)
			s_labels.putIfAbsent(v.d_label, v);
		return unit;
	}

	/** Keeps units unique after deserialization. */
	protected Object readResolve() throws ObjectStreamException
	{
		return intern(this);
	}

	@SuppressWarnings("unchecked")
	private <T> Unit<T> cast()
	{
		return (Unit<T>) this;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof Unit)) return false;
		Unit<?> u = (Unit<?>) obj;
		if (d_kind != u.d_kind || hashCode() != u.hashCode()) return false;
		switch (d_kind) {
			case BASE:
				return d_symbol.equals(u.d_symbol);
			case ALTERNATE:
				return d_symbol.equals(u.d_symbol) && d_parent.equals(u.d_parent);
			case TRANSFORMED:
				return d_parent.equals(u.d_parent) && d_toParent.equals(u.d_toParent);
			default:
				if (d_units.length != u.d_units.length) return false;
				outer:
				for (int i = 0; i < d_units.length; i++) {
					for (int j = 0; j < u.d_units.length; j++)
						if (d_units[i].equals(u.d_units[j])) {
							if (d_pows[i] != u.d_pows[j] || d_roots[i] != u.d_roots[j]) return false;
							continue outer;
						}
					return false;
				}
				return true;
		}
	}

	@Override
	public int hashCode()
	{
		if (d_hash == 0) {
			int h;
			switch (d_kind) {
				case BASE:
					h = d_symbol.hashCode();
					break;
				case ALTERNATE:
					h = d_symbol.hashCode() * 31 + d_parent.hashCode();
					break;
				case TRANSFORMED:
					h = d_parent.hashCode() * 31 + d_toParent.hashCode();
					break;
				default:
					h = 17;
					for (int i = 0; i < d_units.length; i++)
						h += d_units[i].hashCode() * 31 + d_pows[i] * 7 + d_roots[i];
			}
			d_hash = h == 0 ? 1 : h;
		}
		return d_hash;
	}

	/** Pool key: structure and label. */
	private static final class Key
	{
		final Unit<?> u;

		Key(Unit<?> u) { this.u = u; }

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Key && u.equals(((Key) o).u) && Objects.equals(u.d_label, ((Key) o).u.d_label);
		}

		@Override
		public int hashCode() { return u.hashCode(); }
	}

	/** A reduced fraction num/den with den > 0. */
	private record Frac(long num, long den)
	{
		static final Frac ONE = new Frac(1, 1);

		static Frac of(long num, long den)
		{
			if (den < 0) { num = -num; den = -den; }
			long g = gcd(Math.abs(num), den);
			return g > 1 ? new Frac(num / g, den / g) : new Frac(num, den);
		}

		private static long gcd(long a, long b) { return b == 0 ? a : gcd(b, a % b); }

		Frac add(Frac f) { return of(num * f.den + f.num * den, den * f.den); }

		Frac mul(Frac f) { return of(num * f.num, den * f.den); }
	}

	/** Reads the unit text that toString writes. */
	private static final class Parser
	{
		private static final String SUPERSCRIPTS = "⁰¹²³⁴⁵⁶⁷⁸⁹";
		private static final String OPERATORS = "·*/^() ";
		private final String d_text;
		private int d_pos;

		Parser(String text) { d_text = text; }

		Unit<?> parse()
		{
			if (d_text.isEmpty()) return ONE;
			Unit<?> u = product();
			if (d_pos < d_text.length()) throw error();
			return u;
		}

		private Unit<?> product()
		{
			Unit<?> u = factor();
			while (d_pos < d_text.length()) {
				char c = d_text.charAt(d_pos);
				if (c == '·' || c == '*') {
					d_pos++;
					u = u.multiply(factor());
				} else if (c == '/') {
					d_pos++;
					u = u.divide(factor());
				} else {
					break;
				}
			}
			return u;
		}

		private Unit<?> factor()
		{
			Unit<?> u;
			if (peek() == '(') {
				d_pos++;
				u = product();
				expect(')');
			} else {
				u = atom();
			}
			if (peek() == '^') {
				d_pos++;
				if (peek() == '(') {
					d_pos++;
					int pow = integer();
					int root = 1;
					if (peek() == '/') {
						d_pos++;
						root = integer();
					}
					expect(')');
					return Unit.product(u, pow, root, ONE, 1, 1);
				}
				return u.pow(integer());
			}
			boolean neg = false;
			int pow = 0, digits = 0;
			for (; d_pos < d_text.length(); d_pos++) {
				char c = d_text.charAt(d_pos);
				if (c == '⁻') neg = true;
				else if (SUPERSCRIPTS.indexOf(c) >= 0) { pow = pow * 10 + SUPERSCRIPTS.indexOf(c); digits++; }
				else break;
			}
			return digits == 0 ? u : u.pow(neg ? -pow : pow);
		}

		private Unit<?> atom()
		{
			int start = d_pos;
			while (d_pos < d_text.length() && OPERATORS.indexOf(d_text.charAt(d_pos)) < 0
					&& SUPERSCRIPTS.indexOf(d_text.charAt(d_pos)) < 0 && d_text.charAt(d_pos) != '⁻')
				d_pos++;
			String s = d_text.substring(start, d_pos);
			if (s.equals("1")) return ONE;
			Unit<?> u = symbol(s);
			if (u != null) return u;
			if (s.length() > 1) {
				Unit<?> rest = symbol(s.substring(1));
				if (rest != null) {
					switch (s.charAt(0)) {
						case 'k': return SI.KILO(rest);
						case 'c': return SI.CENTI(rest);
						case 'm': return SI.MILLI(rest);
						case 'µ': case 'μ': case 'u': return SI.MICRO(rest);
						default:
					}
				}
			}
			throw error();
		}

		private int integer()
		{
			int start = d_pos;
			if (peek() == '-' || peek() == '+') d_pos++;
			while (d_pos < d_text.length() && Character.isDigit(d_text.charAt(d_pos))) d_pos++;
			try {
				return Integer.parseInt(d_text.substring(start, d_pos));
			} catch (NumberFormatException e) {
				throw error();
			}
		}

		private char peek()
		{
			return d_pos < d_text.length() ? d_text.charAt(d_pos) : 0;
		}

		private void expect(char c)
		{
			if (peek() != c) throw error();
			d_pos++;
		}

		private IllegalArgumentException error()
		{
			return new IllegalArgumentException("Cannot parse unit \"" + d_text + "\" at position " + d_pos);
		}
	}
}
