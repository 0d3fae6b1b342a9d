package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.PtrHasher;

/**
 * The hasher-based hash set of streams before version 2; read back, it is turned by
 * {@link #convert()} into a plain set of the same comparison.
 */
public class theHashSet<E> extends eltabex.legacy_2012_1.thunderheadeng.util.theHashSet<E>
	implements Set<E>, Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	protected theHashSet()
	{
		super(16, 0.75f, false);
	}

	/**
	 * A pointer-hashed set keeps identity semantics after conversion; any other set becomes a
	 * plain HashSet using equals.
	 */
	public Set<E> convert()
	{
		if (getHasher() instanceof PtrHasher<?>)
			return new IdentityHashSet<E>(this);
		return new HashSet<E>(this);
	}
}
