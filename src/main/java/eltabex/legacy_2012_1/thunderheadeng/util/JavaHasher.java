package eltabex.legacy_2012_1.thunderheadeng.util;

/** An implementation of a hasher that uses object's hashes and equality. */
public class JavaHasher<T> implements IHasher<T> {

   static final long serialVersionUID = 1L;

   public static final JavaHasher INSTANCE = new JavaHasher();

   protected JavaHasher() {
      // just restrict entrance
   }

   public boolean equal(T a, Object obj) {
      // Throws on a null a unless obj is that same null.
      return (a == obj) || a.equals(obj);
   }

   public int hash(Object obj) {
      int h = obj.hashCode();

      // A strong integer hash function
      h += ~(h << 9);
      h ^= (h >>> 14);
      h += (h << 4);
      h ^= (h >>> 10);
      return h;
   }

}
