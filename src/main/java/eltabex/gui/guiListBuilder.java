package eltabex.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a list of items with separators between groups. Null items are skipped; separators come
 * out of {@link #finalizeList()} as null entries, and only between two items, so a separator never
 * starts or ends the list and never follows another one.
 */
public class guiListBuilder<T> {

	/** Marks a separator while the list is being built. */
	private static final Object SEPARATOR = new Object();

	private final List<Object> d_entries = new ArrayList<>();

	/** Adds an item; a null item is ignored. */
	public void add(T item) {
		// Nulls are dropped here because a null in the result means a separator.
		if (item != null)
			d_entries.add(item);
	}

	/** Adds a separator before the next item. */
	public void addSeparator() {
		d_entries.add(SEPARATOR);
	}

	/**
	 * @return the items in the order added, with a null entry for each separator that falls
	 *         between two items
	 */
	@SuppressWarnings("unchecked")
	public List<T> finalizeList() {
		List<T> result = new ArrayList<>(d_entries.size());
		boolean pendingSeparator = false;
		for (Object entry : d_entries) {
			if (entry == SEPARATOR) {
				// A separator before any item is dropped, several in a row count as one, and one
				// at the end is never written, since it is only written before a following item.
				pendingSeparator = !result.isEmpty();
			} else {
				if (pendingSeparator)
					result.add(null);
				pendingSeparator = false;
				result.add((T) entry);
			}
		}
		return result;
	}
}
