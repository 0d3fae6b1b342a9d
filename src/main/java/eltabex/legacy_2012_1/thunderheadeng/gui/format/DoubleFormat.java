/*
 * Formats and parses Double values with Global's number routines, after AFormat's alias table has
 * been checked, so empty text maps to null.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.format;

import java.text.ParseException;

import eltabex.legacy_2012_1.thunderheadeng.util.Global;

public class DoubleFormat extends AFormat<Double> {
	private static final long serialVersionUID = 5593640642175619494L;

	@Override
	protected Double parse(String s) throws ParseException {
		return Global.parseDouble(s);
	}

	@Override
	protected String toString(Double val) {
		return Global.format(val.doubleValue());
	}
}
