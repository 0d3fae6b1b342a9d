package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Implements the counting behavior of a Disposable. To use, add a 
 * DisposableCounter field to your Disposable class, call 
 * DisposableCounter.acquire(this) from your Disposable.acquire(), 
 * and call DisposableCounter.release(this) from your Disposable.release().
 * The Disposable parameter is necessary to keep this class decoupled 
 * from its owner.
 * 
 * <p>A clone starts with a single reference, independent of the
 * count of the original.</p>
 */
public class DisposableCounter implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;
    
    /**
     * The count starts at 1 for the creating owner.
     */
    private transient int d_numReferences = 1; // not serialized; reset on deserialization

    /** Mark an object as currently used by another object
     *  (referenced, e.g. in a linked list). */
    public void acquire(Disposable owner) {
        // The owner argument is not used here. Only release needs it.
        ++d_numReferences;
    }

    /** Release a reference; disposes the owner when no references remain. */
    public void release(Disposable owner) {
        --d_numReferences;
        // Because the test is <= 0, an extra release calls dispose again.
        if (d_numReferences <= 0) {
            // Cleanup is left to the owner. Starting at 1, one acquire makes 2, and two releases
            // bring the count to 0 and dispose once.
            owner.dispose();
        }
    }

    // this is for cloneability
    public Object clone() throws CloneNotSupportedException {
        DisposableCounter clone = (DisposableCounter) super.clone();
        // The clone's count starts fresh, so releasing it never depends on references to the
        // original, and the other way round.
        clone.d_numReferences = 1;
        return clone;
    }

    // [!] this is to support serialization
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // read object
        stream.defaultReadObject();
        // Add the reference to the objects, because it can only exist
        // if it's used by something.
        d_numReferences = 1;
    }
}
