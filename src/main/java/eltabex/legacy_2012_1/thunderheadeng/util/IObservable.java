package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * An object which can be observed.
 * 
 */
public interface IObservable {

   /**
    * Adds the IObserver specified to this IObservable to receive updates.
    * 
    * @param obs
    *           to attatch.
    * @param strong
    *           strong (true) or weak (false) reference.
    */
   void addObserver(IObserver obs, boolean strong);

   /**
    * Removes the IObserver specified to this IObservable so that it no longer
    * receives updates.
    * 
    * @param obs
    *           to remove.
    */
   void deleteObserver(IObserver obs);
}
