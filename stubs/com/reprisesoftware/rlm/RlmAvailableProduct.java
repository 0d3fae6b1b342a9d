// Stand-in for the license server's client library (not available): license client stand-in that always refuses.
// One product listed by a license server; the stand-in lists none, so no instance is ever made.
package com.reprisesoftware.rlm;

public class RlmAvailableProduct
{
	private final int d_count;
	private final int d_inUse;

	RlmAvailableProduct(int count, int inUse)
	{
		d_count = count;
		d_inUse = inUse;
	}

	/** License count of the product, 0 for uncounted. */
	public int getCount()
	{
		return d_count;
	}

	public int getCurrentInUse()
	{
		return d_inUse;
	}
}
