/*
 * Set type whose convert returns a new LinkedIdentityHashSet from the util package, constructed
 * from this set.
 */
package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

public class LinkedIdentityHashSet<V> extends theLinkedHashSet<V> {

	private static final long serialVersionUID = 1L;
	
	public eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet<V> convert()
	{
		return new eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet<V>(this);
	}
}
