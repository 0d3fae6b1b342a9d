/*
 * Replaces everything in the mediator's slice list with the given array of records, as one short
 * task whose canUndo reports false.
 */
package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class SliceTask
implements
   Task
{

   private final SlcfRecord[] d_records;
   private final PyroMod
      d_mediator;

   public SliceTask(
         PyroMod med,
         SlcfRecord[] slcf)
   {
      d_mediator = med;
      d_records = slcf;
   }

   public boolean canUndo()
   {
      return false;
   }

   public void undo()
   {}

   public int getEst()
   {
      return Task.SHORT;
   }

   public void run()
   {
      // The clear and every add run between a single pause and a single resume of mediator
      // updates.
      d_mediator.pauseUpdates();
      {
         {
            // note:  We cannot undo this clear!  (No need to store here)
            d_mediator.getSlcfList().taskClear().
               run();
            // add each of the new objects
            for (int i = 0; i < d_records.length; i++)
            {
               // Records are added in array order, and each add task is run as soon as it is made.
               d_mediator.getSlcfList().
                  taskAdd(d_records[i]).
                  run();
            }
         }
      }
      d_mediator.resumeUpdates();
   }

}
