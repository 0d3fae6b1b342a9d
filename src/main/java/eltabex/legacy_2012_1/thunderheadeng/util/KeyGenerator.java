package eltabex.legacy_2012_1.thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 *  Hands out unique non-zero keys for <code>Keyable</code> objects and
 *  maps keys back to the objects through weak references.
 */  
public class KeyGenerator {
   /**
    * Source of replacement keys when the identity hash is zero or already taken.
    */
   private static final Random s_rand = new Random();

   /** Indicates that no valid key is represented by the given value. */
   public static final int NO_KEY = 0;

   /**
    * Values are weak, so a collected object leaves its key reserved until returnKey is called.
    */
   private Map<Integer, WeakReference<Keyable>> d_objects = Collections.synchronizedMap(new HashMap<Integer, WeakReference<Keyable>>());

   /** Returns the number of keys currently maintained by this generator. */
   public int getNumKeys() {  
      return d_objects.size();
   }

   /**
    * Retrieves the <code>Keyable</code> object represented by the given key.
    * 
    * @param key to identify object by
    * @return Object identified by "key"
    */
   public Keyable get(Integer key) {
      if (key == null) {
         return null;
      }
      WeakReference<Keyable> ref = d_objects.get(key);
      return ref != null ? ref.get() : null;
   }

   /**
    * Returns a new key for the given object.
    * Note that the key is a unique, non-zero integer, which may not be sequential.
    * @param obj An object to generate a key for.
    * @return  A unique Integer representing the object.
    */
   public synchronized Integer generateKey(Keyable obj) {
      int key = System.identityHashCode(obj);
      // Zero is reserved as NO_KEY, and identity hashes can collide, so random values are drawn
      // until an unused non-zero key is found.
      while (key == NO_KEY || d_objects.containsKey(key)) {
         key = s_rand.nextInt();
      }
      Integer val = key;
      d_objects.put(val, new WeakReference<Keyable>(obj));
      return val;
   }

   /**
    * Returns the given key to the generator.
    * This may be done when the object represented by the key is removed from the model.
    * @param key The key to return.
    * @return True iff to-be-kept key was currently represented in the set of known keys.
    */
   public synchronized boolean returnKey(Integer key) {
      if (key == null) return false;

      // False when the key was unknown or already returned.
      return (d_objects.remove(key) != null);
   }
}
