/*
 * Every constructor passes true as the third argument to theHashSet, with a default capacity of 16
 * and load factor of 0.75 when they are not given. The collection constructors size the table
 * first and then add each element, optionally through a custom IHasher.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

@Deprecated
public class theLinkedHashSet<E> extends theHashSet<E> implements Set<E>, Cloneable, Serializable
{
   private static final long serialVersionUID = -2851667679971038690L;

   public theLinkedHashSet(int initialCapacity, float loadFactor)
   {
      super(initialCapacity, loadFactor, true);
   }

   public theLinkedHashSet(int initialCapacity, float loadFactor, IHasher<E> hasher)
   {
      super(initialCapacity, loadFactor, true, hasher);
   }

   public theLinkedHashSet(int initialCapacity)
   {
      super(initialCapacity, 0.75f, true);
   }

   public theLinkedHashSet(int initialCapacity, IHasher<E> hasher)
   {
      super(initialCapacity, 0.75f, true, hasher);
   }

   public theLinkedHashSet()
   {
      super(16, 0.75f, true);
   }

   public theLinkedHashSet(IHasher<E> hasher)
   {
      super(16, 0.75f, true, hasher);
   }

   public theLinkedHashSet(Collection<? extends E> c)
   {
      // The capacity is twice the input size with a floor of 11, so 3 elements give 11 and 20 give
      // 40.
      super(Math.max(2*c.size(), 11), 0.75f, true);
      addAll(c);
   }

   public theLinkedHashSet(IHasher<E> hasher, Collection<? extends E> c)
   {
      super(Math.max(2*c.size(), 11), 0.75f, true, hasher);
      addAll(c);
   }
}
