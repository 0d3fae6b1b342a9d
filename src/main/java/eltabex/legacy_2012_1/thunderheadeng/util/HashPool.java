package eltabex.legacy_2012_1.thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Maintains a pool of a distinct unique objects of type T.
 * Note that equality is checked using equals, not ==.
 * So if a.equals(b) && a!=b, then only the first will be saved.
 * @param <T> the specific type of value
 */
public class HashPool<T> {
   /**
    * Keys are weak, and the values only point back weakly to the same object, so pooled entries
    * can still be collected.
    */
   private final Map<T,WeakReference<T>> d_map;

   public HashPool() {
      d_map = new WeakHashMap<T, WeakReference<T>>();
   }

   /**
    * Returns a value equal to the given object.
    * If the pool already contains an equal value, that value is returned.
    * Otherwise, the given object is added to the pool and returned.
    * @param v An object.
    * @return  An existing object from the pool that is equal to v, or v if such an object does not exist.
    */
   public T getExisting(T v) {
      WeakReference<T> valref = d_map.get(v);
      // A cleared reference counts as missing, and the entry is refilled with v.
      T val = (valref != null) ? valref.get() : null;

      if (val == null) {
         d_map.put(v, new WeakReference<T>(v));
         val = v;
      }

      return val;
   }

   public int size() {
      return d_map.size();
   }

   public String toString() {
      return d_map.toString();
   }
}
