/*
 * Extends Observable with a second set of weakly held observers kept beside the normal ones.
 * Notification goes only through tryFireNotification, which fires when the pause count is zero and
 * a change is pending. Strong observers are notified first, then the weak ones.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class theObservable extends Observable
{
   /**
    * Nesting depth of pause calls; each pause needs a matching resume before notifications fire
    * again.
    */
   private int d_pauseCounter = 0;
   private WeakHashSet<Observer> d_weakObservers;

   public synchronized void addWeakObserver(Observer o)
   {
      if(d_weakObservers == null)
         d_weakObservers = new WeakHashSet<Observer>();
      d_weakObservers.add(o);
   }

   @Override
   public synchronized void deleteObserver(Observer o)
   {
      // The weak set is checked first, and the set is dropped once empty; an observer not found
      // there is removed from the strong list.
      if((d_weakObservers != null) && d_weakObservers.remove(o))
      {
         if(d_weakObservers.isEmpty())
            d_weakObservers = null;
      }
      else
         super.deleteObserver(o);
   }

   @Override
   public synchronized void deleteObservers()
   {
      super.deleteObservers();
      if(d_weakObservers != null)
         d_weakObservers.clear();
   }

   @Override
   public synchronized int countObservers()
   {
      // Counts both kinds of observers.
      return super.countObservers() + (d_weakObservers != null ? d_weakObservers.size() : 0);
   }

   /** Don't call this!  Use {@link #tryFireNotification()} instead. */
   @Override
   @Deprecated
   public void notifyObservers() {}

   /** Don't call this!  Use {@link #tryFireNotification(Object)} instead. */
   @Override
   @Deprecated
   public void notifyObservers(Object arg) {}

   private void fireNotification(Object arg)
   {
      // super.notifyObservers only notifies while the changed flag is set, and it clears that flag
      // afterwards.
      setChanged();
      super.notifyObservers(arg);
      List<Observer> weakObservers = new ArrayList<Observer>();
      // The weak observers are copied under the lock, so update runs without holding it.
      synchronized(this)
      {
         if(d_weakObservers != null)
         {
            for(Observer o : d_weakObservers)
               weakObservers.add(o);
         }
      }
      for(Observer o : weakObservers)
         o.update(this, arg);
   }

   public void pause()
   {
      d_pauseCounter++;
   }

   public boolean resume()
   {
      d_pauseCounter--;
      assert d_pauseCounter >= 0;
      // Any change marked while paused is delivered here once the count drops back to zero.
      return tryFireNotification(null);
   }

   protected boolean tryFireNotification()
   {
      return tryFireNotification(null);
   }

   protected boolean tryFireNotification(Object objs)
   {
      // Returns false while paused or when no change is pending.
      if(d_pauseCounter == 0 && hasChanged())
      {
         fireNotification(objs);
         return true;
      }
      else
         return false;
   }
}
