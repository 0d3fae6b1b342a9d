package eltabex.legacy_2006_2.thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Gives out integer keys and maps each one weakly to the objects registered under it.
 */
public class KeyGenerator {
    public static final int NO_KEY = 0;
    private static final int FIRST_KEY_VALUE = 1;
    /**
     * Keys fit in 3 bytes: 1 to 16777215. NO_KEY, 0, is never generated.
     */
    private static final int MAX_KEY_VALUE = (1 << 3 * 8) - 1;

    private static final int MAX_STACK_SIZE = 1 << 18;

    private Stack<Integer> d_returnedKeys = new Stack<Integer>();
    /**
     * A value is a single WeakReference or a LinkedList of them once two live objects share a key.
     */
    private Map d_objects = Collections.synchronizedMap(new TreeMap());

    private int d_nextKey = FIRST_KEY_VALUE;

    public Keyable getFirstObjectWithKey(Integer key) {
        if (key == null) {
            return null;
        }
        // An entry may hold a collected reference, so this can return null.
        Object obj = d_objects.get(key);

        if (obj instanceof WeakReference) {
            return (Keyable) ((WeakReference) obj).get();
        } else if (obj instanceof LinkedList) {
            // return the first one, since that's the one we want.
            return (Keyable) ((WeakReference) ((LinkedList) obj).get(0)).get();
        }
        return null;
    }

    public <T> T getFirstObjectWithKey(Integer key, Class<T> clazz) {
        return clazz.cast(getFirstObjectWithKey(key));
    }

    public Collection getAllObjectsWithKey(Integer key) {
        Vector allObjects = new Vector();

        if (key == null)
        {
            return allObjects;
        }

        Object obj = d_objects.get(key);
        if (obj instanceof WeakReference) {
            allObjects.add(((WeakReference) obj).get());
        } else if (obj instanceof LinkedList) {
            for (Iterator it = ((LinkedList) obj).iterator(); it.hasNext();) {
                WeakReference ref = (WeakReference) it.next();

                // Some entries may be null if their objects have been collected.
                allObjects.add(ref.get());
            }
        }
        return allObjects;
    }

    /**
     * Hands out a previously returned key if there is one, otherwise the next new key.
     * Returns null once the key space is exhausted.
     */
    public synchronized Integer generateKey() {
        Integer key = null;
        // Reused keys come out last-in, first-out.
        if (d_returnedKeys.size() > 0)
        {
            key = d_returnedKeys.pop();
        } else {
            if (d_nextKey > MAX_KEY_VALUE)
                return null; // no bigger than 3 bytes
            key = Integer.valueOf(d_nextKey++);
        }
        return key;
    }

    /**
     * Returns the key to the stack, so it can be used again. If the object is still registered,
     * the key shall NOT be returned to the stack
     *
     * @param key
     * @return True if the key was not registered to an object, and was added to the stack.
     */
    public synchronized boolean returnKey(Integer key) {
        if (key == null) {
            return false;
        }

        Object objsStillRegistered = d_objects.get(key);

        // The key is not recycled while any entry, even a stale reference, remains under it.
        if (objsStillRegistered != null) {
            return false; // key's are still in use, have not been returned
        }

        // no objects are there, so it's safe to give the key away.
        d_objects.remove(key);
        d_returnedKeys.push(key);

        return checkStack();
    }

    /**
     * Matches the object to its key. If the key has been generated and exists in d_objects, then
     * the object is added to whatever objects were already at the key.
     * <p>
     *
     * @param key
     * @return True if the object was successfully added for the given key.
     */
    public synchronized boolean registerObject(Object obj, Integer key) {
        if (key == null) {
            return false;
        }

        WeakReference objRef = new WeakReference(obj);
        Object objToPut = objRef;

        Object existingObj = d_objects.get(key);

        // A stale single reference is simply replaced by the new one.
        if (existingObj instanceof WeakReference && ((WeakReference) existingObj).get() != null) {
            // Add both the existing and the new one to the list. This list
            // is guaranteed to not contain any nulls at this point.
            LinkedList newList = new LinkedList();
            newList.add(existingObj);
            newList.add(objRef);
            objToPut = newList;
        } else if (existingObj instanceof LinkedList) {
            LinkedList list = (LinkedList) existingObj;
            list.add(objRef);
            // The list is changed in place and is already in the map.
            objToPut = null;// No need to put in hashtable again.
        }

        if (objToPut != null) {
            // Keep in mind that our object could actually be the
            // same object, just in a different list.
            d_objects.put(key, objToPut);
        }

        return true;
    }

    /**
     * Unmatches an object and its id. You must still call {@link #returnKey(Integer)}after.
     */
    public synchronized boolean unregisterObject(Object obj, Integer key) {
        if (key == null) {
            return false;
        }

        Object existingObj = d_objects.get(key);

        // A single entry is removed without checking that it refers to obj.
        if (existingObj instanceof WeakReference) // Only one and it's ours, so throw it out.
        {
            d_objects.remove(key);
        } else if (existingObj instanceof LinkedList) {
            LinkedList list = (LinkedList) existingObj;
            // Take out our object

            // Must be reverse for loop, since we're removing items from the array
            for (int m = list.size() - 1; m >= 0; m--) {
                // If this is our object, take it out.
                if (((WeakReference) list.get(m)).get() == obj) {
                    list.remove(m);
                }
            }
            // If there is only one item left, go ahead and 'de-arrayify' it.
            // Doing so will prevent extra looping in getAllObjects as well.
            if (list.size() == 1) {
                // Drops back to a single reference once one is left.
                d_objects.put(key, list.get(0));
            } else if (list.size() == 0) {
                // If there are now no objects, then that counts the same as nothing in the
                // first place, so remove the 'key' entry.
                d_objects.remove(key);
            } // else There are lots of items in there, nor is there only one item, just leave it
            // alone.
        } else // List didn't exist in 'keys', so our object isn't in
        // either.
        {
            return false;
        }

        return checkStack();
    }

    /**
     * Consistency check of the returned-key stack; currently always passes.
     */
    private boolean checkStack() {
        return true;
    }

}
