package eltabex.util;

/**
 * Wraps an object (possibly null) so that it compares by identity, e.g. for list and combo box
 * items whose own equals would make distinct items equal.
 */
public class RefWrapper<T> {

	public final T obj;

	public RefWrapper(T obj) {
		this.obj = obj;
	}

	@Override
	public int hashCode() {
		// identityHashCode of null is 0, and wrappers of null equal each other.
		return System.identityHashCode(obj);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof RefWrapper) && ((RefWrapper<?>) o).obj == obj;
	}

	@Override
	public String toString() {
		// Shows the wrapped object's text, and "null" for null.
		return String.valueOf(obj);
	}
}
