package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.text.ParseException;

import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;

/**
 * Text field holding a double value, optionally limited to a DoubleVR range.
 */
public class guiDoubleField extends guiValueField<Double> {
	/**
	 * Provides a specialized guiField subclass that deals with double values
	 * (and optionally allows the user to further limit the range between a min
	 * and max value).
	 */

	private static final long serialVersionUID = 1097381297100632160L;

	public guiDoubleField() {
		this(0.0);
	}

	/**
	 * Starts at the range's minimum when the range checks one, otherwise at 0.
	 */
	public guiDoubleField(DoubleVR range) {
		// Clamping the minimum makes sure the starting value lies inside the range.
		this((range != null && range.checksMin() ?
				range.clampValue(range.getMinValue()).doubleValue() : 0.0), range);
	}

	public guiDoubleField(final double value) {
		this(value, null);
	}

	public guiDoubleField(final double value, final DoubleVR range) {
		super(value, range);
	}

	protected String format(Double value) {
		return Global.format(value.doubleValue());
	}

	public Double parse(String value) throws ParseException {
		return Global.parseDouble(value);
	}

	/**
	 * Convenience overload taking a primitive double.
	 */
	public void setValue(double value) {
		super.setValue(Double.valueOf(value));
	}

	/**
	 * Checking against this range always passes, since it is unbounded whatever the value.
	 */
	protected DoubleVR getUncheckedRange(Double value) {
		return DoubleVR.unbounded();
	}
}
