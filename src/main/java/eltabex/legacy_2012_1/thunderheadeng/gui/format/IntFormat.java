package eltabex.legacy_2012_1.thunderheadeng.gui.format;

import java.text.ParseException;

/**
 * Formats and parses whole numbers.
 */
public class IntFormat extends AFormat<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	protected Integer parse(String s) throws ParseException {
		try {
			// Integer.valueOf takes an optional sign but no spaces, decimals or group separators.
			// Values outside the int range also fail.
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a whole number: " + s, 0);
		}
	}

	@Override
	protected String toString(Integer val) {
		return val.toString();
	}
}
