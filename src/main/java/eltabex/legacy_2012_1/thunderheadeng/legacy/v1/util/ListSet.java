/*
 * A set stored in a list, where membership is decided by an IHasher's equal and hash methods
 * rather than by the elements' own equals and hashCode. add calls contains first, so no element is
 * added that the hasher finds equal to one already present. contains and remove scan the list in
 * order. Iteration, size and toArray go straight to the list. convert builds the other ListSet
 * type over the same element list, choosing a hasher that matches this one's kind.
 */
package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.IHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.JavaHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.PtrHasher;

public class ListSet<T> extends AbstractSet<T> implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Keeps insertion order; iteration, size and toArray reflect it directly.
   */
  private final List<T> d_elements;
  private final IHasher<T> d_hasher;

  private ListSet() {
    d_elements = null;
    d_hasher = null;
  }

  @Override
  public boolean equals(Object o) {
    if (  o == this ) {
      return true;
    }
    // Any Set may compare equal, whatever its class, as long as sizes match and every element here
    // has a hasher-equal partner in it.
    if ( !(o instanceof Set<?>) ) {
      return false;
    }
    Set<?> set2 = (Set<?>) o;
    if ( this.size() != set2.size() ) {
      return false;
    }
    // Nested scan costs size squared comparisons; with equal sizes and no hasher-equal duplicates
    // here, one match per element is enough.
    for( T obj : d_elements ) {
      boolean found = false;
      for( Object obj2 : set2 ) {
        if ( d_hasher.equal(obj,obj2) ) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 0;
    for( T obj : d_elements ) {
      // Summing makes the hash independent of list order, matching equals; int overflow just
      // wraps.
      hash += d_hasher.hash(obj);
    }
    return hash;
  }

  @Override
  public boolean add(T o) {
    if ( !contains(o) ){
      return d_elements.add(o);
    }
    return false;
  }

  @Override
  public boolean remove(Object o) {
    for ( int m = 0; m < d_elements.size(); ++m ) {
      T obj = d_elements.get(m);
      if( d_hasher.equal(obj,o) ) {
        // Removes by index at the first match only; add never inserts a second hasher-equal
        // element.
        d_elements.remove(m);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean contains(Object o) {
    for ( T obj : d_elements ) {
      if( d_hasher.equal(obj,o) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void clear() {
    d_elements.clear();
  }

  @Override
  public Object[] toArray() {
    return d_elements.toArray();
  }

  @Override
  public <T2> T2[] toArray(T2[] a) {
    return d_elements.toArray(a);
  }

  @Override
  public Iterator<T> iterator() {
    return d_elements.iterator();
  }

  @Override
  public int size() {
    return d_elements.size();
  }

  public eltabex.legacy_2012_1.thunderheadeng.util.ListSet<T> convert() {
    // A PtrHasher maps to IdentityHasher; any other hasher, including a subclass-free custom one,
    // maps to JavaHasher.
    IHasher<T> hasher = (d_hasher instanceof PtrHasher) ? IdentityHasher.INSTANCE : JavaHasher.INSTANCE;
    return new eltabex.legacy_2012_1.thunderheadeng.util.ListSet<T>( hasher, d_elements );
  }

}
