/*
 * Task that sorts the members of the first obstruction in the mediator's selection, reporting a
 * short estimate.
 */
package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class SortTreeTask
   implements
      Task
{
   private final PyroMod d_mediator;

   public SortTreeTask(PyroMod mediator)
   {
      d_mediator = mediator;
   }

   public boolean canUndo()
   {
      return true;
   }

   public void undo()
   {
   }

   public int getEst()
   {
      return Task.SHORT;
   }

   public void run()
   {
      // Sorts the members of the first selected composite
      FDSComposite target = (FDSComposite)
         d_mediator.
            getSelectedObstructionsArray() [0];
      target.sortMembers();
   }
}
