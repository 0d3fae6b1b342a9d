package eltabex.util;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

/**
 * Composites always sort before non-composites; within each group the name order of ANameSorter
 * applies.
 */
public class NamedSorter<T extends IPyroObject> extends ANameSorter<T> {

	/**
	 * Sort so that composite objects come first.
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(T obj1, T obj2) {
		// Null is not a Composite, so a composite sorts before null; nulls go first only among
		// non-composites.
		if (obj1 instanceof Composite && !(obj2 instanceof Composite)) {
			return -1;
		}
		if (!(obj1 instanceof Composite) && obj2 instanceof Composite) {
			return +1;
		}
		return super.compare(obj1, obj2);
	}

	@Override
	protected String getName(T o) {
		return Util.getName(o);
	}

}
