/*
 * Objects that can export their state as a Memento and restore it.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

public interface IMemorable 
{        
  Memento memento();
    
  void restore(Memento m);
}
