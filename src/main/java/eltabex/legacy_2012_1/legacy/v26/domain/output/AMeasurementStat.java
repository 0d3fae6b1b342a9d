package eltabex.legacy_2012_1.legacy.v26.domain.output;

import java.util.Collections;
import java.util.Set;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.output.AMsrStat;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

/**
 * Statistic as saved before file version 27, when the statistic classes were renamed.
 */
public abstract class AMeasurementStat extends NamedPyroObject
{
	/**
	 * Must stay 1L so statistics saved before version 27 can still be read.
	 */
	static final long serialVersionUID = 1L;

	private IQuantity d_msr;
	private Set<Integer> d_stats;

	public IQuantity getMeasurement()
	{
		return d_msr;
	}

	public Set<Integer> getStats()
	{
		// Read-only view of the saved set; a null set makes this throw NullPointerException.
		return Collections.unmodifiableSet(d_stats);
	}

	/** Builds the current statistic from this one. */
	public abstract AMsrStat convert();
}
