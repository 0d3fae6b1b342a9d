package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;

/**
 * Interface for objects that provide hashing and equality comparison.
 * @param <T> the type of objects to hash.
 */
// TODO I don't buy that this needs to be parameterized...
public interface IHasher<T> extends Serializable {
   /**
    * Returns a hash for the given object.
    * Implicit contract: <code>equal(a, b) => this.hash(a) == this.hash(b)</code> 
    * @param obj The object to hash.
    * @return a hash for the given object.
    */
   public int hash(Object obj);

   /**
    * A 'smart' equality comparison between two objects.
    * Note that when refering to this is ==, we check whether each hasher recognizes the object as equal to the given object.
    * @param a The object to compare with <code>obj</code>
    * @param obj The object to compare with <code>a</code>
    * @return <code>true</code> if this, as interpreted by the <code>IHasher</code>
    * implementation, believes <code>a</code> and <code>obj</code> represent the same thing,
    * and <code>false</code> otherwise.
    */
   public boolean equal(T a, Object obj);
}
