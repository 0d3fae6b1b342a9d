package eltabex.legacy_2012_1.domain.ramp;

import java.io.Serializable;

/**
 * The independent variable of a {@link Ramp}: what its t values stand for.
 */
public interface IRampInput extends Serializable {

	/** Returns the name of this input as it is presented to the user. */
	public String getName();

	/** Returns the unit type of the t values. */
	public int getUnitType();

	/** Returns the name of the FDS RAMP field that holds the t values, e.g. "T" or "X". */
	public String getTVar();
}
