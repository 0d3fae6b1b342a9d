package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * An <code>IMemorable</code> provides methods to record and restore an internal
 * state.
 * 
 * @see Memento
 * 
 */
public interface IMemorable {

   /**
    * Records the state of this object at the beginning of this method, such
    * that a subsequent call to {@link #restore} passing the returned
    * {@link Memento} will undo any mutations to the object since this call.
    * 
    * @see #restore
    * @return A <code>Memento</code> representing a restorable state of this
    *         object.
    */
   public Memento memento();

   /**
    * Restores the state of this object to the state it was in when mem was
    * recorded.
    * 
    * @param mem
    *           the <code>Memento</code> to restore.
    */
   public void restore(Memento mem);

}
