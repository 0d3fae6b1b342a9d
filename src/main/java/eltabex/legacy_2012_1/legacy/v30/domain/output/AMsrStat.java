/*
 * Holds a named measurement quantity and a set of integer stats that subclasses read when
 * converting to newer output objects.
 */
package eltabex.legacy_2012_1.legacy.v30.domain.output;

import java.util.Collections;
import java.util.Set;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

public abstract class AMsrStat extends NamedPyroObject
{
	static final long serialVersionUID = 1L;
	
	private IQuantity d_msr;
	private Set<Integer> d_stats;
	
	public IQuantity getMeasurement()
	{
		return d_msr;
	}

	public Set<Integer> getStats()
	{
		// This is a read-only view, so callers cannot change the stored set through it.
		return Collections.unmodifiableSet(d_stats);
	}
}
