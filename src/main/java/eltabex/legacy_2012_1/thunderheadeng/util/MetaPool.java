package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;

/**
 * Shares equal {@link Meta} instances: get returns the pooled instance equal to the given one.
 */
public class MetaPool implements Serializable
{
	static final long serialVersionUID = 1;

	/** Rebuilt empty after reading, since the pooled instances are only weakly held. */
	private transient HashPool<Meta> d_pool;

	/** @return the pooled instance equal to meta (meta itself if there is none yet). */
	public synchronized Meta get(Meta meta)
	{
		// Null after reading, since the field is transient; made here under the lock.
		if (d_pool == null)
			d_pool = new HashPool<Meta>();
		return d_pool.getExisting(meta);
	}
}
