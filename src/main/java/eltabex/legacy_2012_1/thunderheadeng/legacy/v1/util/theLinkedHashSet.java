/*
 * Set type whose convert chooses the result by the hasher it holds. A PtrHasher yields a util
 * LinkedIdentityHashSet, and any other hasher yields a java.util.LinkedHashSet, each constructed
 * from this set.
 */
package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.PtrHasher;

public class theLinkedHashSet<E> extends theHashSet<E> implements Set<E>, Cloneable, Serializable 
{
	private static final long serialVersionUID = -2851667679971038690L;

	@Override
	public Set<E> convert()
	{
		if(getHasher() instanceof PtrHasher<?>)
		{
			return new eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet<E>(this);
		}
		else
		{
			return new LinkedHashSet<E>(this);
		}
	}
}
