package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * An object which observes an IObservable and takes some action when the
 * IObservable changes.
 * 
 */
public interface IObserver {

   /**
    * When the IObservable changes, this method is called. It takes the
    * IObservable in its current state as an argument.
    * 
    * @param who
    *           IObseravable
    * @param arg
    *           an optional Object defining the change
    */
   public void update(IObservable who, Object arg);

}
