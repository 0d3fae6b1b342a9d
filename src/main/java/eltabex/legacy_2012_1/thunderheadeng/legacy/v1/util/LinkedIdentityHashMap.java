/*
 * Map type whose convert builds the matching LinkedIdentityHashMap in the util package, passing
 * itself as the source.
 */
package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

public class LinkedIdentityHashMap<K, V> extends theLinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	@Override
	public eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap<K, V> convert()
	{
		return new eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap<K, V>(this);
	}	
}
