// Stand-in for the maker's thunderheadeng library (not available): locale-aware formatting and parsing of numbers and unit values for display.
package thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.StringTokenizer;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class Global {
	/**
	 * Number of significant digits shown when formatting numbers. Distinct numbers can look
	 * identical once rounded, so comparisons can't go by printed values.
	 */
	public static final int NUM_DISPLAY_SIG_DIGS = 6;

	/**
	 * Formats a number with up to NUM_DISPLAY_SIG_DIGS significant digits: plain notation from
	 * 1e-3 to 1e4 (and for zero), scientific notation otherwise, trailing zeros dropped.
	 */
	public static String format(double n) {
		return format(n, NUM_DISPLAY_SIG_DIGS);
	}

	private static String format(double n, int maxPrecision) {
		if (Double.isNaN(n) || Double.isInfinite(n))
			return Double.toString(n);
		double abs = Math.abs(n);
		if (n == 0 || (abs >= 1e-3 && abs < 1e4)) {
			// Tries widths up to 13 and takes the narrowest one that gives maxPrecision digits.
			int start = maxPrecision + 1 + (n < 0 ? 1 : 0);
			for (int m = start; m < 14; m++) {
				if (1 + getSigDigitsFloat(n, m) >= maxPrecision)
					return formatFloat(n, m).trim();
			}
		}
		else {
			for (int m = maxPrecision; m < 14; m++) {
				if (1 + getSigDigitsSci(n, m) >= maxPrecision)
					return formatSci(n, m).trim();
			}
		}
		return NumberFormat.getInstance().format(n);
	}

	public static String format(UnitDouble val) {
		return format(val.getValueNoUnit(), val.getUnit());
	}

	public static String format(double val, Unit<?> unit) {
		return format(val) + " " + unit;
	}

	/**
	 * Formats a number for graph labels, with fewer digits than format(double); the pattern is
	 * chosen by magnitude.
	 */
	public static String formatGraph(double number) {
		DecimalFormat df = new DecimalFormat();
		double abs = Math.abs(number);
		if (abs == 0)
			df.applyPattern("##0.0");
		else if (abs < 9999 && abs >= 100)
			df.applyPattern("###0.0");
		else if (abs < 100 && abs >= 1)
			df.applyPattern("#0.00");
		else if (abs < 1 && abs > 0.099)
			df.applyPattern("#.000");
		else
			df.applyPattern("0.0##E00");
		return df.format(number);
	}

	/**
	 * Parse a string as a double with the default locale's format, accepting a leading "+",
	 * "e" for the exponent and "E+". The whole string must be consumed.
	 * @throws ParseException If the entire string cannot be parsed as a double.
	 */
	public static double parseDouble(String origText) throws ParseException {
		NumberFormat nf = NumberFormat.getInstance();
		ParsePosition pos = new ParsePosition(0);

		String text = origText.toUpperCase();
		if (text.startsWith("+") && text.length() > 1)
			text = text.substring(1);
		// The number format does not accept a plus sign after the exponent marker.
		int badExp = text.indexOf("E+");
		if (badExp > 0 && text.length() > badExp + 1)
			text = text.substring(0, badExp) + "E" + text.substring(badExp + 2);

		Number num = nf.parse(text, pos);
		if (num == null || pos.getIndex() != text.length())
			throw new ParseException(String.format("Unparseable number: %s", origText), pos.getIndex());
		return num.doubleValue();
	}

	/**
	 * Parse a string "value [unit]" as a UnitDouble. Without a unit the value takes defUnit (or
	 * no unit if defUnit is null); a unit not compatible with defUnit is an error.
	 * @return the value, or null for an empty string
	 * @throws ParseException If the string cannot be parsed as a UnitDouble
	 */
	public static UnitDouble parseUnitDouble(String value, Unit<?> defUnit) throws ParseException {
		StringTokenizer tok = new StringTokenizer(value, " ");
		int numToks = tok.countTokens();
		if (numToks == 0)
			return null;
		if (numToks == 1)
			return new UnitDouble(parseDouble(tok.nextToken()), defUnit != null ? defUnit : Unit.ONE);

		double val = parseDouble(tok.nextToken());
		String unitName = tok.nextToken();
		Unit<?> u;
		try {
			u = Unit.valueOf(unitName);
		} catch (RuntimeException e) {
			throw new ParseException(String.format("Unrecognized unit: %s", unitName), 0);
		}
		if (defUnit != null && !UnitDouble.areCompatible(u, defUnit))
			throw new ParseException(String.format("Invalid unit: \"%1$s\" is incompatible with \"%2$s\".", unitName, defUnit), 0);
		return new UnitDouble(val, u);
	}

	// --- fixed-width number formatting ---------------------------------------

	/** The exponent of n in scientific form, e.g. -2 for 0.05. */
	private static int getSciExp(double n) {
		if (n == 0)
			return 0;
		double sciExp = Math.log10(Math.abs(n));
		int iSciExp = (int) sciExp;
		if (sciExp < iSciExp)
			iSciExp--;
		return iSciExp;
	}

	/** Characters of the integer part plus one for a minus sign, at least 1. */
	private static int chars(double n) {
		int chars = Math.max((int) Math.log10(Math.abs(n)) + 1, 1);
		if (n < 0)
			chars++;
		return chars;
	}

	/** Significant digits that fit in the given width in plain notation (0 if it cannot). */
	private static int getSigDigitsFloat(double n, int width) {
		// One character is reserved for the decimal separator and one more for a minus sign.
		int availableDigits = width - 1 - (n < 0 ? 1 : 0);
		int maxExp = availableDigits - 2;
		int minExp = -availableDigits + 1;

		int expMsd = getSciExp(n);
		if (expMsd < minExp || maxExp < expMsd)
			return 0;
		int expLsd = Math.max(minExp, expMsd - (availableDigits - 1));
		int precision = availableDigits - Math.max(0, expMsd + 1);
		// Rounding can add a digit, e.g. 9.99 to precision 1 becomes 10.0.
		if (expandsWhenRounded(n, precision)) {
			expMsd++;
			if (maxExp < expMsd)
				return 0;
		}
		return expMsd - expLsd;
	}

	/** Significant digits that fit in the given width in scientific notation. */
	private static int getSigDigitsSci(double n, int width) {
		int digitsReq = 2 + chars(getSciExp(n)) + (n < 0 ? 1 : 0);
		return width - digitsReq - 1;
	}

	private static boolean expandsWhenRounded(double n, int precision) {
		double shift = Math.pow(10, precision);
		long rounded = Math.round(n * shift);
		return getSciExp(n) < getSciExp(rounded / shift);
	}

	private static char decimalSeparator() {
		return DecimalFormatSymbols.getInstance().getDecimalSeparator();
	}

	private static DecimalFormat getFloatFormat(int precision) {
		StringBuilder pattern = new StringBuilder("0.");
		for (int m = 0; m < precision; m++)
			pattern.append('0');
		return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance());
	}

	private static String formatFloat(double n, int w) {
		if (n == 0)
			n = 0; // no negative zero
		int precision = Math.max(0, w - chars(n) - 1);
		// If rounding carries into a new integer digit, one fraction digit is given up.
		if (expandsWhenRounded(n, precision))
			precision--;
		if (precision < 1)
			return "0" + decimalSeparator() + "0";
		return dropTrailingZeros(getFloatFormat(precision).format(n));
	}

	private static String formatSci(double n, int w) {
		if (n == 0)
			n = 0;
		int sciExpPart = getSciExp(n);
		int digitsReq = 2 + chars(sciExpPart) + (n < 0 ? 1 : 0);
		double sciFloatPart = n / Math.pow(10, sciExpPart);
		int fractionDigits = w - digitsReq - 1;
		// If the mantissa rounds to 10 the exponent is raised, e.g. 9.9996 shown as 1.000E1.
		if (expandsWhenRounded(sciFloatPart, fractionDigits)) {
			sciExpPart++;
			digitsReq = 2 + chars(sciExpPart) + (n < 0 ? 1 : 0);
			sciFloatPart = n / Math.pow(10, sciExpPart);
			fractionDigits = w - digitsReq - 1;
		}
		return dropTrailingZeros(getFloatFormat(Math.max(1, fractionDigits)).format(sciFloatPart)) + "E" + sciExpPart;
	}

	/** Drops trailing zeros of the fraction, keeping at least one fraction digit: "1.2500" gives "1.25". */
	private static String dropTrailingZeros(String str) {
		int sep = str.indexOf(decimalSeparator());
		if (sep == -1)
			return str;
		int end = str.length();
		while (end > sep + 2 && str.charAt(end - 1) == '0')
			end--;
		return str.substring(0, end);
	}
}
