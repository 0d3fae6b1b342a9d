package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Applies the Plot3D dialog choices to the mod's current record in one step.
 */
public class PL3DTask implements Task
{
   private final PyroMod d_mediator;

   private final boolean d_writeXYZ;
   private final UnitDouble d_FWI;
   private final List d_quantity;
   private final List d_selected;

   /**
    * @post getEst() == 0
    * @param mediator
    * @param writeXYZ
    * @param FWI
    * @param quantity
    * @param selected
    */
   public PL3DTask( PyroMod mediator, boolean writeXYZ, UnitDouble FWI, ArrayList quantity, ArrayList selected )
   {
      d_mediator = mediator;
      d_writeXYZ = writeXYZ;
      d_FWI = FWI;
      d_quantity = quantity;
      d_selected = selected;
   }
   /**
    * This task is not undoable.
    * @return false
    */
   public boolean canUndo()
   {
      return false;
   }
   public void undo(){}

   /**
    * @return an estimated number of calcs
    */
   public int getEst()
   {
      return Task.SHORT;
   }

   public void run()
   {
      //pause updates to the domain
      d_mediator.pauseUpdates();

      PL3DRecord pl3dRecord = d_mediator.getPL3DManager().getPL3DRecord();

      // The quantity and selected lists run in parallel, so selected must be at least as long as
      // quantity.
      for( int n = 0; n < d_quantity.size(); n++ )
      {
         // Unboxing throws if an entry is null.
         boolean selected = (Boolean)(d_selected.get(n));
         String quantity = (String)(d_quantity.get(n));
         if( !selected )
         {  /*  Remove the Quantity from using PL3D  */
            // Removing a quantity that is missing, or adding one already present, does nothing.
            pl3dRecord.removeQuantity( quantity );
         }
         else
         {  /*  Add the Quantity to using PL3D  */
            pl3dRecord.addQuantity( quantity );
         }
      }
      // The interval is replaced even when null, which clears it.
      pl3dRecord.setDTSam( d_FWI );
      pl3dRecord.setWriteXYZ( d_writeXYZ );

      // An exception above would skip this call and leave updates paused.
      d_mediator.resumeUpdates();
   }

}
