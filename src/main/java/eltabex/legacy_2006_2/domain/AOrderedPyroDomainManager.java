package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public abstract class AOrderedPyroDomainManager<K,V extends IPyroObject>
        extends APyroDomainManager<K,V> implements IOrderedPyroManager<K,V> {

    /** @return index of first occurrence of the given <code>obj</code>,
     * or -1 if it is not found. */
    public int indexOf(V obj) {
        // Matches by reference identity, not equals(), so an equal but distinct object yields -1.
        int index = 0;
        for (V compObj: this) {
            if (obj == compObj) return index;
            index++;
        }
        return -1;
    }

    public Task taskAdd(V pyroObject, int index) {
        // A single object is wrapped in a one-element list so ordered adds share the bulk path.
        return taskAddAll(new VectorFromArray<V>(pyroObject), index);
    }

}
