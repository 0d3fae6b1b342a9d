package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * A listener of Events
 */
public interface IEventObserver {
   /**
    * Notifies this observer of what changed.
    * @param events What changes.
    */
   public abstract void update(Events events);
}
