package eltabex.util;

import java.util.Comparator;

/**
 * Orders case-insensitively first, then case-sensitively, then by identity hash, so distinct
 * objects with equal names rarely compare as 0; nulls sort first.
 */
public abstract class ANameSorter<T> implements Comparator<T> {

	@Override
	public int compare(T o1, T o2) {

		// Also covers two nulls.
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}

		// getName must not return null, or the comparison below throws.
		String name1 = getName(o1);
		String name2 = getName(o2);
		int compare = name1.compareToIgnoreCase(name2);
		if (compare != 0) {
			return compare;
		}

		compare = name1.compareTo(name2);
		if (compare != 0) {
			return compare;
		}

		// Identity hashes can collide, so distinct objects with equal names may still compare as
		// 0.
		return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
	}

	protected abstract String getName(T obj);

}
