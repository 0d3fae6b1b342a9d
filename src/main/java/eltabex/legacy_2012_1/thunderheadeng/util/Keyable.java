package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Interface for objects that can be identified by an integral key.
 */
public interface Keyable {
   /**
    * Returns a key that uniquely identifies the given object.
    * Implementation note: for HashMap reasons, implementors should return the same Integer instance!
    */
   public Integer getKey();
}
