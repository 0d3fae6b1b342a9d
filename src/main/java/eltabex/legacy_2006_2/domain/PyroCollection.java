package eltabex.legacy_2006_2.domain;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * A read-only Collection view over the objects of an IPyroManager.
 */
public class PyroCollection<V extends IPyroObject> extends AbstractCollection<V> {

	private final IPyroManager<?, ? extends V> d_manager;

	public PyroCollection(final IPyroManager<?, ? extends V> manager) {
		d_manager = manager;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<V> iterator() {
		// The manager yields a subtype of V; the unchecked cast holds because this view never adds
		// elements.
		return (Iterator<V>) d_manager.iterator();
	}

	@Override
	public int size() {
		return d_manager.size();
	}

	@Override
	public boolean isEmpty() {
		return d_manager.isEmpty();
	}
}
