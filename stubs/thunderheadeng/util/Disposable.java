// Stand-in for the maker's thunderheadeng library (not available): a reference-counted object that is disposed when its last reference is released.
package thunderheadeng.util;

/**
 * This interface describes a reference-counted object: dispose runs once release drops the count
 * to zero.
 */
public interface Disposable {
	void acquire();

	void release();

	void dispose();
}
