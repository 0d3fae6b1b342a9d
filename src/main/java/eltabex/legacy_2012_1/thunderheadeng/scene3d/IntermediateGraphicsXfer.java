/*
 * Shares graphics objects among users by key with reference counts: the first registration of a
 * key acquires a Disposable object and stores it with count one, and each later registration only
 * raises that count.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d;

import java.util.HashMap;
import java.util.Map;

import eltabex.legacy_2012_1.thunderheadeng.util.Disposable;
import eltabex.legacy_2012_1.thunderheadeng.util.DisposableObject;

public class IntermediateGraphicsXfer<K> extends DisposableObject {
    private final Map<K,InterGraphicsCounter> d_objRefMap = new HashMap<K,InterGraphicsCounter>();

    public void registerGraphics(K key, Object graphics) {
        InterGraphicsCounter c = d_objRefMap.get(key);
        if (null == c) {
            if (graphics instanceof Disposable) {
                ((Disposable)graphics).acquire();
            }
            c = new InterGraphicsCounter(graphics);
            d_objRefMap.put(key, c);
        } else {
            // The graphics passed with a repeated key is neither stored nor acquired.
            c.ref();
        }
    }
    
    public void unregisterGraphics(K key) {
        InterGraphicsCounter c = d_objRefMap.get(key);
        if (null == c) {
            return;
        }
        
        c.unref();
        // A key registered twice reaches zero on its second unregister, and only then is released
        // and removed.
        if (c.ref <= 0) {
            if (c.d_obj instanceof Disposable) {
                ((Disposable)c.d_obj).release();
            }
            d_objRefMap.remove(key);
        }
    }

	@Override
	public void dispose() {
		// Each entry is released once, whatever its remaining count.
		for (InterGraphicsCounter c : d_objRefMap.values()) {
			if (c.d_obj instanceof Disposable) {
				((Disposable)c.d_obj).release();
			}
		}
		d_objRefMap.clear();
	}
	
    private static class InterGraphicsCounter {
        public int ref = 1;
        public final Object d_obj;
        public InterGraphicsCounter(Object obj) { d_obj = obj; }
        public void ref() { ++ref; }
        public void unref() { --ref; }
    }
}
