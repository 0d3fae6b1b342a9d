package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import eltabex.legacy_2012_1.thunderheadeng.util.PtrHasher;

/**
 * The hasher-based hash map of streams before version 2; read back, it is turned by
 * {@link #convert()} into a plain map of the same key comparison.
 */
public class theHashMap<K, V> extends eltabex.legacy_2012_1.thunderheadeng.util.theHashMap<K, V>
	implements Map<K, V>, Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	protected theHashMap()
	{
		super(16, 0.75f, false, null);
	}

	/**
	 * A pointer-hashed map keeps identity semantics after conversion; any other map becomes a
	 * plain HashMap using equals.
	 */
	public Map<K, V> convert()
	{
		if (getHasher() instanceof PtrHasher<?>)
			return new IdentityHashMap<K, V>(this);
		return new HashMap<K, V>(this);
	}
}
