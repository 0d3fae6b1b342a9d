// Stand-in for the maker's thunderheadeng library (not available): the reference count of a Disposable, kept as a field of its owner.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Implements the counting behavior of a Disposable. To use, add a DisposableCounter field to your
 * Disposable class, call DisposableCounter.acquire(this) from your Disposable.acquire(), and call
 * DisposableCounter.release(this) from your Disposable.release().
 *
 * <p>The count starts at 1 for the creating owner; it is not serialized, and a read copy starts
 * at 1 again.</p>
 */
public class DisposableCounter implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient int d_numReferences = 1;

	/** Mark an object as currently used by another object. */
	public void acquire(Disposable owner) {
		++d_numReferences;
	}

	/** Release a reference; disposes the owner when no references remain. */
	public void release(Disposable owner) {
		--d_numReferences;
		if (d_numReferences <= 0)
			owner.dispose();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		d_numReferences = 1;
	}
}
