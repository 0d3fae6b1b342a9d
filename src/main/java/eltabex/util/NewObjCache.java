package eltabex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Avoids duplicate objects while new objects are created (e.g. on import): an object equal, by
 * its key, to an existing or earlier added one is replaced by that one.
 *
 * @param <K> the key type, that compares objects by content
 * @param <V> the object type
 */
public class NewObjCache<K, V> {

	private final Function<? super V, ? extends K> d_keyFn;
	private final Map<K, V> d_objs = new HashMap<>();
	private final List<V> d_added = new ArrayList<>();

	/**
	 * @param existing the objects that already exist
	 * @param keyFn gives the key of an object
	 */
	public NewObjCache(Collection<? extends V> existing, Function<? super V, ? extends K> keyFn) {
		d_keyFn = keyFn;
		for (V obj : existing) {
			// When existing objects share a key, the first of them is the one returned by add.
			d_objs.putIfAbsent(keyFn.apply(obj), obj);
		}
	}

	/**
	 * @return the existing object equal to obj, or obj itself, which is then recorded as added
	 */
	public V add(V obj) {
		K key = d_keyFn.apply(obj);
		V existing = d_objs.get(key);
		// Matches both existing objects and those added earlier, so each key yields one object.
		if (existing != null) {
			return existing;
		}
		// Keys must compare by content (equals and hashCode), or equal objects are not found.
		d_objs.put(key, obj);
		d_added.add(obj);
		return obj;
	}

	/**
	 * @return the objects that were added (not found existing), in the order they were added
	 */
	public List<V> getAddedObjects() {
		// The internal list itself, so later adds show up in it.
		return d_added;
	}
}
