package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Collections based on underlying IdentityHashMap class.
 * @param <T> the type of element
 */
public class IdentityHashSet<T> implements Set<T>, Serializable {

   static final long serialVersionUID = 1L;

   /**
    * Elements are map keys compared by ==, not equals; values are always null.
    */
   private final IdentityHashMap<T, T> d_map;

   /** Constructor. */
   public IdentityHashSet() {
      d_map = new IdentityHashMap<T, T>();
   }

   /**
    * Identical to constructor of HashSet.
    * 
    * @param expectedMaxSize
    */
   public IdentityHashSet(int expectedMaxSize) {
      d_map = new IdentityHashMap<T, T>(expectedMaxSize);
   }

   /**
    * Constructor. Create based on input collection.
    * 
    * @param set
    *           Collection to base contents on.
    */
   public IdentityHashSet(Collection<? extends T> set) {
      d_map = new IdentityHashMap<T, T>(set.size());
      for (T obj : set) {
         this.add(obj);
      }
   }

   /** Return number of elements in the set. */
   public int size() {
      return d_map.size();
   }

   /** Returns true if the hash set is empty. */
   public boolean isEmpty() {
      return d_map.isEmpty();
   }

   /** Set membership. */
   @SuppressWarnings("unchecked")
   public boolean contains(Object o) {
      // Identity lookup: an equal but distinct object is not found.
      return d_map.containsKey((T) o);
   }

   /**
    * Id
    *
    * @param c Collection
    * @return True if c is a subset
    */
   public boolean containsAll(Collection<?> c) {
      for (Object o: c) {
         if (!contains(o)) return false;
      }
      return true;
   }

   /** Id */
   public Iterator<T> iterator() {
      return d_map.keySet().iterator();
   }

   /** Id */
   public Object[] toArray() {
      return d_map.keySet().toArray();
   }

   /** Id */
   public <T> T[] toArray(T[] a) {
      return d_map.keySet().toArray(a);
   }

   /** Id */
   public boolean add(T o) {
      // The containsKey check comes first because the value is always null, so put's return cannot
      // tell new keys from old ones.
      if (d_map.containsKey(o)) return false;
      d_map.put(o, null);
      return true;
   }

   /**
    * Makes a set union between this and the input set.
    *
    * @param c Set to combined in a set union
    * @return True if every element of c was newly added
    */
   public boolean addAll(Collection<? extends T> c) {
      boolean allAdded = true;
      for (T o: c) {
         allAdded &= add(o);
      }
      return allAdded;
   }

   /** Id */
   public boolean remove(Object o) {
      return d_map.keySet().remove(o);
   }

   /** Id */
   public boolean removeAll(Collection<?> c) {
      return d_map.keySet().removeAll(c);
   }

   /** Id */
   public boolean retainAll(Collection<?> c) {
      return d_map.keySet().retainAll(c);
   }

   /** Empty the hash set. */
   public void clear() {
      d_map.clear();
   }

   /** Id */
   public int hashCode() {
      return d_map.keySet().hashCode();
   }

   /** Id */
   public boolean equals(Object obj) {
      if (obj == this) return true;
      if (!(obj instanceof Set)) return false;

      return d_map.keySet().equals(obj);
   }

   /** Id */
   public String toString() {
      return d_map.keySet().toString();
   }

}
