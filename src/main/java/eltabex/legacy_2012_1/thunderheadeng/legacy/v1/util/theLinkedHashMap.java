package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.legacy_2012_1.thunderheadeng.util.PtrHasher;

/**
 * The insertion-ordered form of {@link theHashMap} (its saved form follows
 * java.util.LinkedHashMap's).
 */
public class theLinkedHashMap<K, V> extends theHashMap<K, V> implements Map<K, V>, Cloneable, Serializable
{
	private static final long serialVersionUID = 3801124242820219131L;

	/**
	 * A pointer-hashed map keeps identity semantics after conversion; any other map becomes a
	 * plain LinkedHashMap using equals.
	 */
	@Override
	public Map<K, V> convert()
	{
		// Same hasher test as theHashMap.convert; the result takes its insertion order from the
		// read order of the entries.
		if (getHasher() instanceof PtrHasher<?>)
			return new eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap<K, V>(this);
		return new LinkedHashMap<K, V>(this);
	}
}
