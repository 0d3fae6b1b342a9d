/*
 * Swaps each original object for its paired replacement at the same position in its parent's
 * member list, and undoes by running the same swap again. Positions are captured once, on the
 * first run. After each replacement, swap() flips original and replacement, so the next pass,
 * whether run or undo, reverses the previous one.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Replaces all the specified objects with replacement objects, preserving their indices within their
 * parents.
 */
public class ReplacePreserveTask extends AUndoableTask
{
   private static class ReplaceRecord
   {
      public IPyroObject original;
      public IPyroObject replacement;
      /**
       * Position of the original within its parent's members; -1 until the first run computes it.
       */
      public int index;

      public ReplaceRecord(IPyroObject original, IPyroObject replacement)
      {
         this.original = original;
         this.replacement = replacement;
         this.index = -1;
      }

      public void swap()
      {
         IPyroObject temp = original;
         original = replacement;
         replacement = temp;
      }
   }

   private final ReplaceRecord d_replacements[];

   /**
    * Originals and replacements are paired by position; a replacements list shorter than originals
    * throws IndexOutOfBoundsException here.
    */
   public ReplacePreserveTask(List<? extends IPyroObject> originals, List<? extends IPyroObject> replacements)
   {
      d_replacements = new ReplaceRecord[originals.size()];

      for(int m = 0; m < originals.size(); m++)
         d_replacements[m] = new ReplaceRecord(originals.get(m), replacements.get(m));
   }

   @Override
   public void run()
   {
      // Only the first record is checked, and -1 there means never run, so a redo after undo keeps
      // the positions found the first time.
      if(d_replacements.length > 0 && d_replacements[0].index == -1)
      {
         Map<IPyroObject, ReplaceRecord> objRecMap = new IdentityHashMap<>();
         Set<IPyroObject> groups = new LinkedIdentityHashSet<>();

         for(ReplaceRecord rec : d_replacements)
         {
            objRecMap.put(rec.original, rec);
            groups.add(rec.original.getParent());
         }

         // Walks each distinct parent once and records the member position of every original found
         // there.
         for(IPyroObject group : groups)
         {
            int ix = 0;
            for(IPyroObject member : group.getMembers())
            {
               ReplaceRecord rec = objRecMap.get(member);
               if(rec != null)
                  rec.index = ix;

               ix++;
            }
         }
      }

      runReplacements();
   }

   @Override
   public void undo()
   {
      runReplacements();
   }

   /**
    * Does the replacements, keeping indices in mind and hooking up new objects into the tree
    * appropriately. Swaps them for undoing later.
    */
   private void runReplacements()
   {
      // group the records by parent
      Map<IPyroObject, List<ReplaceRecord>> parentRecMap = new LinkedIdentityHashMap<>();
      for(ReplaceRecord rec : d_replacements)
      {
         IPyroObject parent = rec.original.getParent();
         List<ReplaceRecord> recs = parentRecMap.get(parent);
         if(recs == null)
            parentRecMap.put(parent, recs = new ArrayList<>());
         recs.add(rec);
      }

      for(Map.Entry<IPyroObject, List<ReplaceRecord>> entry : parentRecMap.entrySet())
      {
         IPyroObject parent = entry.getKey();
         @SuppressWarnings("unchecked")
         TVEntryPoint<IPyroObject> parentep = TVEntryPoints.ep(parent);

         // Copied before any removal so rec.index still lines up with the old order; e.g. members
         // [A,B,C] with B replaced by X at index 1 become [A,X,C], and after the swap the undo
         // puts B back at 1.
         List<IPyroObject> members = new ArrayList<>(parent.getMembers());

         for(ReplaceRecord rec : entry.getValue())
         {
            parentep.remove(parent, rec.original);
            parentep.add(parent, rec.replacement);

            members.set(rec.index, rec.replacement);

            rec.swap();
         }

         // Reordering is what restores the positions, since add alone gives the replacement no
         // position.
         parentep.reorder(parent, members);
      }
   }
}
